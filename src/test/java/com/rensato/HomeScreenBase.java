package com.rensato;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.activity.PickupLocationActivity;
import com.rensato.passenger.R;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The home map reached as a stored user does, and what the user does on it. */
abstract class HomeScreenBase extends AppTestBase {
    static final String UNION_SQUARE = "333 Post St, San Francisco, CA 94108";

    @Before
    public void storeUser() {
        passengerId = storedUser("rider@example.com", "secret1");
    }

    /** Launch with the stored user; waits until the GPS fix has become the pickup address. */
    protected PickupLocationActivity home() throws Exception {
        launch();
        PickupLocationActivity home = next(PickupLocationActivity.class);
        await(() -> text(home, R.id.pickup_location_address).equals(UNION_SQUARE));
        return home;
    }

    static SupportMapFragmentEx mapFragment(PickupLocationActivity a) {
        return (SupportMapFragmentEx) a.getSupportFragmentManager().findFragmentById(R.id.mapview);
    }

    /** Lets delayed work (typing pauses, map settle delays) come due. */
    protected void later(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** A one-finger drag across the map by dy pixels, then the finger lifts. */
    protected void drag(PickupLocationActivity a, float dy) {
        View touch = mapFragment(a).getTouchOverlay();
        float x = touch.getWidth() / 2f, y = touch.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 4, 0));
        }
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        later(1000);
    }

    /** A tap on the list row whose first line reads line1; false if there is none. */
    protected boolean tapRow(Activity a, int listId, String line1) {
        ListView list = a.findViewById(listId);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView first = row.findViewById(R.id.item_line1);
            if (first != null && line1.equals(first.getText().toString())) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return true;
            }
        }
        return false;
    }
}
