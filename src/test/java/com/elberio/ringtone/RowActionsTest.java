/*
 * Drives each row context-menu action and checks the result in the providers, not only on screen.
 * Contacts come from Phone.addContact, and their CUSTOM_RINGTONE is pointed at an audio uri. After
 * each action the helper column() reads the changed value back from the media store or contacts
 * provider. indicator() reads the row's status icon. Tests cover the menu entries by category and
 * row state, assigning and unassigning contacts, default ringtone and notification, rename,
 * delete, share, clearing every contact's ringtone and looking rows up by id in both volumes.
 */
package com.elberio.ringtone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.elberio.ringtone.model.MediaInfo;
import com.elberio.ringtone.stubs.Launcher;
import com.elberio.ringtone.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RowActionsTest extends AppTestBase {

    private static final Uri EXTERNAL = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private static final Uri INTERNAL = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
    private static final String MUSIC = MediaStore.Audio.Media.IS_MUSIC;
    private static final String RINGTONE = MediaStore.Audio.Media.IS_RINGTONE;

    /**
     * This is the same application resolver that addAudio inserts through.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * 0 means the indicator has no drawable at all.
     */
    private int indicator(int row) {
        ImageView view = list().getChildAt(row).findViewById(R.id.imgIndicator);
        return view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the first row's value as a string, or null when the uri matches no row. The
     * try-with-resources closes the cursor.
     */
    private String column(Uri uri, String column) {
        try (Cursor cursor = resolver.query(uri, new String[]{column}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * The contact is created first and then updated, so it already uses ringtone when start()
     * loads the list.
     */
    private Uri contact(String name, Uri ringtone) {
        Uri uri = Phone.addContact(name);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtone.toString());
        resolver.update(uri, values, null, null);
        return uri;
    }

    @Test
    public void menuEntriesFollowCategoryTypeContactsAndFile() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        // Ann using the song is what adds "Unassign from contact" to the song's menu.
        contact("Ann", song);
        addAudio(INTERNAL, "Old Phone", "Sys", "Tones", RINGTONE, "old.ogg");
        ContentValues readOnly = new ContentValues();
        readOnly.put(MediaStore.Audio.Media.DATA, "/system/media/audio/ringtones/old.ogg");
        // Updating the whole internal volume points its one row at a system path the test can't
        // write. The expected Ringtones menu for that row has no Edit, Rename or Delete.
        resolver.update(INTERNAL, readOnly, null, null);
        start();

        // A writable music row with one assigned contact shows every entry except the
        // set-as-default ones.
        assertEquals(Arrays.asList("Edit", "Assign to contact", "Unassign from contact", "Rename", "Delete", "Share"), openMenu(0));
        showCategory(1);
        // The internal ringtone gets "Set as default ringtone" from its category. It has no
        // Unassign entry because no contact uses it.
        assertEquals(Arrays.asList("Assign to contact", "Set as default ringtone", "Share"), openMenu(0));
    }

    @Test
    public void assignToContactSetsItsRingtone() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        Uri ann = Phone.addContact("Ann");
        start();

        choose(0, "Assign to contact");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result simulates picking Ann in the contact picker.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ann));
        Launcher.settle();

        assertEquals(song.toString(), column(ann, ContactsContract.Contacts.CUSTOM_RINGTONE));
        // Assigning also flags the song row as a ringtone.
        assertEquals("1", column(song, RINGTONE));
        assertEquals(R.drawable.ic_assign_contact, indicator(0));
    }

    @Test
    public void unassignClearsTheChosenContact() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        Uri ann = contact("Ann", song);
        Uri bob = contact("Bob", song);
        start();

        choose(0, "Unassign from contact");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.contactList);
        // Both contacts using the song are offered. Position 1 is Bob, the second one inserted.
        assertEquals(2, spinner.getAdapter().getCount());
        spinner.setSelection(1);
        dialog.findViewById(R.id.btnUnassign).performClick();
        Launcher.settle();

        assertEquals(song.toString(), column(ann, ContactsContract.Contacts.CUSTOM_RINGTONE));
        // Only Bob is cleared, and a cleared ringtone reads back as an empty string, not null. Ann
        // still uses the song, so the indicator stays.
        assertEquals("", column(bob, ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals(R.drawable.ic_assign_contact, indicator(0));
    }

    @Test
    public void setDefaultRingtoneAndNotification() throws Exception {
        Uri bell = addAudio(EXTERNAL, "Bell", "Ann", "Tones", RINGTONE, "bell.mp3");
        Uri ding = addAudio(EXTERNAL, "Ding", "Ann", "Tones", MediaStore.Audio.Media.IS_NOTIFICATION, "ding.mp3");
        start();
        // Category 1 is Ringtones, where Bell is the only row.
        showCategory(1);

        choose(0, "Set as default ringtone");
        assertEquals(bell, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Set as default ringtone", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_default_ringtone, indicator(0));
        // Once Bell is the default ringtone, its menu loses Delete and the set-as-default entry
        // but keeps Edit and Rename.
        assertEquals(Arrays.asList("Edit", "Assign to contact", "Rename", "Share"), openMenu(0));

        // Category 3 is Notifications, where Ding is the only row.
        showCategory(3);
        choose(0, "Set as default notification");
        assertEquals(ding, RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("Set as default notification", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A rename goes through the menu, the dialog's text field and its positive button, then
     * settles so the list reloads.
     */
    private void rename(String title) throws InterruptedException {
        choose(0, "Rename");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editRename)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle();
    }

    @Test
    public void renameChangesTheTitleAndRefusesAnEmptyOne() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        start();

        rename("");
        assertEquals("The title can't be empty", ShadowToast.getTextOfLatestToast());
        // The empty title is refused, so the row keeps its old title.
        assertEquals("Song", column(song, MediaStore.Audio.Media.TITLE));

        rename("Anthem");
        assertEquals("Anthem", column(song, MediaStore.Audio.Media.TITLE));
        assertEquals(Arrays.asList("Anthem"), titles());
    }

    @Test
    public void deleteRemovesTheRowAndFile() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        start();

        choose(0, "Delete");
        // Delete only acts after its confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launcher.settle();

        assertNull(column(song, MediaStore.Audio.Media.TITLE));
        // The file in the temporary folder is removed along with the row.
        assertFalse(new File(folder.getRoot(), "song.mp3").exists());
        assertEquals(0, titles().size());
        assertEquals("Song deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheAudioUri() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        start();

        choose(0, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is the row's content uri, not a file path.
        assertEquals(song, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void clearCustomRingtoneFromContactClearsAllAndRefreshes() throws Exception {
        Uri song = addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        Uri ann = contact("Ann", song);
        Uri bob = contact("Bob", song);
        start();
        assertEquals(R.drawable.ic_assign_contact, indicator(0));

        // This clears the ringtone of every contact that has one, not just one chosen contact.
        CustomAudioManager.getInstance(activity).clearCustomRingtoneFromContact();
        Launcher.settle();

        assertEquals("", column(ann, ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertEquals("", column(bob, ContactsContract.Contacts.CUSTOM_RINGTONE));
        // With no contact left, the indicator has no drawable.
        assertEquals(0, indicator(0));
    }

    @Test
    public void getMediaByIdLooksInBothVolumes() throws Exception {
        addAudio(EXTERNAL, "Song", "Ann", "Days", MUSIC, "song.mp3");
        addAudio(EXTERNAL, "Bell", "Ann", "Tones", RINGTONE, "bell.mp3");
        addAudio(INTERNAL, "Old Phone", "Sys", "Tones", RINGTONE, "old.ogg");
        start();
        CustomAudioManager manager = CustomAudioManager.getInstance(activity);

        // Both volumes have a row with id 1, and the internal "Old Phone" is the one returned.
        MediaInfo internal = manager.getMediaById(1);
        assertEquals("Old Phone", internal.title);
        assertTrue(internal.isInternal);
        // Id 2 exists only in the external volume.
        assertEquals("Bell", manager.getMediaById(2).title);
        // An unknown id still returns an object, with a null title.
        assertNull(manager.getMediaById(99).title);
    }
}
