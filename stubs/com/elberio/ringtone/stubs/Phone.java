package com.elberio.ringtone.stubs;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.elberio.ringtone.soundfile.SoundFile;
import com.elberio.ringtone.utils.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for the phone around the app under Robolectric: installs the media store and contacts
 * providers, lets MediaPlayer open any file, and fills the media store from a folder the way the
 * phone's media scanner would.
 */
public class Phone {

    public static void install() {
        Robolectric.setupContentProvider(TableProvider.Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(TableProvider.Contacts.class, ContactsContract.AUTHORITY);
        // Every file opens as 60000 ms long with no preparation delay, unlike a real MediaPlayer,
        // which takes the duration from the file.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static Uri addContact(String name) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        return resolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Adds each file below dir: the sub-folder Music, Ringtones, Alarms or Notifications sets its
     * flag (Recordings only by their amr or 3gp type), and a sub-folder "internal" holds the same
     * folders for the internal volume.
     */
    public static void scan(File dir, Uri volume) throws IOException {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file, file.getName().equals("internal") ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI : volume);
                continue;
            }
            String folder = file.getParentFile().getName();
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, dot > 0 ? name.substring(0, dot) : name);
            // Artist is always "<unknown>" and album is the folder name, unlike the phone's media
            // scanner, which reads both from the file's tags.
            values.put(MediaStore.Audio.Media.ARTIST, "<unknown>");
            values.put(MediaStore.Audio.Media.ALBUM, folder);
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + Utility.getFileExtension(name).toLowerCase(Locale.ROOT));
            values.put(MediaStore.Audio.Media.SIZE, file.length());
            values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Audio.Media.DURATION, SoundFile.isFilenameSupported(name) ? (long) (SoundFile.create(file).getDuration() * 1000) : 0);
            values.put(MediaStore.Audio.Media.IS_MUSIC, folder.equals("Music") ? 1 : 0);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, folder.equals("Ringtones") ? 1 : 0);
            values.put(MediaStore.Audio.Media.IS_ALARM, folder.equals("Alarms") ? 1 : 0);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, folder.equals("Notifications") ? 1 : 0);
            resolver().insert(volume, values);
        }
    }
}
