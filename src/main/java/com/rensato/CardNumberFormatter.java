/*
 * Reformats a card-number EditText as the user types. beforeTextChanged saves the old text, the
 * edit's start, the removed count and the inserted count. afterTextChanged uses that snapshot to
 * rebuild the digits, regroup them with spaces and place the cursor. It detaches itself around its
 * own setText so the rewrite does not re-enter it, and formatCreditCardNumber resets the field's
 * length filter on each pass.
 */
package com.rensato;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Хэлпер для форматирования ввода номера кредитной карты, добавляет пробелы после каждых 4х цифр, для American Express 4-6-5.
 */
public class CardNumberFormatter implements TextWatcher {

    private final EditText mCardNumberField;
    /**
     * When true, numbers starting 34 or 37 get 4-6-5 grouping and a 17-character limit; otherwise
     * numbers are grouped in fours.
     */
    private final boolean mIsCC;

    /**
     * Snapshot of the last edit; afterTextChanged relies on beforeTextChanged having set it first.
     */
    private String mTextBefore;
    private int mPosition;
    private int mCount;
    private int mAfter;

    public CardNumberFormatter(EditText field, boolean isCC) {
        mCardNumberField = field;
        mIsCC = isCC;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        mTextBefore = s.toString();
        mPosition = start;
        mCount = count;
        mAfter = after;
    }

    @Override
    public void afterTextChanged(Editable s) {
        mCardNumberField.removeTextChangedListener(this);
        boolean shiftCursor = false;

        // A single-character deletion is replayed on the old text as one character removed at
        // mPosition; a wider deletion or replacement reformats the new text as is. A change
        // that empties the field, or a same-length replacement, is left unformatted.
        if (mTextBefore.length() > s.length() && s.length() > 0) { //before - 4321 8765 0987 6543 - after - 4321 8765 0987 543 // when delete
            if (mCount != 1 || mAfter != 0) {
                mTextBefore = s.toString();
                // For a range deletion or a replacement, the cursor goes after the inserted
                // characters.
                mPosition += mAfter;
            } else if ((mPosition > 0) && (mTextBefore.charAt(mPosition) == ' '
                    || (mPosition > 1 && mTextBefore.charAt(mPosition - 1) == ' '))) {
                // Deleting a space, or the digit just after one, also removes the neighbouring
                // character so that regrouping does not undo the deletion. For example, deleting
                // the space at 4 in "4321 8765" drops indices 3 and 4, giving "4328 765" with the
                // cursor at 3.
                mTextBefore = mTextBefore.substring(0, mPosition - 1) + mTextBefore.substring(mPosition + 1, mTextBefore.length());
                mCardNumberField.setText(formatCreditCardNumber(mTextBefore.toString()));
                mCardNumberField.setSelection(mPosition - 1);
                mCardNumberField.addTextChangedListener(this);
                return;
            } else {
                mTextBefore = mTextBefore.substring(0, mPosition) + mTextBefore.substring(mPosition + 1, mTextBefore.length());
            }

            mCardNumberField.setText(formatCreditCardNumber(mTextBefore.toString()));

            if (mPosition <= mCardNumberField.length()) {
                mCardNumberField.setSelection(mPosition);
            } else {
                mCardNumberField.setSelection(mCardNumberField.length());
            }
        } else if (mTextBefore.length() < s.length()) { // when enter

            // When a digit is typed just before a space, the regrouped space lands before the new
            // digit, so the cursor moves one extra. Typing 9 at 4 in "4321 8765" gives "4321 9876
            // 5" with the cursor at 6. The offset counts one inserted character.
            if (mTextBefore.length() > mPosition && mTextBefore.charAt(mPosition) == ' ') {
                shiftCursor = true;
            }

            mCardNumberField.setText(formatCreditCardNumber(s.toString()));

            int shiftPos = shiftCursor ? mPosition + 2 : mPosition + 1;
            if (shiftPos <= mCardNumberField.length()) {
                mCardNumberField.setSelection(shiftPos);
            } else {
                mCardNumberField.setSelection(mCardNumberField.length());
            }
        }

        mCardNumberField.addTextChangedListener(this);
    }

    private String formatCreditCardNumber(String s) {
        int maxLen = 19;
        String text = s.replaceAll("\\D", "");

        if (mIsCC && (text.startsWith("34") || text.startsWith("37"))) {
            // Adds a space after the first 4 digits, then after the first 6-digit run that
            // follows, so "378282246310005" becomes "3782 822463 10005", exactly 17 characters.
            text = text.replaceFirst("\\d{4}", "$0 ");
            text = text.replaceFirst("\\d{6}", "$0 ");
            maxLen = 17;
        } else {
            // Each full group gets a trailing space, so 16 digits give 20 characters, which are
            // cut to 19 below.
            text = text.replaceAll("\\d{4}", "$0 ");
        }

        mCardNumberField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});

        if (text.length() > maxLen) {
            return text.substring(0, maxLen);
        } else {
            return text;
        }
    }
}
