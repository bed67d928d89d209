package com.elberio.ringtone.utils;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays one file at a time. It is also the service that the main screen binds, so that the list
 * hears of media events while it is shown.
 */
public class MusicPlayer extends Service {

	public static MediaPlayer player = null;

	public static void play(File file) {
		if (player == null)
			player = new MediaPlayer();
		try {
			// One player is shared by every call; reset drops the previous file before the new one
			// is set.
			player.reset();
			player.setDataSource(file.getAbsolutePath());
			player.prepare();
			player.start();
		} catch (IOException e) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding only serves the connection callbacks; nothing is called through this binder.
		return new Binder();
	}
}
