package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.impl.App;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    @Test
    public void firstTimeUserEndsOnTheLoginSignupLanding() throws Exception {
        SplashActivity splash = launch();
        await(() -> server.lastRequest("GET", "application_context") != null);
        assertNotNull(splash.findViewById(R.id.experience_splash));
    }

    @Test
    public void storedUserLogsInAndEndsOnTheMap() throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        assertEquals("rider@example.com", server.lastRequest("POST", "login").body.get("email").getAsString());
        assertNotNull(map);
    }
}
