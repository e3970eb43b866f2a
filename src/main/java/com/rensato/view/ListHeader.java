/*
 * List section header that inflates its layout into itself and fills the label from XML
 * attributes. listHeaderText gives the label, and listHeaderTextMargin gives the label's left
 * padding, falling back to the list_header_padding_left dimension.
 */
package com.rensato.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.UI;
import com.rensato.passenger.R;

public class ListHeader extends RelativeLayout {
    public ListHeader(Context context) {
        this(context, null);
    }

    public ListHeader(Context context, AttributeSet attrs) {
        super(context, attrs);

        int defaultLeftMarginDimension = getResources().getDimensionPixelOffset(R.dimen.list_header_padding_left);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListHeader, 0, 0);
        String headerText = a.getString(R.styleable.ListHeader_listHeaderText);
        int textLeftMargin = a.getDimensionPixelSize(R.styleable.ListHeader_listHeaderTextMargin, defaultLeftMarginDimension);
        // All values are read before recycle, since the TypedArray must not be used afterwards.
        a.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_header, this, true);
        TextView headerNameView = (TextView) findViewById(R.id.header_name);
        headerNameView.setText(headerText);
        // The margin value is applied as left padding, keeping the other three paddings from the
        // layout.
        headerNameView.setPadding(textLeftMargin, headerNameView.getPaddingTop(), headerNameView.getPaddingRight(), headerNameView.getPaddingBottom());
        UI.applyCustomFont(headerNameView);
    }
}
