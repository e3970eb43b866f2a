// Stands in for the Google Play services map renderer under Robolectric: the map fragment shows a
// blank view and getMapAsync hands out a FakeMap's GoogleMap on the main looper.
package stubmaps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(SupportMapFragment.class)
public class ShadowSupportMapFragment {

    @RealObject
    private SupportMapFragment fragment;

    private FakeMap map;

    FakeMap map() {
        if (map == null) {
            map = new FakeMap(fragment);
        }
        return map;
    }

    @Implementation
    protected View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setOnTouchListener(map());
        return view;
    }

    @Implementation
    protected void getMapAsync(final OnMapReadyCallback callback) {
        FakeMap.installFactories();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map().getGoogleMap());
            }
        });
    }
}
