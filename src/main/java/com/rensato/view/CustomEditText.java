/*
 * EditText built on ClearableEditText that reports three events: Back released before the keyboard
 * (Listener), each text change (TextChangedListener), and empty text set in code
 * (TextEmptyListener). Both constructors attach a TextWatcher that marks every change as input,
 * and the overridden setText clears that mark afterwards. As a result, wasChangedByInput is true
 * only after edits made since the last setText. setText(text, true) suppresses exactly one
 * TextChangedListener notification.
 */
package com.rensato.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

/**
 * EditText that doesn't change the Done button to newline on Android
 */
public class CustomEditText extends ClearableEditText {
    public interface Listener {
        public void onCustomEditTextDone();
    }

    public interface TextChangedListener {
        public void afterTextChanged();
    }

    public interface TextEmptyListener {
        public void textEmpty();
    }

    private Listener mListener;
    private TextChangedListener mTextChangedListener;
    private TextEmptyListener mTextEmptyListener;
    /**
     * Set by every text change and reset at the end of each setText; read through
     * wasChangedByInput.
     */
    private boolean mWasChangedByInput = false;
    /**
     * One-shot flag consumed by the next afterTextChanged, whether or not a listener is set.
     */
    private boolean mSkipCurrentTextChangedNotification = false;

    public CustomEditText(Context context) {
        super(context);
        attachTextChangeListener();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        attachTextChangeListener();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTextChangedListener(TextChangedListener textChangedListener) {
        mTextChangedListener = textChangedListener;
    }

    public void setTextEmptyListener(TextEmptyListener textEmptyListener) {
        mTextEmptyListener = textEmptyListener;
    }

    public boolean wasChangedByInput() {
        return mWasChangedByInput;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // Runs after super.setText, whose change callbacks have already set the flag to true, so
        // text set in code ends up marked as not typed.
        mWasChangedByInput = false;
        // Fires for null or empty text set in code, such as clearing the field; deleting
        // characters by typing does not pass through here.
        if (TextUtils.isEmpty(text) && mTextEmptyListener != null) {
            mTextEmptyListener.textEmpty();
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mListener != null)
                mListener.onCustomEditTextDone();
        }
        // The event then continues to this view's ordinary key dispatch.
        return super.dispatchKeyEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection con = super.onCreateInputConnection(outAttrs);
        int currentSetting = outAttrs.imeOptions;
        int action = currentSetting & 0xFF;  // we don't want to change the action, which occupies the lower order bits
        // When the action is already Done, the XOR clears it and the OR sets it back, so the bits
        // stay Done; any other action passes through unchanged.
        if (action == EditorInfo.IME_ACTION_DONE) {  // replace "newline" action with Done
            outAttrs.imeOptions ^= action;  // un-set it so we don't have to reset it
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // TextView sets this flag for multi-line fields; clearing it makes the keyboard show the
        // action key rather than Enter.
        if((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        return con;
    }

    private void attachTextChangeListener() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mWasChangedByInput = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The skip flag is reset below whether or not the notification ran, so it never
                // outlives one change.
                if (mTextChangedListener != null && !mSkipCurrentTextChangedNotification) {
                    mTextChangedListener.afterTextChanged();
                }
                mSkipCurrentTextChangedNotification = false;
            }
        });
    }

    public void setText(CharSequence text, boolean skipNextTextChangeNotification) {
        // The flag must be set before setText so the change it triggers sees it; for example,
        // setText("abc", true) runs no TextChangedListener callback for that change, and
        // wasChangedByInput ends false.
        mSkipCurrentTextChangedNotification = skipNextTextChangeNotification;
        setText(text);
    }
}
