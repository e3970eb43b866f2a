/*
 * Sits on top of the map and sees each touch before the map does. It counts the fingers down; with
 * two or more it turns off the map's own gestures and sends events to its own scale detector,
 * which zooms the camera in throttled steps. With one finger, events pass through to the map. A
 * double tap zooms in by one step. A Listener gets down, up and move callbacks. Until init runs,
 * both detectors are null and only finger counting and the callbacks happen.
 */
package com.rensato;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.rensato.map.CameraUpdateFactoryWrapper;
import com.rensato.map.GoogleMapWrapper;

public class SupportMapFragmentExTouchOverlay extends FrameLayout {
    public static final int MSG_REVERSE_GEOCODE = 1010;

    /**
     * Time of the last pinch zoom step; steps are at least 50 ms apart. lastSpan is -1 when no
     * baseline span has been recorded yet.
     */
    private long lastZoomTime = 0;
    private float lastSpan = -1;
    private GoogleMapWrapper googleMap;

    private Listener listener = null;
    private Handler handler = new Handler();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private int fingers = 0;

    public SupportMapFragmentExTouchOverlay(Context context) {
        super(context);
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Log base 1.55 of the span ratio: going from 200 to 310 px gives +1 zoom level, going from
     * 310 to 200 gives -1, and equal spans give 0.
     */
    private float getZoomValue(float currentSpan, float lastSpan) {
        double value = (Math.log(currentSpan / lastSpan) / Math.log(1.55d));
        return (float) value;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the tap detector regardless of finger count, so double taps are seen
        // even while the map handles dragging.
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        // Masking strips the pointer index that POINTER_DOWN and POINTER_UP carry.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // DOWN and UP set the count outright, so it starts from a known value at every new
                // gesture.
                fingers = 1;
                if (listener != null) {
                    listener.touchDown();
                }
                break;
            case MotionEvent.ACTION_UP:
                fingers = 0;
                if (listener != null) {
                    listener.touchUp();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                fingers++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                fingers--;
                break;
            case MotionEvent.ACTION_MOVE:                
                if (listener != null) {
                    listener.touchMove(ev.getPointerCount());
                }
                break;
        }

        // With exactly one finger neither branch runs: after a pinch, lifting one finger leaves
        // the map gestures off until the last finger lifts.
        if (fingers > 1) {
            disableScrolling();
        } else if (fingers < 1) {
            enableScrolling();
        }

        if (fingers > 1 && scaleGestureDetector != null) {
            // with more than one finger down the scale detector handles the event instead of the map
            return scaleGestureDetector.onTouchEvent(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    public void init(final GoogleMapWrapper map) {
    	scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector gesture) {
                // The first onScale after onScaleBegin only records the baseline span; later calls
                // zoom from the span at the previous step and then move the baseline.
                if (lastSpan == -1) {
                    lastSpan = gesture.getCurrentSpan();
                } else if (gesture.getEventTime() - lastZoomTime >= 50) {
                    lastZoomTime = gesture.getEventTime();
                    map.animateCamera(CameraUpdateFactoryWrapper.zoomBy(map, getZoomValue(gesture.getCurrentSpan(), lastSpan)), 50);
                    lastSpan = gesture.getCurrentSpan();
                }
                return false;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector gesture) {
                lastSpan = -1;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector gesture) {
                lastSpan = -1;
            }
        });

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Called for the down, moves and up of the second tap; acting only on its down
                // zooms once per double tap.
                if ((e.getAction() & MotionEvent.ACTION_MASK) != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // Stops the second tap from also dragging the map.
                disableScrolling();
                map.animateCamera(CameraUpdateFactoryWrapper.zoomIn(map), 400);
                return true;
            }
        });

        // initialize our map object
        googleMap = map;
    }

    private void enableScrolling() {
        // Scroll-gesture state stands for all map gestures here, since both methods switch them
        // all at once.
        if (googleMap != null && !googleMap.getUiSettings().isScrollGesturesEnabled()) {
            // re-enable the map gestures after a small delay
            handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        googleMap.getUiSettings().setAllGesturesEnabled(true);
                                    }
                                },
                    50);
        }
    }

    private void disableScrolling() {
        // cancel any pending re-enabling of the gestures
        handler.removeCallbacksAndMessages(null);

        if (googleMap != null && googleMap.getUiSettings().isScrollGesturesEnabled()) {
            googleMap.getUiSettings().setAllGesturesEnabled(false);
        }
    }

    public interface Listener {
        public void touchMove(int pointerCount);

        public void touchDown();

        public void touchUp();
    }
}
