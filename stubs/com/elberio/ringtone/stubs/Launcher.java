package com.elberio.ringtone.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elberio.ringtone.MainActivity;
import com.elberio.ringtone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher, the start command: mvn test -Dtest=Launcher -Daudio=DIR
 * -Dcontacts=NAME,NAME [-Dscreenshot=FILE]. It fills the media store from DIR (see Phone.scan),
 * adds the contacts, starts MainActivity, prints the rows shown and saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** Waits for the AsyncTasks started so far, then runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            latch.await(10, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void start() throws Exception {
        Phone.install();
        Phone.scan(new File(System.getProperty("audio", ".")), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        for (String name : System.getProperty("contacts", "").split(","))
            if (!name.trim().isEmpty())
                Phone.addContact(name.trim());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(((TextView) row.findViewById(R.id.txtTitle)).getText() + "  ("
                    + ((TextView) row.findViewById(R.id.txtInfo)).getText() + ")");
        }
        System.out.println(list.getChildCount() + " rows shown");

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getAbsolutePath());
    }
}
