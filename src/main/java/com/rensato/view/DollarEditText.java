/*
 * EditText that keeps its content as a currency symbol followed by digits. Every constructor adds
 * a TextWatcher that rewrites any other text and resets the field when a zero follows the symbol.
 * The watcher removes itself around each rewrite so its own setText calls do not re-enter it. A
 * separate listener receives the current text when Back is released before the keyboard handles
 * it.
 */
package com.rensato.view;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class DollarEditText extends EditText {

    private EditTextImeBackListener mOnImeBack;
    /**
     * Written before the digits on each rewrite, so changing it affects only later rewrites.
     */
    private String currencySymbol = "$";

    public DollarEditText(Context context) {
        super(context);
        init();
    }

    public DollarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DollarEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setCurrencySymbol(String currencySymbol) {
        this.currencySymbol = currencySymbol;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (mOnImeBack != null) mOnImeBack.onImeBack(this, this.getText().toString());
        }
        // The event then takes the default pre-IME path.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
        mOnImeBack = listener;
    }

    private void init() {
        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Accepts only a literal "$" followed by one or more digits; any other text, such
                // as "$1a2" or "12", is reduced to its digits and rewritten with the symbol,
                // giving "$12".
                if (!editable.toString().matches("^\\$\\d+$")) {
                    String userInput= "";
                    userInput+=editable.toString().replaceAll("[^\\d]", "");
                    StringBuilder cashbuilder=new StringBuilder(userInput);

                    // Removing the watcher first stops the setText calls below from running this
                    // method again.
                    DollarEditText.this.removeTextChangedListener(this);
                    DollarEditText.this.setText(cashbuilder.toString());
                    DollarEditText.this.setTextKeepState(currencySymbol+ cashbuilder.toString());

                    // Puts the cursor after the last digit: for "$12" the position is 2 + 1 = 3.
                    Selection.setSelection(DollarEditText.this.getText(), cashbuilder.toString().length() + 1);
                    DollarEditText.this.addTextChangedListener(this);

                }
                // A zero right after the symbol, as in "$05", resets the field to just the symbol
                // with the cursor at its end.
                if (editable.length()>1&&editable.charAt(1)=='0') {
                    DollarEditText.this.removeTextChangedListener(this);
                    DollarEditText.this.setText(currencySymbol);
                    DollarEditText.this.setTextKeepState(currencySymbol);
                    Selection.setSelection(DollarEditText.this.getText(), getText().length());
                    DollarEditText.this.addTextChangedListener(this);
                }
            }
        });
    }

    public interface EditTextImeBackListener {
        void onImeBack(DollarEditText editText, String text);
    }
}
