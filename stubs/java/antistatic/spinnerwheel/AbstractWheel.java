// Stand-in for the android-spinnerwheel library's base wheel (antistatic.spinnerwheel.AbstractWheel):
// holds the adapter, the current item and the changing listeners; subclasses draw and scroll.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.adapters.WheelViewAdapter;

public abstract class AbstractWheel extends View {
    protected WheelViewAdapter viewAdapter;
    protected int currentItem;
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the adapter's items, starting at the first. */
    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = 0;
        onAdapterChanged();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored. */
    public void setCurrentItem(int index, boolean animated) {
        if (index >= 0 && index < getItemsCount()) {
            scrollToItem(index, animated);
        }
    }

    protected int getItemsCount() {
        return (viewAdapter != null) ? viewAdapter.getItemsCount() : 0;
    }

    /** Makes index the current item and tells the changing listeners if it differs. */
    protected void changeCurrentItem(int index) {
        int old = currentItem;
        if (old != index) {
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    protected abstract void onAdapterChanged();

    protected abstract void scrollToItem(int index, boolean animated);
}
