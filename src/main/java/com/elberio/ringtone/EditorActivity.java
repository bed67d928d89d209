/*
 * Cuts a chosen span of a WAV or MP3 file into a new ringtone. The file comes from the path in the
 * launching intent's data. onCreate reads that file once into soundFile and prefills the form with
 * the whole length and a name built from the file's base name. save() then checks the name and
 * range against that same soundFile and writes the cut into the public Ringtones folder. It
 * inserts a media store row flagged as a ringtone, refreshes CustomAudioManager and closes the
 * screen. A file that can't be read shows a toast and closes the screen at once.
 */
package com.elberio.ringtone;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elberio.ringtone.soundfile.SoundFile;
import com.elberio.ringtone.utils.Utility;

import java.io.File;
import java.io.IOException;

/**
 * Cuts a part of a wav or mp3 file (ACTION_EDIT, the file's path as data) into a new ringtone in
 * the public Ringtones folder, and adds it to the media store.
 */
public class EditorActivity extends AppCompatActivity {

    private File file;
    private SoundFile soundFile;
    private EditText editStart;
    private EditText editEnd;
    private EditText editName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        // getData() must not be null. SoundFile.create throws IOException for a name not ending in
        // .wav or .mp3, as well as for unreadable content.
        file = new File(getIntent().getData().getPath());
        try {
            soundFile = SoundFile.create(file);
        } catch (IOException e) {
            Utility.toast(this, getString(R.string.error_editor_read));
            finish();
            // finish() does not end onCreate, so the return is needed. Without it the code below
            // would call getDuration on a null soundFile.
            return;
        }

        editStart = (EditText) findViewById(R.id.editStart);
        editEnd = (EditText) findViewById(R.id.editEnd);
        editName = (EditText) findViewById(R.id.editName);
        ((TextView) findViewById(R.id.txtFile)).setText(String.format(getString(R.string.editor_file),
                file.getName(), Utility.getTimeStr((long) (soundFile.getDuration() * 1000), false)));
        // The whole file by default
        editStart.setText("0");
        // The duration is in seconds as a double, so the 10 s test WAV prefills "10.0".
        editEnd.setText(String.valueOf(soundFile.getDuration()));
        String name = file.getName();
        // create already accepted the name as ending in .wav or .mp3, so a dot is always found.
        // For example "song.wav" gives the base "song".
        editName.setText(String.format(getString(R.string.editor_name), name.substring(0, name.lastIndexOf('.'))));

        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    /**
     * Empty or non-numeric text gives NaN instead of throwing. save() then rejects it through its
     * range check.
     */
    private static double getSeconds(EditText editText) {
        try {
            return Double.parseDouble(editText.getText().toString());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private void save() {
        String name = editName.getText().toString().trim();
        double start = getSeconds(editStart);
        double end = getSeconds(editEnd);
        if (name.isEmpty()) {
            Utility.toast(this, getString(R.string.error_editor_name));
            return;
        }
        // The test is written as !(end > start) so that NaN on either side fails it. Equal values
        // are also rejected: 5 to 5 fails, and so does 0 to 10.5 on a 10 s file.
        if (!(end > start) || end > soundFile.getDuration()) {
            Utility.toast(this, getString(R.string.error_editor_range));
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        // The cut keeps the source's extension, because writeFile copies the data without
        // converting it.
        File out = new File(dir, name + "." + Utility.getFileExtension(file.getName()));
        ContentValues values = new ContentValues();
        try {
            // The result of mkdirs is not checked. If the folder is missing, the write below
            // throws and the save-error toast shows.
            dir.mkdirs();
            soundFile.writeFile(out, start, end);
            // The duration is read back from the written file because the cut snaps to whole WAV
            // blocks or MP3 frames, so it can differ from end minus start. Seconds are converted
            // to milliseconds.
            values.put(MediaStore.Audio.Media.DURATION, (long) (SoundFile.create(out).getDuration() * 1000));
        } catch (IOException e) {
            Utility.toast(this, getString(R.string.error_editor_save));
            return;
        }
        values.put(MediaStore.Audio.Media.DATA, out.getAbsolutePath());
        values.put(MediaStore.Audio.Media.TITLE, name);
        values.put(MediaStore.Audio.Media.MIME_TYPE, soundFile.isWav() ? "audio/wav" : "audio/mpeg");
        values.put(MediaStore.Audio.Media.SIZE, out.length());
        // DATE_ADDED is stored in seconds, not milliseconds.
        values.put(MediaStore.Audio.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        // This flag is what puts the new row in the Ringtones category, as the tests check after
        // saving.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // The refresh comes after the insert so the reloaded data includes the new row.
        CustomAudioManager.getInstance(this).refresh();
        Utility.toast(this, String.format(getString(R.string.msg_saved), name));
        finish();
    }
}
