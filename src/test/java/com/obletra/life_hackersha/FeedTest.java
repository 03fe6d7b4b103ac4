package com.obletra.life_hackersha;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startShowsServerAndWallPosts() throws Exception {
        final MainActivity feed = AppRun.startApp();
        final ListView list = (ListView) feed.findViewById(R.id.list_view);
        AppRun.waitUntil(() -> list.getAdapter().getCount() == 11);
    }
}
