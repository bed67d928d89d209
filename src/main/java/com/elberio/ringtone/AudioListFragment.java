/*
 * Shows one category of device audio (music, ringtones, notifications, alarms or recordings) as a
 * searchable, sortable list, and offers per-item actions from a context menu. The data lives in
 * the shared CustomAudioManager singleton. AudioLoadTask pushes the current category, sort order
 * and search text into it and reloads it on a background thread, and onListChanged redraws the
 * list on the UI thread. Context-menu handling stores the chosen row in selectedPos and
 * selectedMedia, and later callbacks read them: item actions, dialogs and the contact picker
 * result. Row play buttons drive the shared MusicPlayer and keep one play or pause icon per row.
 */
package com.elberio.ringtone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elberio.ringtone.CustomAudioManager.IChangedListener;
import com.elberio.ringtone.model.ContactInfo;
import com.elberio.ringtone.model.MediaInfo;
import com.elberio.ringtone.soundfile.SoundFile;
import com.elberio.ringtone.utils.MusicPlayer;
import com.elberio.ringtone.utils.Utility;
import com.elberio.ringtone.utils.Utility.FILTER_TYPE;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is its own service connection, audio-manager change listener and search listener,
 * so one instance wires all three sources of updates into the same reload path.
 */
@SuppressLint({"DefaultLocale", "HandlerLeak"})
public class AudioListFragment extends ListFragment implements ServiceConnection, IChangedListener, OnQueryTextListener {

    // Argument key under which getInstance stores the filter type's ordinal and onCreateView reads
    // it back.
    public static String typeArg = "type";

    // Request code that ties the contact picker's result in onActivityResult to the assign-contact
    // menu action.
    private final int ASSIGN_CONTACT_CODE = 20;

    // Current category; onCreateView and refresh set it, and it drives the icon, the context-menu
    // entries, the search hint and the loader's filter.
    private FILTER_TYPE filterType = null;
    private AudioListAdapter adapter = null;
    // Current search text; an empty string means no song-name filter, and it also stops the
    // loading dialog from appearing while the user types.
    private String query = "";
    // MediaStore column passed to the manager as sort order; the sort menu replaces it, and the
    // list starts ordered by date added.
    private String sortOrder = MediaStore.Audio.Media.DATE_ADDED;

    // False until the first AudioLoadTask has called initialize on the manager; every later load
    // calls refresh instead.
    private boolean isAudioManagerInit = false;
    // Drawable shown as each row's cover; getIcon recomputes it whenever the category changes.
    private int currIcon = R.drawable.ic_music;
    // Row index and media of the last context menu; the item handlers, the dialogs and
    // onActivityResult all act on these, so the menu must be built before any of them run.
    private int selectedPos = -1;
    private MediaInfo selectedMedia = null;
    // Created on first use and reused, so its spinner adapter survives between unassign requests.
    private UnassignRingtoneDialog unassignDialog = null;
    // Registered only in onServiceConnected; on any media mount or scanner broadcast it posts a
    // message so the list is reloaded through scanHandler.
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanHandler.sendEmptyMessage(0);
        }
    };
    // Each message starts a fresh AudioLoadTask; the message content is ignored.
    private Handler scanHandler = new Handler() {
        public void handleMessage(Message msg) {
            new AudioLoadTask().execute();
        }
    };

    // Debounces typing: onQueryTextChange cancels the pending searchRunnable and posts it again,
    // so only the last change within the delay triggers a load.
    private Handler searchHandler = new Handler();
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            new AudioLoadTask().execute();
        }
    };

    private SearchView searchView;
    private ImageView imgNotFound;

    // Factory that passes the category as an ordinal in the arguments bundle, which the framework
    // keeps when it re-creates the fragment.
    public static AudioListFragment getInstance(FILTER_TYPE type) {
        AudioListFragment fragment = new AudioListFragment();
        Bundle arg = new Bundle();
        arg.putInt(typeArg, type.ordinal());
        fragment.setArguments(arg);
        return fragment;
    }

    // Resolves the category, registers for manager change callbacks and starts the first load; the
    // list adapter itself is built later, in onListChanged.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_audiolist, null);
        imgNotFound = (ImageView) view.findViewById(R.id.imgNoFound);

        // MUSIC is the fallback when no arguments exist; with arguments but no stored key, index 0
        // is read instead.
        filterType = FILTER_TYPE.MUSIC;
        if (getArguments() != null)
            filterType = FILTER_TYPE.fromIndex(getArguments().getInt(typeArg, 0));
        // Must follow the filter assignment, because getIcon switches on filterType.
        currIcon = getIcon();

        setHasOptionsMenu(true);
        // Paired with the unregister call in onDestroyView, so callbacks stop once the view is
        // gone.
        CustomAudioManager.getInstance(getActivity()).registerChangedListener(this);
        new AudioLoadTask().execute();
        return view;
    }

    // Sends the file's content URI through the system chooser with the title as subject and text;
    // if no activity can take the intent, a toast is shown.
    private void shareMedia(MediaInfo media) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, media.title);
            intent.putExtra(Intent.EXTRA_TEXT, media.title);
            intent.putExtra(Intent.EXTRA_STREAM, media.uri);
            // Extra key read by messaging apps for the message body, so the title appears there as
            // well.
            intent.putExtra("sms_body", media.title);
            intent.setType("audio/*");
            startActivity(Intent.createChooser(intent, getString(R.string.title_share_with)));
        } catch (ActivityNotFoundException e) {
            Utility.toast(getActivity(), getString(R.string.error_share));
        }
    }

    // Marks the MediaStore row as a ringtone and mirrors the flag on the in-memory object, so
    // later checks such as onActivityResult see it without a reload.
    private void makeRingtone(MediaInfo music) {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
        getActivity().getContentResolver().update(music.uri, values, null, null);
        music.isRingtone = 1;
    }

    // Sets the system default for the item's kind. Music is first flagged as a ringtone, so it
    // then falls into the ringtone branch.
    private void setDefaultTone(MediaInfo music) {
        if (music.isMusic == 1) {
            makeRingtone(music);
        }

        // Only one default is set, checked in order alarm, notification, ringtone. For example, a
        // file with isAlarm 0 and isNotification 1 becomes the default notification even if
        // isRingtone is also 1.
        if (music.isAlarm == 1) {
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM, music.uri);
            Utility.toast(getActivity(), getString(R.string.msg_assigned_alarm));
        } else if (music.isNotification == 1) {
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION, music.uri);
            Utility.toast(getActivity(), getString(R.string.msg_assigned_notification));
        } else if (music.isRingtone == 1) {
            RingtoneManager.setActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE, music.uri);
            Utility.toast(getActivity(), getString(R.string.msg_assigned_ringtone));
        }

        // Redraws the rows so the default-tone indicator moves to the new item.
        onListChanged();
    }

    // Builds the menu for the long-pressed or tapped row and stores it as the selection. Item ids
    // 1 to 7 match the cases in onContextItemSelected, and the third argument sets display order.
    // If the manager has no media at that index, no items are added.
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo adapterContextMenuInfo = (AdapterContextMenuInfo) menuInfo;
        selectedPos = adapterContextMenuInfo.position;
        selectedMedia = CustomAudioManager.getInstance(getActivity()).getMediaInfoByIndex(selectedPos);
        if (selectedMedia != null) {
            if (SoundFile.isFilenameSupported(selectedMedia.fullPath))
                menu.add(0, 3, 1, R.string.menu_edit);
            // Contact assignment is offered only for music, ringtone and recording lists; unassign
            // appears only when the media already has a contact list.
            if (filterType.equals(FILTER_TYPE.MUSIC) || filterType.equals(FILTER_TYPE.RINGTONE) || filterType.equals(FILTER_TYPE.RECORDING)) {
                menu.add(0, 1, 2, R.string.menu_assign_contact);
                if (selectedMedia.contactList != null)
                    menu.add(0, 2, 3, R.string.menu_unassign_contact);
            }

            // Computed once because it hides both the set-default entry and the delete entry; the
            // current default tone cannot be deleted from here.
            boolean isDefaultTone = isDefault(selectedMedia);
            if (!isDefaultTone) {
                // The set-default entry exists only for notification and ringtone lists, even
                // though setDefaultTone can also handle alarms.
                if (filterType.equals(FILTER_TYPE.NOTIFICATION))
                    menu.add(0, 4, 4, R.string.menu_set_default_notification);
                else if (filterType.equals(FILTER_TYPE.RINGTONE))
                    menu.add(0, 4, 4, R.string.menu_set_default_ringtone);
            }

            // Rename and delete depend on Utility.canModify for the file path.
            if (Utility.canModify(selectedMedia.fullPath)) {
                menu.add(0, 5, 5, R.string.menu_rename);
                if (!isDefaultTone)
                    menu.add(0, 6, 6, R.string.menu_delete);
            }
            menu.add(0, 7, 7, R.string.menu_share);
            menu.setHeaderTitle(selectedMedia.title);
        }
    }

    // Runs the action chosen in onCreateContextMenu on selectedMedia; ids it doesn't know go to
    // the superclass, and every id handled here returns true.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case 1:
                try {
                    // The chosen contact comes back in onActivityResult under ASSIGN_CONTACT_CODE;
                    // if no activity can pick contacts, a toast is shown.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI), ASSIGN_CONTACT_CODE);
                } catch (ActivityNotFoundException e) {
                    Utility.toast(getActivity(), getString(R.string.error_contact_list));
                }
                break;

            case 2:
                if (unassignDialog == null)
                    unassignDialog = new UnassignRingtoneDialog(getActivity());
                // show comes before setMediaInfo because the dialog's spinner adapter is created
                // in its onCreate, which runs on the first show.
                unassignDialog.show();
                unassignDialog.setMediaInfo(selectedMedia);
                break;

            case 3:
                if (SoundFile.isFilenameSupported(selectedMedia.fullPath))
                    startRingdroidEditor(selectedMedia.fullPath);
                break;

            case 4:
                setDefaultTone(selectedMedia);
                break;

            case 5:
                View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_rename, null);
                final EditText editText = (EditText) view.findViewById(R.id.editRename);
                editText.setText(selectedMedia.title);
                editText.requestFocus();

                // The dialog keeps a reference to the EditText so the OK handler can read the
                // edited title.
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view)
                        .setTitle(R.string.title_rename).setIcon(R.drawable.ic_action_edit)
                        .setPositiveButton(android.R.string.ok, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newTitle = editText.getText().toString();
                                // An empty title is refused with a toast; any other title goes to
                                // the manager's renameTitle.
                                if (TextUtils.isEmpty(newTitle))
                                    Utility.toast(getActivity(), getString(R.string.error_rename));
                                else {
                                    CustomAudioManager.getInstance(getActivity()).renameTitle(newTitle, selectedMedia);
                                    Utility.toast(getActivity(), getString(R.string.msg_renamed));
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                break;

            case 6:
                new AlertDialog.Builder(getActivity()).setTitle(R.string.title_confirm)
                        .setIcon(R.drawable.ic_action_discard)
                        .setMessage(String.format(getString(R.string.msg_delete_confirm), selectedMedia.title))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The toast reports deleted or failed, based on the boolean from
                                // deleteAudio, with the title formatted into either message.
                                boolean result = CustomAudioManager.getInstance(getActivity()).deleteAudio(selectedMedia);
                                Utility.toast(getActivity(), result ? String.format(getString(R.string.msg_deleted), selectedMedia.title) : String.format(getString(R.string.error_delete), selectedMedia.title));
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
                break;

            case 7:
                shareMedia(selectedMedia);
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }
        return result;
    }

    // Handles only a successful contact pick with data. It writes the media URI into that
    // contact's CUSTOM_RINGTONE column and then refreshes the manager so contact indicators
    // update.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASSIGN_CONTACT_CODE && resultCode == Activity.RESULT_OK && data != null) {
            Uri contactData = data.getData();
            // Files not yet flagged as ringtones are flagged first, before their URI is stored on
            // the contact.
            if (selectedMedia.isRingtone == 0)
                makeRingtone(selectedMedia);

            ContentResolver contentResolver = getActivity().getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, selectedMedia.uri.toString());
            contentResolver.update(contactData, values, null, null);

            CustomAudioManager.getInstance(getActivity()).refresh();
            Utility.toast(getActivity(), getString(R.string.msg_assigned_contact));
        }
    }

    // Undoes the listener and receiver registrations. The receiver is registered only after a
    // service connection, and Android throws IllegalArgumentException when unregistering a
    // receiver that was never registered, which is why the exception is caught.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CustomAudioManager.getInstance(getActivity()).unregisterChangedListener(this);
        try {
            getActivity().unregisterReceiver(scanReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    // A plain tap opens the same context menu as a long press, so every action is reachable with
    // one tap.
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        l.showContextMenuForChild(v);
    }

    // Opens EditorActivity for the file path as an ACTION_EDIT intent; any exception while
    // starting it is ignored.
    private void startRingdroidEditor(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(path), getActivity(), EditorActivity.class);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    // Every category except MUSIC also includes internal storage.
    private boolean isIncludeInternal() {
        return !filterType.equals(FILTER_TYPE.MUSIC);
    }

    // Switches the fragment to another category in place, updating the icon and reloading the list
    // without re-creating the view.
    public void refresh(FILTER_TYPE type) {
        filterType = type;
        currIcon = getIcon();
        new AudioLoadTask().execute();
    }

    // Maps the category to the cover drawable; any value without its own case gets the recording
    // icon.
    private int getIcon() {
        int icon;

        switch (filterType) {
            case MUSIC:
                icon = R.drawable.ic_music;
                break;
            case RINGTONE:
                icon = R.drawable.ic_ringtone;
                break;
            case NOTIFICATION:
                icon = R.drawable.ic_notification;
                break;
            case ALBUM:
                icon = R.drawable.ic_alarm;
                break;
            default:
                icon = R.drawable.ic_recording;
                break;
        }
        return icon;

    }

    // Inflates the main menu and connects the search view; the hint is built from the category's
    // menu title, lower-cased.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.main, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(String.format(getString(R.string.searchview_hint), Utility.MENU_TITLES[filterType.ordinal()].toLowerCase()));
        searchView.setOnQueryTextListener(this);

        MenuItemCompat.setOnActionExpandListener(searchItem,
                new MenuItemCompat.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // On collapse, a non-empty query is cleared with submit true. That sends
                        // an empty text change, and since query is non-empty it schedules a reload
                        // without the filter.
                        if (!TextUtils.isEmpty(query)) {
                            searchView.setQuery("", true);
                        }
                        return true; // Return true to collapse action view
                    }

                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true; // Return true to expand action view
                    }
                });
    }

    // Returning false leaves submit handling to the SearchView's own default; searching already
    // happens on each text change.
    @Override
    public boolean onQueryTextSubmit(String newText) {
        return false;
    }

    // Stores the text and schedules a load 300 ms later, cancelling any pending one, so quick
    // typing causes one reload. A change from empty to empty is ignored, so no load runs then.
    @Override
    public boolean onQueryTextChange(String newText) {
        if (!TextUtils.isEmpty(newText) || !TextUtils.isEmpty(query)) {
            query = newText;
            searchHandler.removeCallbacks(searchRunnable);
            searchHandler.postDelayed(searchRunnable, 300);
        }
        return true;
    }

    // Maps each sort item to a MediaStore column and reloads. Other items are not reloaded but
    // still return true.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean reload = false;
        switch (item.getItemId()) {
            case R.id.action_sort_album:
                sortOrder = MediaStore.Audio.Media.ALBUM;
                reload = true;
                break;
            case R.id.action_sort_artist:
                sortOrder = MediaStore.Audio.Media.ARTIST;
                reload = true;
                break;
            case R.id.action_sort_date:
                sortOrder = MediaStore.Audio.Media.DATE_ADDED;
                reload = true;
                break;
            case R.id.action_sort_size:
                sortOrder = MediaStore.Audio.Media.SIZE;
                reload = true;
                break;
            case R.id.action_sort_title:
                sortOrder = MediaStore.Audio.Media.TITLE;
                reload = true;
                break;
        }
        if (reload)
            new AudioLoadTask().execute();
        return true;
    }

    // Lets the user remove the selected media as a ringtone from one of the contacts it is
    // assigned to, chosen in a spinner.
    public class UnassignRingtoneDialog extends Dialog {

        private MediaInfo mediaInfo = null;
        private ArrayAdapter<String> adapter = null;

        public UnassignRingtoneDialog(Context context) {
            super(context);
            setTitle("Unassign Ringtone");
        }

        /**
         * Fills the spinner with the contact names in contactList order, so the spinner position
         * can index that list again in the unassign handler. Needs onCreate to have run first,
         * because it creates the adapter.
         */
        public void setMediaInfo(MediaInfo mediaInfo) {
            this.mediaInfo = mediaInfo;

            adapter.clear();
            if (mediaInfo.contactList != null) {
                for (ContactInfo info : mediaInfo.contactList)
                    adapter.add(info.name);
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_unassign);

            final Spinner contactList = (Spinner) findViewById(R.id.contactList);
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            contactList.setAdapter(adapter);

            Button btnUnassign = (Button) findViewById(R.id.btnUnassign);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);

            btnUnassign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The selected spinner position maps straight to the same index in
                    // mediaInfo.contactList, because setMediaInfo added names in that order.
                    int contactId = mediaInfo.contactList.get(contactList.getSelectedItemPosition()).id;
                    CustomAudioManager.getInstance(getActivity()).unassignRingtoneFromContact(contactId);
                    Utility.toast(getActivity(), getString(R.string.msg_unassigned_contact));

                    // Refresh so the row's contact indicator reflects the removal.
                    CustomAudioManager.getInstance(getActivity()).refresh();
                    dismiss();
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    // Serves rows straight from the manager's current result list by index; item and id are just
    // the position.
    public class AudioListAdapter extends BaseAdapter {

        /**
         * Parity counter for repeated taps on the playing row. Taps on a new row reset it to 2, an
         * odd value means paused and an even value restarts playback.
         */
        private int pressCount = 2;
        /**
         * Row currently playing, or -1 when none; onListChanged resets it when the list changes.
         */
        private int currPlayPos = -1;
        /**
         * One play or pause drawable per row position, used when each row is drawn; it is only
         * ever extended, never shortened.
         */
        private List<Integer> playIcon = new ArrayList<>();
        private Button currPlayButton = null;

        @Override
        public int getCount() {
            return CustomAudioManager.getInstance(getActivity()).getCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through ViewHolder, fills in the text and icons from the manager's
         * MediaInfo, and attaches a play handler bound to this position and file.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_audio, null);
                viewHolder.imgCover = (ImageView) convertView.findViewById(R.id.imgCover);
                viewHolder.imgIndicator = (ImageView) convertView.findViewById(R.id.imgIndicator);
                viewHolder.txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);
                viewHolder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                viewHolder.btnPlay = (Button) convertView.findViewById(R.id.btnPlay);
                convertView.setTag(viewHolder);
            } else
                viewHolder = (ViewHolder) convertView.getTag();

            final MediaInfo info = CustomAudioManager.getInstance(getActivity()).getMediaInfoByIndex(position);
            if (info == null)
                convertView = null;
            else {
                viewHolder.txtTitle.setText(info.title);
                // Info line has the form artist, file extension and duration separated by pipes,
                // for example "Artist | mp3 | 3:05" in whatever format Utility.getTimeStr returns.
                viewHolder.txtInfo.setText(info.artist + " | " + Utility.getFileExtension(info.fullPath) + " | " + Utility.getTimeStr(info.duration, false));
                viewHolder.imgCover.setImageResource(currIcon);

                // Only append icons for rows that have no entry yet
                for (int i = playIcon.size(); i < getCount(); i++) {
                    playIcon.add(R.drawable.ic_action_play_over_video);
                }
                currPlayButton = viewHolder.btnPlay;
                currPlayButton.setBackgroundResource(playIcon.get(position));

                // Tapping a new row pauses any current playback, plays the new file and marks it
                // with the pause icon. Tapping the playing row again pauses it; a second tap on
                // that row resets the player and plays the file from the start.
                viewHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        final File file = new File(info.fullPath);
                        // Worked case on the same row: pressCount 2 becomes 3 and playback pauses
                        // (odd, so no replay); the next tap gives 4, which is even, so the player
                        // is reset and the file plays again.
                        if (position == currPlayPos) {
                            pressCount++;

                            if (MusicPlayer.player != null) {
                                MusicPlayer.player.pause();
                                currPlayButton.setBackgroundResource(playIcon.set(currPlayPos, R.drawable.ic_action_play_over_video));
                                notifyDataSetChanged();
                            }

                            if (pressCount % 2 == 0) {
                                MusicPlayer.player.reset();
                                MusicPlayer.play(file);
                                currPlayPos = position;
                                currPlayButton.setBackgroundResource(playIcon.set(currPlayPos, R.drawable.ic_action_pause_over_video));
                                notifyDataSetChanged();
                            }

                        } else {
                            // Before starting another file, the old row's icon goes back to play,
                            // but only if something was playing.
                            if (MusicPlayer.player != null) {
                                MusicPlayer.player.pause();
                                if (currPlayPos != -1) {
                                    currPlayButton.setBackgroundResource(playIcon.set(currPlayPos, R.drawable.ic_action_play_over_video));
                                    notifyDataSetChanged();
                                }
                            }

                            MusicPlayer.play(file);
                            currPlayPos = position;
                            // Restarting the counter at 2 means the next tap on this row gives 3
                            // and pauses.
                            pressCount = 2;
                            currPlayButton.setBackgroundResource(playIcon.set(currPlayPos, R.drawable.ic_action_pause_over_video));
                            notifyDataSetChanged();
                        }

                    }
                });

                // The indicator's priority is system default first, then contact assignment; the
                // cover is hidden whenever an indicator is shown.
                if (isDefault(info)) {
                    viewHolder.imgIndicator.setImageResource(R.drawable.ic_default_ringtone);
                    viewHolder.imgCover.setVisibility(View.GONE);
                } else if (info.contactList != null && !info.contactList.isEmpty()) {
                    viewHolder.imgIndicator.setImageResource(R.drawable.ic_assign_contact);
                    viewHolder.imgCover.setVisibility(View.GONE);
                } else {
                    viewHolder.imgIndicator.setImageDrawable(null);
                    viewHolder.imgCover.setVisibility(View.VISIBLE);
                }
            }
            return convertView;
        }

        class ViewHolder {
            Button btnPlay;
            ImageView imgCover;
            ImageView imgIndicator;
            TextView txtInfo;
            TextView txtTitle;
        }
    }

    // Manager change callback. It always switches to the UI thread, because it touches views and
    // the adapter.
    @Override
    public void onListChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first call builds the adapter, wraps it in a swing-in animation adapter and
                // registers the list for context menus. Later calls reset any playing row's icon
                // and invalidate the data.
                if (adapter == null) {
                    adapter = new AudioListAdapter();
                    SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
                    animationAdapter.setAbsListView(getListView());
                    setListAdapter(animationAdapter);
                    getListView().setFastScrollEnabled(true);
                    registerForContextMenu(getListView());
                } else {
                    if (adapter.currPlayPos!= -1) {
                        adapter.currPlayButton.setBackgroundResource(adapter.playIcon.set(adapter.currPlayPos, R.drawable.ic_action_play_over_video));
                        adapter.currPlayPos= -1;
                    }
                    adapter.notifyDataSetInvalidated();
                }

                // With no items, a per-category placeholder is looked up by name, for example
                // ordinal 2 gives the drawable "ic_no_audio_2".
                if (adapter.getCount() == 0) {
                    int iconResourceId = AudioListFragment.this.getResources().getIdentifier("ic_no_audio_" + filterType.ordinal(), "drawable", getActivity().getPackageName());
                    imgNotFound.setImageResource(iconResourceId);
                    imgNotFound.setVisibility(View.VISIBLE);
                } else {
                    imgNotFound.setVisibility(View.GONE);
                }
            }
        });
    }

    // Starts listening for media unmount and scanner start or finish broadcasts once the service
    // connects; the file data scheme is needed because these broadcasts carry a file URI.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addDataScheme("file");

        getActivity().registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    // True when the item's URI equals the current default ringtone, notification or alarm URI; a
    // null default never matches.
    private boolean isDefault(MediaInfo info) {
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_RINGTONE);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_ALARM);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(getActivity(), RingtoneManager.TYPE_NOTIFICATION);
        return (ringtone != null && ringtone.equals(info.uri))
                || (notification != null && notification.equals(info.uri))
                || (alarm != null && alarm.equals(info.uri));
    }

    // Reload pipeline: doInBackground configures and reloads the shared manager, and the loading
    // dialog is shown only when no search text is active.
    public class AudioLoadTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog = null;

        @Override
        protected Void doInBackground(Void... params) {
            // Filters are cleared first, so a song-name filter from an earlier search is gone when
            // the query is now empty.
            CustomAudioManager.getInstance(getActivity()).clearFilters();
            CustomAudioManager.getInstance(getActivity()).setIncludeInternal(isIncludeInternal());
            CustomAudioManager.getInstance(getActivity()).setFilterType(filterType);
            CustomAudioManager.getInstance(getActivity()).setSortOrder(sortOrder);
            if (!TextUtils.isEmpty(query))
                CustomAudioManager.getInstance(getActivity()).setSongnameFilter(query);

            // The first run initializes the manager with the activity; every later run only
            // refreshes with the new filters.
            if (!isAudioManagerInit) {
                CustomAudioManager.getInstance(getActivity()).initialize(getActivity());
                isAudioManagerInit = true;
            } else {
                CustomAudioManager.getInstance(getActivity()).refresh();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismisses the dialog only if this task created one and it is still showing.
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is skipped during searches, so typing is not interrupted by a
            // modal dialog on each debounced reload.
            if (TextUtils.isEmpty(query)) {
                dialog = ProgressDialog.show(getActivity(), null, getString(R.string.msg_loading));
            }
        }
    }
}
