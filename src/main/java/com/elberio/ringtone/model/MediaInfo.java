package com.elberio.ringtone.model;

import android.net.Uri;

import java.util.Vector;

/**
 * One audio row of the media store, with the contacts that use it as their ringtone.
 */
public class MediaInfo {
	public int id;
	public int albumId;
	public int artistId;
	public int isAlarm;
	public int isMusic;
	public int isNotification;
	public int isRingtone;
	public int duration;

	public String title;
	public String titleKey;
	public String album;
	public String albumKey;
	public String artist;
	public String artistKey;
	public String fullPath;

	/**
	 * True for a row of the internal volume; the same id can exist in both volumes.
	 */
	public boolean isInternal;
	public Uri uri;
	public Vector<ContactInfo> contactList;
}
