/*
 * BaseAdapter over ListViewItemBase rows. Each row names its layout and fills a view in
 * onPrepareView, and getView reuses convertView only when its tag is a row with the same layout
 * id. The list can be null, set in the constructor, or replaced through setData; a null list
 * counts as empty.
 */
package com.rensato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class ListViewItemAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private List<ListViewItemBase> mList;

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public ListViewItemBase getItem(int position) {
        return mList == null ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Clickability comes from each row's mEnabled. Because areAllItemsEnabled returns false,
     * ListView checks this per position.
     */
    @Override
    public boolean isEnabled(int position) {
        return getItem(position).mEnabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (mList == null) {
            return convertView;
        }

        ListViewItemBase item = mList.get(position);

        // The tag holds the row last prepared into this view. A missing tag or a different layout
        // id forces a fresh inflate, so a header view is never handed to an item row.
        if (convertView == null || !(convertView.getTag() instanceof ListViewItemBase)
                || ((ListViewItemBase) convertView.getTag()).getLayoutId() != item.getLayoutId()) {
            LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(item.getLayoutId(), null);
        }

        // The shared font is applied before onPrepareView, so row-specific typefaces such as
        // ListViewItem's bold or light fonts override it.
        UI.applyCustomFont(convertView);

        item.onPrepareView(convertView);

        // The reuse check above reads this tag on the next call.
        convertView.setTag(item);

        return convertView;
    }

    @Override
    public void onClick(View v) {
    }

    public ListViewItemAdapter(Context context) {
        mContext = context;
        mList = null;
    }

    public void setData(List<ListViewItemBase> list) {
        mList = list;
    }

    public ListViewItemAdapter(Context context, List<ListViewItemBase> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }
}
