package com.elberio.ringtone.model;

/**
 * A contact that uses an audio row as its custom ringtone.
 */
public class ContactInfo {
	public int id;
	public String name;
	/**
	 * Kept as text; nothing here turns it into a Uri.
	 */
	public String uri;
}
