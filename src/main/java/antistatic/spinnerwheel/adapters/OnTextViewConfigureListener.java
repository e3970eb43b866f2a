/*
 * Callback interface that receives a TextView so the caller can configure it.
 */
package antistatic.spinnerwheel.adapters;

import android.widget.TextView;

public interface OnTextViewConfigureListener {
    void onConfigure(TextView textView);
}
