package com.rensato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * EditText that changes the Done button to "Next" on Android
 */
public class CustomNextButtonEditText extends EditText {
    /**
     * Reports only a Back key release. There is no editor-action listener, so pressing Next does
     * not call the listener.
     */
    private Listener mListener;

    public CustomNextButtonEditText(Context context) {
        super(context);
    }

    public CustomNextButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The press of Back is ignored; only the release notifies the listener.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null)
                mListener.onCustomEditTextDone();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection con = super.onCreateInputConnection(outAttrs);
        int currentSetting = outAttrs.imeOptions;
        int action = currentSetting & 0xFF;  // we don't want to change the action, which occupies the lower order bits
        if (action != EditorInfo.IME_ACTION_NONE) {  // replace "newline" action with Next
            outAttrs.imeOptions ^= action;  // un-set it so we don't have to reset it
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        // This flag would make the keyboard show newline instead of Next.
        if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return con;
    }

    public interface Listener {
        public void onCustomEditTextDone();
    }
}
