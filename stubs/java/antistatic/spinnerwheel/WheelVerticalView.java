// Stand-in for the android-spinnerwheel library's vertical wheel (antistatic.spinnerwheel.WheelVerticalView):
// shows the current item centred between its neighbours; dragging or flinging scrolls, and the
// wheel snaps to the nearest item when it stops.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

public class WheelVerticalView extends AbstractWheel {
    /**
     * Three rows are always measured and drawn, the current item between two neighbours; the
     * library's wheel lets the number of visible items be set, which this stub does not.
     */
    private static final int VISIBLE_ITEMS = 3;
    private static final int NEIGHBOUR_ALPHA = 110;

    private final SparseArray<View> itemViews = new SparseArray<>();
    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private int itemHeight;
    /** Pixels the centre has moved past the current item, towards later items when positive. */
    private int offset;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setPosition(getPosition() + Math.round(distanceY));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                scroller.fling(0, getPosition(), 0, -Math.round(velocityY), 0, 0, 0, (getItemsCount() - 1) * itemHeight);
                invalidate();
                return true;
            }
        });
    }

    @Override
    protected void onAdapterChanged() {
        itemViews.clear();
        offset = 0;
        scroller.forceFinished(true);
        requestLayout();
        invalidate();
    }

    @Override
    protected void scrollToItem(int index, boolean animated) {
        scroller.forceFinished(true);
        if (animated && itemHeight > 0) {
            scroller.startScroll(0, getPosition(), 0, index * itemHeight - getPosition());
        } else {
            offset = 0;
            changeCurrentItem(index);
        }
        invalidate();
    }

    private View itemView(int index) {
        View view = itemViews.get(index);
        if (view == null) {
            view = viewAdapter.getItem(index);
            itemViews.put(index, view);
        }
        return view;
    }

    private int getPosition() {
        return currentItem * itemHeight + offset;
    }

    /** Moves the centre to a pixel position, the nearest item becoming the current one. */
    private void setPosition(int position) {
        // Clamped to the first and last items, so scrolling stops at the ends: this stub has no
        // cyclic mode, while the library's wheel can be made cyclic and wrap round.
        position = Math.max(0, Math.min(position, (getItemsCount() - 1) * itemHeight));
        int item = (position + itemHeight / 2) / itemHeight;
        offset = position - item * itemHeight;
        changeCurrentItem(item);
        invalidate();
    }

    private void snap() {
        if (offset != 0) {
            scroller.startScroll(0, getPosition(), 0, -offset);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            setPosition(scroller.getCurrY());
            if (scroller.isFinished()) {
                snap();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0 || itemHeight == 0) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            // keep a scrolling parent from taking the drag
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            snap();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        itemHeight = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getItemsCount(); i++) {
            View view = itemView(i);
            view.measure(unspecified, unspecified);
            width = Math.max(width, view.getMeasuredWidth());
            itemHeight = Math.max(itemHeight, view.getMeasuredHeight());
        }
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemsCount();
        if (count == 0 || itemHeight == 0) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int currentTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2 - offset;
        int reach = getHeight() / itemHeight / 2 + 1;
        for (int i = Math.max(0, currentItem - reach); i <= Math.min(count - 1, currentItem + reach); i++) {
            View view = itemView(i);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            view.layout(0, 0, width, itemHeight);
            int saved = canvas.save();
            canvas.translate(getPaddingLeft(), currentTop + (i - currentItem) * itemHeight);
            if (i != currentItem) {
                canvas.saveLayerAlpha(0, 0, width, itemHeight, NEIGHBOUR_ALPHA);
            }
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }
}
