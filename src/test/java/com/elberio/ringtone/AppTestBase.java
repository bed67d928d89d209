/*
 * Base for the Robolectric UI tests. Phone.install runs before each test. start() builds
 * MainActivity through setup, and after each test the same controller is paused, stopped and
 * destroyed. Helpers insert audio rows whose DATA points to an empty file in a per-test temporary
 * folder. Other helpers drive the screen: expanding search, long-pressing a row for its menu,
 * choosing an entry, switching category and reading the visible titles. start() must run before
 * any helper that reads activity.
 */
package com.elberio.ringtone;

import android.content.ContentValues;
import android.net.Uri;
import android.app.AlertDialog;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.ringtone.stubs.Launcher;
import com.elberio.ringtone.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app on the stand-ins; rows are added straight into the media store stand-in. */
public abstract class AppTestBase {

    /**
     * Each test gets a fresh folder that is deleted afterwards, so files named by addAudio never
     * collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void installPhone() {
        Phone.install();
    }

    @After
    public void stop() {
        // controller stays null in a test that never called start(), and then there is nothing to
        // tear down.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    protected MainActivity start() throws InterruptedException {
        // setup() runs the activity through create, start, resume and visible, so the fragment and
        // action bar exist on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Launcher.settle();
        return activity;
    }

    /** A row with a real file; flag is the category column set to 1 (is_music, is_ringtone, ...). */
    protected Uri addAudio(Uri volume, String title, String artist, String album, String flag, String fileName) throws Exception {
        File file = new File(folder.getRoot(), fileName);
        // The file is empty. Tests that need real audio overwrite it after this call.
        file.createNewFile();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        // 75000 ms is what the list shows as "1:15".
        values.put(MediaStore.Audio.Media.DURATION, 75000);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        values.put(flag, 1);
        // The returned uri is the inserted row's content uri, which the tests query and compare
        // against.
        return RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
    }

    /** Expands the action bar's search item and gives its SearchView. */
    protected SearchView expandSearch() {
        activity.findViewById(R.id.action_search).performClick();
        // Idling the main looper runs the posted work, so the expanded SearchView is in the view
        // tree before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return find(activity.getWindow().getDecorView(), SearchView.class);
    }

    /**
     * Depth-first, pre-order search. It returns the first view of the type and null if none
     * matches.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        // For a view that is not a ViewGroup the loop body never runs, so leaves only check
        // themselves.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Long-presses a row and gives the entries of the context menu that opens. */
    protected List<String> openMenu(int row) {
        list().getChildAt(row).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The context menu is taken to be the latest dialog shown, which the long-press just
        // opened.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    protected void choose(int row, String entry) throws InterruptedException {
        // entry must be one of the menu's titles, since its index picks the list child to click.
        int index = openMenu(row).indexOf(entry);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getChildAt(index), index, index);
        Launcher.settle();
    }

    protected void showCategory(int index) throws InterruptedException {
        // Selecting the item goes through MainActivity.onNavigationItemSelected, which reloads the
        // fragment.
        activity.getSupportActionBar().setSelectedNavigationItem(index);
        Launcher.settle();
    }

    protected ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    protected List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Only the laid-out child rows are read, not the adapter's full count.
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(((TextView) list().getChildAt(i).findViewById(R.id.txtTitle)).getText().toString());
        return titles;
    }
}
