package com.obletra.life_hackersha;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the stand-in server on a free port with the app's settings pointed at it, and a
 * wait that runs the main looper while the app's background requests finish.
 */
public final class AppRun {

    private AppRun() {
    }

    public static AppServer startServer() throws Exception {
        AppServer server = new AppServer(0, "stubs/standin/wall_posts.json");
        server.start();
        System.setProperty("vkapp.server", server.getAddress());
        System.setProperty("vkapp.vk", server.getAddress());
        return server;
    }

    /**
     * Stops the server and drops what a new app process would not have: the image loader's singleton
     * and FileProvider's cached roots (both point into the last test's data folder).
     */
    public static void stop(AppServer server) throws Exception {
        server.stop();
        ImageLoader.getInstance().destroy();
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Starts the app as the launcher does and returns the feed it opens. */
    public static MainActivity startApp() {
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
