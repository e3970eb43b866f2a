/*
 * EditText whose soft keyboard always shows a Done action and which reports finishing to one
 * Listener. onCreateInputConnection rewrites the options the keyboard receives, and setListener
 * stores the listener and installs the editor-action handler. onKeyPreIme reuses the same
 * listener, so dismissing the keyboard with Back also counts as finishing. Editor actions reach
 * the listener only after setListener has been called.
 */
package com.rensato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that forces the action button to "Done" on Android
 */
public class CustomDoneButtonEditText extends EditText {
    private Listener mListener;

    public CustomDoneButtonEditText(Context context) {
        super(context);
    }

    public CustomDoneButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
        setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers Enter sent without an action, and the raw test catches an Enter
                // key-down; both count as Done.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_NULL ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (mListener != null)
                        mListener.onCustomDoneTextDone();
                }
                // Returning false leaves the event unconsumed, so default Done handling still
                // runs.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of Back notifies, so one press gives one call.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null)
                mListener.onCustomDoneTextDone();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection con = super.onCreateInputConnection(outAttrs);
        // Clears the low eight action bits before setting Done, so an XML action such as Next (5)
        // becomes Done (6).
        outAttrs.imeOptions &= ~(outAttrs.imeOptions & 0xFF);
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        // The flag tells the keyboard to show Enter instead of the action, so it is removed.
        if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions = outAttrs.imeOptions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return con;
    }

    public interface Listener {
        public void onCustomDoneTextDone();
    }
}
