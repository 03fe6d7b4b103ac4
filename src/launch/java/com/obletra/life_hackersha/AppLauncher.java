/*
 * Drives the app's first two screens in a simulated device and captures what the feed draws. The
 * start screen is created, and the intent it fires is replayed to build the feed. The main looper
 * is then pumped until the list's size holds steady, and only after that is the window's view tree
 * drawn into a bitmap and written out as a PNG.
 */
package com.obletra.life_hackersha;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a start, with Robolectric as Android: it starts StartActivity, follows the
 * activity that one starts, runs the main looper while the feed's requests go to the server the
 * settings name (vkapp.server, vkapp.vk), and saves the screen as target/feed.png.
 * Run by ./start, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        // setup() runs create, start and resume; visible() attaches the window so the decor view
        // gets a real size for the drawing below.
        MainActivity feed = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ListView list = (ListView) feed.findViewById(R.id.list_view);
        // The wait is capped at 30 s. The loop exits sooner once 150 passes in a row see the same
        // non-zero count, which is about 3 s of 20 ms sleeps.
        long end = System.currentTimeMillis() + 30000;
        // -1 never equals a real count, so the first pass always records one.
        int shown = -1;
        // The feed has loaded once its list has posts and stops changing; images keep arriving a little longer.
        for (int quiet = 0; quiet < 150 && System.currentTimeMillis() < end; quiet++) {
            // Robolectric runs work posted to the main thread only when its looper is idled, so
            // each pass drains it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
            if (count == 0 || count != shown) {
                quiet = 0;
                shown = count;
            }
        }
        View screen = feed.getWindow().getDecorView();
        // With 411x820 dp at xhdpi (2x density), this comes to 822x1640 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; target must already exist, because
        // FileOutputStream does not create folders.
        File png = new File("target/feed.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The feed shows " + shown + " posts; its screen: " + png);
    }
}
