/*
 * CustomEditText variant whose keyboard shows a Search action and which reports search requests to
 * its own Listener. The Listener type and field here are separate from CustomEditText's, so this
 * setListener overloads the parent's method rather than replacing it. A search fires from the
 * editor-action handler that setListener installs and from an Enter release seen in onKeyPreIme.
 */
package com.rensato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * EditText that changes the Done button to "Search" on Android
 */
public class CustomSearchButtonEditText extends CustomEditText {
    public interface Listener {
        public void onCustomSearchTextSearch();
    }

    private Listener mListener;

    public CustomSearchButtonEditText(Context context) {
        super(context);
    }

    public CustomSearchButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        mListener = listener;
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL and the raw Enter key-down test make a hardware Enter count like the
                // Search action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                        actionId == EditorInfo.IME_NULL ||
                        event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    if (mListener != null)
                        mListener.onCustomSearchTextSearch();
                }
                // Returning false keeps the event unconsumed, so default editor handling
                // continues.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // 66 is the keycode of enter
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null)
                mListener.onCustomSearchTextSearch();
        }
        // Goes straight to key dispatch, so CustomEditText's Back handling in onKeyPreIme does not
        // run for this view.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection con = super.onCreateInputConnection(outAttrs);
        // Replaces whatever action CustomEditText left with Search; for example, Done (6) becomes
        // Search (3).
        outAttrs.imeOptions &= ~(outAttrs.imeOptions & 0xFF);
        outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEARCH;
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions = outAttrs.imeOptions & ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return con;
    }
}
