/*
 * Checks the main list against media store rows. It covers which rows each category shows, a row's
 * info line and cover icon, and the empty-category image. It also covers the search hint after
 * switching category and the reload on a media-scanner broadcast. Rows are inserted before start()
 * unless a test checks what happens to later inserts.
 */
package com.elberio.ringtone;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberio.ringtone.stubs.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest extends AppTestBase {

    private static final Uri EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

    /**
     * Gives the resource id the row's image was created from, so icons are compared by id.
     */
    private int drawable(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startShowsMusicRows() throws Exception {
        addAudio(EXTERNAL, "Morning", "Ann", "Days", MediaStore.Audio.Media.IS_MUSIC, "morning.mp3");
        // A ringtone row, which the Music category must leave out.
        addAudio(EXTERNAL, "Bell", "Bob", "Tones", MediaStore.Audio.Media.IS_RINGTONE, "bell.ogg");
        start();

        assertEquals(Collections.singletonList("Morning"), titles());
        View row = list().getChildAt(0);
        // The info line reads artist, file extension and duration, with the 75000 ms formatted as
        // 1:15.
        assertEquals("Ann | mp3 | 1:15", ((TextView) row.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(R.drawable.ic_music, drawable(row, R.id.imgCover));
        assertEquals(View.GONE, activity.findViewById(R.id.imgNoFound).getVisibility());

        // With the filters cleared, a reload keeps rows of every type
        CustomAudioManager manager = CustomAudioManager.getInstance(activity);
        // With the filters cleared, refresh loads both the music and the ringtone row.
        manager.clearFilters();
        manager.refresh();
        assertEquals(2, manager.getCount());
    }

    @Test
    public void emptyCategoryShowsItsImage() throws Exception {
        start();

        ImageView empty = activity.findViewById(R.id.imgNoFound);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The empty image shown is the one for the Music category.
        assertEquals(R.drawable.ic_no_audio_0, shadowOf(empty.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchingCategoryRequeriesWithInternalTones() throws Exception {
        addAudio(EXTERNAL, "Morning", "Ann", "Days", MediaStore.Audio.Media.IS_MUSIC, "morning.mp3");
        addAudio(EXTERNAL, "Bell", "Bob", "Tones", MediaStore.Audio.Media.IS_RINGTONE, "bell.ogg");
        addAudio(INTERNAL, "Old Phone", "Sys", "Tones", MediaStore.Audio.Media.IS_RINGTONE, "old.ogg");
        // An internal music row, which must not appear under Ringtones.
        addAudio(INTERNAL, "Internal Song", "Sys", "Tones", MediaStore.Audio.Media.IS_MUSIC, "song.ogg");
        start();

        activity.getSupportActionBar().setSelectedNavigationItem(1);
        Launcher.settle();

        // Ringtones lists both the external and the internal ringtone rows, external first. It
        // leaves out both music rows.
        assertEquals(Arrays.asList("Bell", "Old Phone"), titles());
        assertEquals(R.drawable.ic_ringtone, drawable(list().getChildAt(0), R.id.imgCover));
        SearchView search = expandSearch();
        // MainActivity rebuilds the options menu on a category change, so the hint follows the new
        // category.
        assertEquals("Search ringtones", search.getQueryHint().toString());
    }

    @Test
    public void mediaScannerBroadcastReloadsTheList() throws Exception {
        addAudio(EXTERNAL, "Morning", "Ann", "Days", MediaStore.Audio.Media.IS_MUSIC, "morning.mp3");
        start();
        // This row is added after the list loaded, so it stays hidden until the broadcast below.
        addAudio(EXTERNAL, "Evening", "Ann", "Days", MediaStore.Audio.Media.IS_MUSIC, "evening.mp3");

        // A scanner-finished broadcast for the temporary folder makes the list query again.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(folder.getRoot())));
        Launcher.settle();

        assertEquals(2, titles().size());
    }
}
