// Stand-in for the android-spinnerwheel library's adapter type (antistatic.spinnerwheel.adapters.WheelViewAdapter).
package antistatic.spinnerwheel.adapters;

import android.view.View;

public interface WheelViewAdapter {
    int getItemsCount();

    /** A new view showing the item at index. */
    View getItem(int index);
}
