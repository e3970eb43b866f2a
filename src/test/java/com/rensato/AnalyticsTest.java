package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.BuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestBase {

    @After
    public void stopEngine() {
        AnalyticsService.destroy();
    }

    @Test
    public void batchesReachTheEventsEndpointAndWaitOnDiskWhileItIsDown() throws Exception {
        BuildConfig.testMode = false; // test builds track nothing
        storedUser("rider@example.com", "secret1");
        server.analyticsDown(true);
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        File pending = new File(app.getCacheDir(), "pendingevents");
        await(() -> pending.list() != null && pending.list().length == 1);
        assertTrue(server.analyticsEvents().isEmpty());

        server.analyticsDown(false);
        home(splash, map);
        await(() -> pending.list().length == 0);
        List<String> sent = server.analyticsEvents().stream()
                .map(e -> e.get("event_type").getAsString() + " " + e.get("component").getAsString())
                .collect(Collectors.toList());
        assertTrue(sent.toString(), sent.contains("first_launch Account"));
        assertTrue(sent.toString(), sent.contains("screen_state PickupLocationActivity"));
    }
}
