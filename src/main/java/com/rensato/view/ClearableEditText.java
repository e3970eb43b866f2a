/*
 * Keeps a clear icon in the right compound-drawable slot exactly while the field holds text, and
 * empties the field when a touch ends over that icon. Both constructors call init, which loads and
 * sizes the icon, then installs a touch listener and a text watcher. updateClearButton and
 * removeClearButton change only the right slot and keep the left, top and bottom drawables that
 * are already set.
 */
package com.rensato.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * EditText that shows a clear "x" at its right edge while it has text; a tap on the "x" empties it.
 * Screens that set their own OnTouchListener do the hit test themselves with imgX.
 */
public class ClearableEditText extends EditText {

    /**
     * Public so screens that replace the touch listener can do the same hit test with its width.
     */
    public Drawable imgX;

    public ClearableEditText(Context context) {
        super(context);
        init();
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        imgX = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
        // setCompoundDrawables draws nothing without bounds, so the icon is sized to its intrinsic
        // size once here.
        imgX.setBounds(0, 0, imgX.getIntrinsicWidth(), imgX.getIntrinsicHeight());
        // Runs before any listener exists, so text that is already present shows the icon from the
        // start.
        updateClearButton();

        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Example: width 600, right padding 20 and icon width 48 make any release with x
                // above 532 clear the field, but only while the icon is showing.
                if (getCompoundDrawables()[2] != null && event.getAction() == MotionEvent.ACTION_UP
                        && event.getX() > getWidth() - getPaddingRight() - imgX.getIntrinsicWidth()) {
                    setText("");
                    removeClearButton();
                }
                // Returning false lets the EditText still handle the touch itself, for focus and
                // cursor placement.
                return false;
            }
        });

        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Called on every edit, so the icon appears with the first character and
                // disappears when the text becomes empty.
                updateClearButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateClearButton() {
        if (getText().length() == 0) {
            removeClearButton();
        } else {
            Drawable[] d = getCompoundDrawables();
            setCompoundDrawables(d[0], d[1], imgX, d[3]);
        }
    }

    public void removeClearButton() {
        Drawable[] d = getCompoundDrawables();
        setCompoundDrawables(d[0], d[1], null, d[3]);
    }
}
