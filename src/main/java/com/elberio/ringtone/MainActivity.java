package com.elberio.ringtone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;

import com.elberio.ringtone.utils.MusicPlayer;
import com.elberio.ringtone.utils.Utility;
import com.elberio.ringtone.utils.Utility.FILTER_TYPE;

/**
 * The launcher: the audio list of one category, chosen in the action bar's list navigation.
 */
public class MainActivity extends AppCompatActivity implements ActionBar.OnNavigationListener {

    private AudioListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts on MUSIC, the category at navigation position 0.
        fragment = AudioListFragment.getInstance(FILTER_TYPE.MUSIC);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        // Positions in MENU_TITLES map to categories through FILTER_TYPE.fromIndex, so both must
        // keep the same order.
        actionBar.setListNavigationCallbacks(new ArrayAdapter<>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_dropdown_item, Utility.MENU_TITLES), this);

        // The fragment is the connection: once connected it listens for media events
        bindService(new Intent(this, MusicPlayer.class), fragment, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // The first selection comes while the fragment still loads its own category
        if (fragment.getView() != null) {
            fragment.refresh(FILTER_TYPE.fromIndex(itemPosition));
            // The search hint names the category, so the menu is made again
            supportInvalidateOptionsMenu();
        }
        // The selection is reported as handled, also when it was skipped.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases the connection bound in onCreate; the fragment is the same object.
        unbindService(fragment);
        super.onDestroy();
    }
}
