/*
 * List row that shows a section header from nullable text, hiding the text view when the text is
 * null. It is built with id -1 and disabled, so the adapter reports it as not clickable.
 */
package com.rensato;

import android.view.View;
import android.widget.TextView;

import com.rensato.passenger.R;

public class ListViewHeader extends ListViewItemBase {
    public String mText;

    @Override
    public int getLayoutId() {
        return R.layout.list_view_header;
    }

    @Override
    public void onPrepareView(View v) {
        TextView textView = (TextView) v.findViewById(R.id.list_view_header_text);
        if (mText != null) {
            textView.setText(mText);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    ListViewHeader(String text) {
        super(-1, false, null);
        mText = text;
    }
}
