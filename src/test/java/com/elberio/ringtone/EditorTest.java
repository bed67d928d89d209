/*
 * Exercises the editor end to end. A music row is given real WAV or MP3 bytes and opened through
 * its menu's Edit entry. EditorActivity is then built from the intent that entry started. The save
 * helper fills the three fields, clicks save and returns the first file found in the public
 * Ringtones folder, or null. The tests check WAV header sizes, MP3 frame selection past the ID3
 * tag, the new row appearing under Ringtones, and the rejection toasts.
 */
package com.elberio.ringtone;

import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTestBase {

    /** 10 s of 8 kHz mono 16-bit PCM: 16000 bytes a second. */
    private static byte[] wav() {
        // A 44-byte header plus 160000 data bytes, which is 10 s at 16000 bytes a second.
        ByteBuffer buffer = ByteBuffer.allocate(44 + 160000).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size of 36 + data counts "WAVE", the 8-byte fmt header, the 16-byte fmt body
        // and the 8-byte data header. The fmt fields are: PCM format 1, one channel, 8000 Hz,
        // 16000 bytes a second, 2-byte blocks, 16 bits.
        buffer.put("RIFF".getBytes()).putInt(36 + 160000).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(160000);
        return buffer.array();
    }

    /** An ID3v2 tag, then 100 MPEG-1 Layer III frames at 128 kbit/s, 44.1 kHz: 417 bytes, 1152 samples each. */
    private static byte[] mp3() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Byte 5 holds no footer flag, and the syncsafe size in bytes 6 to 9 is 20. SoundFile
        // therefore starts looking for frames at byte 10 + 20 = 30.
        out.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20}, 0, 10);
        out.write(new byte[20], 0, 20);
        for (int i = 0; i < 100; i++) {
            byte[] frame = new byte[417];
            // Header 0xfffb90: version 3 (MPEG 1), layer 1 (Layer III), bitrate index 9 (128
            // kbit/s), sample-rate index 0 (44100), no padding. The frame length is 1152 / 8 *
            // 128000 / 44100 = 18432000 / 44100, which truncates to 417.
            frame[0] = (byte) 0xff; frame[1] = (byte) 0xfb; frame[2] = (byte) 0x90;
            out.write(frame, 0, frame.length);
        }
        return out.toByteArray();
    }

    private EditorActivity editFirstRow(String fileName, byte[] content) throws Exception {
        addAudio(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Song", "Ann", "Days", MediaStore.Audio.Media.IS_MUSIC, fileName);
        // This overwrites the empty file addAudio created, so SoundFile.create reads real content.
        Files.write(new File(folder.getRoot(), fileName).toPath(), content);
        start();
        choose(0, "Edit");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The started intent is not launched by Robolectric, so the editor is built here from it.
        return Robolectric.buildActivity(EditorActivity.class, edit).setup().get();
    }

    private byte[] save(EditorActivity editor, String start, String end, String name) throws Exception {
        ((EditText) editor.findViewById(R.id.editStart)).setText(start);
        ((EditText) editor.findViewById(R.id.editEnd)).setText(end);
        ((EditText) editor.findViewById(R.id.editName)).setText(name);
        editor.findViewById(R.id.btnSave).performClick();
        // The folder is not emptied between saves, which works here because each test has at most
        // one successful save.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
        File[] files = dir.listFiles();
        return files == null || files.length == 0 ? null : Files.readAllBytes(files[0].toPath());
    }

    @Test
    public void wavCutBecomesARingtone() throws Exception {
        EditorActivity editor = editFirstRow("song.wav", wav());
        // from = 2 * 16000 = 32000 and to = 5.5 * 16000 = 88000, both already multiples of the
        // 2-byte block, giving 56000 data bytes.
        byte[] cut = save(editor, "2", "5.5", "Cut");

        ByteBuffer header = ByteBuffer.wrap(cut).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 56000, cut.length);
        assertEquals(36 + 56000, header.getInt(4));
        // Offset 28 is the byte rate, copied unchanged from the source fmt chunk. Offset 40 is the
        // data size.
        assertEquals(16000, header.getInt(28));
        assertEquals(56000, header.getInt(40));
        assertTrue(editor.isFinishing());
        assertEquals("Cut saved as a ringtone", ShadowToast.getTextOfLatestToast());
        // Category 1 is Ringtones, where the row inserted with IS_RINGTONE = 1 appears.
        showCategory(1);
        assertEquals(Collections.singletonList("Cut"), titles());
    }

    @Test
    public void mp3CutKeepsWholeFramesAndSkipsTheTag() throws Exception {
        EditorActivity editor = editFirstRow("song.mp3", mp3());
        // Each frame lasts 1152 / 44100 ≈ 0.026122 s, so frame i starts at i * 0.026122. Frames
        // with a start in [1, 2) are i = 39 to 76, which is 38 frames.
        byte[] cut = save(editor, "1", "2", "Cut");

        // Frames 39 to 76 begin within 1 s to 2 s (26.1 ms a frame)
        assertEquals(38 * 417, cut.length);
        // The output begins with a frame header, so none of the 30 tag bytes were copied.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90}, Arrays.copyOf(cut, 3));
        showCategory(1);
        assertEquals(Collections.singletonList("Cut"), titles());
    }

    @Test
    public void refusesEmptyNameAndBadRange() throws Exception {
        EditorActivity editor = editFirstRow("song.wav", wav());

        // A name of one space is trimmed to empty, so nothing is written.
        assertEquals(null, save(editor, "0", "10", " "));
        assertEquals("Give the new ringtone a name", ShadowToast.getTextOfLatestToast());
        // An equal start and end fails the end > start check.
        assertEquals(null, save(editor, "5", "5", "Cut"));
        assertEquals("The end must come after the start and within the file", ShadowToast.getTextOfLatestToast());
        // 10.5 s is past the 10 s file and gets the same range toast.
        assertEquals(null, save(editor, "0", "10.5", "Cut"));
        // Exactly three toasts, one per rejection. This shows that no save succeeded and no
        // success toast was shown.
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
