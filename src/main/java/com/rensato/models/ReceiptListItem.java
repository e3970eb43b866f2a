/*
 * One row of a receipt list: a label, a category, a total with its amount before discount, and
 * flags for bold text and for showing the amount as a subtraction.
 */
package com.rensato.models;

public class ReceiptListItem {

    public String mName;
    public String mCategory;
    public int mAmountBeforeDiscount;
    public int mTotal;
    public boolean mIsBold;
    public boolean mIsMinus;

    public ReceiptListItem(String name, String category, int amountBeforeDiscount, int total, boolean isBold, boolean isMinus) {
        mName = name;
        mCategory = category;
        mAmountBeforeDiscount = amountBeforeDiscount;
        mTotal = total;
        mIsBold = isBold;
        mIsMinus = isMinus;
    }

}
