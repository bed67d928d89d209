package com.elberio.ringtone.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.File;

public class Utility {

	/**
	 * The categories of the list, in the order of MENU_TITLES. ALBUM stands for alarms.
	 */
	public enum FILTER_TYPE {
		/**
		 * Ordinals match positions in MENU_TITLES and the navigation list; reordering one breaks
		 * the other.
		 */
		MUSIC, RINGTONE, ALBUM, NOTIFICATION, RECORDING;

		public static FILTER_TYPE fromIndex(int index) {
			// An index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
			return values()[index];
		}
	}

	public static final String[] MENU_TITLES = new String[]{ "Music", "Ringtones", "Alarms", "Notifications", "Recordings" };

	public static Uri getContactContentUri() {
		return ContactsContract.Contacts.CONTENT_URI;
	}

	public static void toast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static boolean canModify(String path) {
		// Also false for a path with no file.
		return new File(path).canWrite();
	}

	/**
	 * "/sdcard/a.mp3" gives "mp3"; a name without a dot gives an empty string.
	 */
	public static String getFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		return dot == -1 ? "" : path.substring(dot + 1);
	}

	/**
	 * 75000 ms gives "1:15", or "0:01:15" with the hours shown.
	 */
	public static String getTimeStr(long millis, boolean isShowHours) {
		// Whole seconds, truncated; without hours the minutes grow past 59, so 3725000 ms gives
		// "62:05".
		long seconds = millis / 1000;
		if (isShowHours)
			return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
