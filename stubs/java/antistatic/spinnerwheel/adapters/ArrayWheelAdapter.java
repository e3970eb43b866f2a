// Stand-in for the android-spinnerwheel library's array adapter
// (antistatic.spinnerwheel.adapters.ArrayWheelAdapter): one TextView per array element, showing
// its toString().
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private final Context context;
    private final T[] items;
    private int itemResource;
    private OnTextViewConfigureListener textViewConfigureListener;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /** The item layout; its root must be a TextView. */
    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextViewConfigureListener(OnTextViewConfigureListener listener) {
        this.textViewConfigureListener = listener;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }

    @Override
    public View getItem(int index) {
        // Inflates a fresh view on each call; the library's getItem also takes a view to reuse,
        // and this stub's does not.
        TextView view = (TextView) LayoutInflater.from(context).inflate(itemResource, null);
        view.setText(items[index].toString());
        if (textViewConfigureListener != null) {
            textViewConfigureListener.onConfigure(view);
        }
        return view;
    }
}
