/*
 * Sets up every app test. It starts the local server on a port it picks itself, points both of the
 * app's server properties at it, and opens the start screen. The start screen hands off to the
 * feed, and that feed is the activity subclasses drive. Robolectric runs everything on one main
 * looper, so results from background work only arrive when waitUntil idles that looper. Teardown
 * then clears the process-wide state that would otherwise carry over into the next test.
 */
package com.obletra.life_hackersha;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.AppServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the stand-in server on a free port with the app's settings pointed at it,
 * the app started as the launcher starts it, and a wait that runs the main looper while the app's
 * background requests finish.
 */
public abstract class AppRun {

    /**
     * Created fresh for each test. Tests may stop it early to simulate an unreachable server
     * before the teardown stops it again.
     */
    protected AppServer server;
    /**
     * The feed activity that StartActivity's forwarded intent built. Every subclass starts from
     * this screen.
     */
    protected MainActivity feed;

    @Before
    public void startServerAndApp() throws Exception {
        // Port 0 lets the server choose a free port, which getAddress reports. The JSON file is
        // the wall reply the app's first load receives.
        server = new AppServer(0, "stubs/standin/wall_posts.json");
        server.start();
        // Both properties must be set before any activity is built, because the app reads them
        // when it makes its first requests.
        System.setProperty("vkapp.server", server.getAddress());
        System.setProperty("vkapp.vk", server.getAddress());
        // setup() runs the full create, start and resume sequence. The start screen is expected to
        // launch the feed and finish itself.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Robolectric does not start the next activity by itself. The test takes the recorded
        // intent and builds MainActivity from it, so the feed receives exactly the extras the
        // start screen sent.
        Intent next = shadowOf(start).getNextStartedActivity();
        assertTrue(start.isFinishing());
        feed = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /**
     * Stops the server and drops what a new app process would not have: the image loader's singleton
     * and FileProvider's cached roots (both point into the last test's data folder).
     */
    @After
    public void stopServerAndApp() throws Exception {
        server.stop();
        ImageLoader.getInstance().destroy();
        // sCache is a private static field, so it is reached by reflection. If the library renames
        // it, every test fails here in teardown.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The feed's list once it has loaded: 2 posts the server holds, 10 of the wall's 13 (pinned, two attachments and a link are dropped). */
    protected ListView loadedFeed() throws Exception {
        final ListView list = (ListView) feed.findViewById(R.id.list_view);
        // Waits for 12 rows, the full expected feed. Tests that count rows or look up post ids run
        // only after the load has settled.
        waitUntil(() -> list.getAdapter().getCount() == 12);
        return list;
    }

    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline bounds every wait. The condition is checked before each idle, so
        // a condition that already holds returns without running the looper at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Checked before idling, so a timeout fails with "timed out" instead of looping
            // forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the main-thread tasks that background requests have posted. Without this,
            // adapters and toasts would never update under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives the server and worker threads time to make progress between
            // idles.
            Thread.sleep(10);
        }
    }
}
