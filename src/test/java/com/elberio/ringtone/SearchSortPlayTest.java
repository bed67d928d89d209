/*
 * Drives MainActivity under Robolectric to check three behaviours: the search box filters rows by
 * title, artist or album; each sort menu item gives its own row order; and each row's play button
 * toggles playback and moves it between rows. Each test inserts audio rows with addAudio, calls
 * start, then acts on the UI. It then waits, with Launcher.settle or by idling the main looper,
 * before reading titles() or MusicPlayer.player.
 */
package com.elberio.ringtone;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;

import com.elberio.ringtone.stubs.Launcher;
import com.elberio.ringtone.utils.MusicPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchSortPlayTest extends AppTestBase {

    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC;
    private static final Uri EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    @Test
    public void searchMatchesTitleArtistOrAlbumAndCollapseShowsAll() throws Exception {
        // "Rock'n" is the title of the first row, the artist of the second and the album of the
        // third, while Folk matches in no column, so the query below should leave exactly three
        // rows.
        addAudio(EXTERNAL, "Rock'n Roll", "Ann", "Days", MUSIC, "a.mp3");
        addAudio(EXTERNAL, "Blues", "Rock'n Band", "Days", MUSIC, "b.mp3");
        addAudio(EXTERNAL, "Jazz", "Bob", "Rock'n Hits", MUSIC, "c.mp3");
        addAudio(EXTERNAL, "Folk", "Bob", "Days", MUSIC, "d.mp3");
        start();

        SearchView search = expandSearch();
        assertEquals("Search music", search.getQueryHint().toString());
        search.setQuery("Rock'n", false);
        Launcher.settle();
        assertEquals(3, titles().size());
        assertFalse(titles().contains("Folk"));

        // Collapsing the expanded search view is expected to drop the filter, so all four inserted
        // rows come back.
        activity.getSupportActionBar().collapseActionView();
        Launcher.settle();
        assertEquals(4, titles().size());
    }

    @Test
    public void eachSortItemReordersTheRows() throws Exception {
        // Rows X, Y, Z: album, artist, date, size and title each give another order
        sortable(addAudio(EXTERNAL, "B", "C", "A", MUSIC, "x.mp3"), 1, 100);
        sortable(addAudio(EXTERNAL, "A", "A", "B", MUSIC, "y.mp3"), 2, 300);
        sortable(addAudio(EXTERNAL, "C", "B", "C", MUSIC, "z.mp3"), 3, 200);
        start();

        // The five rows expected below follow from the values set above. Album sorts X(A), Y(B),
        // Z(C) into titles B, A, C. Artist sorts Y(A), Z(B), X(C) into titles A, C, B.
        assertSorted(R.id.action_sort_album, "B", "A", "C");
        assertSorted(R.id.action_sort_artist, "A", "C", "B");
        // Z has the largest date_added (3) and comes first, so the date sort is checked newest
        // first: Z, Y, X gives C, A, B.
        assertSorted(R.id.action_sort_date, "C", "A", "B");
        // Size ascends: X 100, Z 200, Y 300 gives B, C, A.
        assertSorted(R.id.action_sort_size, "B", "C", "A");
        assertSorted(R.id.action_sort_title, "A", "B", "C");
    }

    /**
     * Overwrites date_added and size for the row URI that addAudio returned, so the test fixes the
     * values the date and size sorts compare.
     */
    private void sortable(Uri uri, long dateAdded, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        values.put(MediaStore.Audio.Media.SIZE, size);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Launcher.settle waits for the AsyncTask serial executor and then idles the main looper, so
     * the re-sorted list is rebuilt before titles() is read.
     */
    private void assertSorted(int itemId, String... titles) throws InterruptedException {
        shadowOf(activity).clickMenuItem(itemId);
        Launcher.settle();
        assertEquals(Arrays.asList(titles), titles());
    }

    /**
     * Returns the resource id the row's play button background was created from, so it can be
     * compared with the play and pause drawable ids.
     */
    private int playIcon(int row) {
        return shadowOf(list().getChildAt(row).findViewById(R.id.btnPlay).getBackground()).getCreatedFromResId();
    }

    private void tapPlay(int row) {
        list().getChildAt(row).findViewById(R.id.btnPlay).performClick();
        // Only the main looper is idled here, so work the click posts to the main thread has run
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPausesRestartsAndSwitchesRows() throws Exception {
        addAudio(EXTERNAL, "One", "Ann", "Days", MUSIC, "one.mp3");
        addAudio(EXTERNAL, "Two", "Ann", "Days", MUSIC, "two.mp3");
        start();

        tapPlay(0);
        assertTrue(MusicPlayer.player.isPlaying());
        assertEquals(R.drawable.ic_action_pause_over_video, playIcon(0));

        // A second tap on the playing row pauses it and puts the play icon back.
        tapPlay(0);
        assertFalse(MusicPlayer.player.isPlaying());
        assertEquals(R.drawable.ic_action_play_over_video, playIcon(0));

        // A third tap on the same row starts playback again.
        tapPlay(0);
        assertTrue(MusicPlayer.player.isPlaying());
        assertEquals(R.drawable.ic_action_pause_over_video, playIcon(0));

        tapPlay(1);
        assertTrue(MusicPlayer.player.isPlaying());
        // Row 1 shows "Two", which lower-cased plus ".mp3" gives two.mp3, the file name given to
        // addAudio; the player's data source must be that file under the folder's root.
        File second = new File(folder.getRoot(), titles().get(1).toLowerCase() + ".mp3");
        assertEquals(DataSource.toDataSource(second.getAbsolutePath()), shadowOf(MusicPlayer.player).getDataSource());
        // Switching rows resets row 0 to the play icon while row 1 shows pause.
        assertEquals(R.drawable.ic_action_play_over_video, playIcon(0));
        assertEquals(R.drawable.ic_action_pause_over_video, playIcon(1));
    }
}
