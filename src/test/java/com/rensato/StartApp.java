package com.rensato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.rensato.activity.SplashActivity;
import com.rensato.impl.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does (the real App, then the launcher intent) against the server
 * stand-in, follows the screens it opens, prints their names and saves each to target/screens/.
 * Run with {@code mvn -B test -Dtest=StartApp} (first-time user) or add {@code -Dstart.user=stored}
 * (stored credentials). Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class, qualifiers = "w411dp-h800dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    private final File dir = new File("target/screens");
    private int shown, ticks;

    @Test
    public void start() throws Exception {
        if ("stored".equals(System.getProperty("start.user"))) {
            String id = storedUser("rider@example.com", "password1");
            server.addCard(id, "4242", "visa");
        }
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        SplashActivity splash = launch();
        await(() -> server.lastRequest("GET", "application_context") != null);
        show(splash);
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i == null) {
                run(100);
            } else if (i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
                show(Robolectric.buildActivity(type, i).setup().get());
                quietSince = System.currentTimeMillis();
            }
        }
    }

    /** Lets time pass on the device's clock as it does on the wall's; the GPS gives a fix every second. */
    private void run(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (++ticks % 20 == 0) {
                fix(LAT, LNG);
            }
        }
    }

    private void show(Activity activity) throws Exception {
        run(1500); // the screen's first fixes and server answers come in
        String name = activity.getClass().getSimpleName();
        File png = new File(dir, String.format("%02d-%s.png", ++shown, name));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SCREEN " + name + " -> " + png);
    }
}
