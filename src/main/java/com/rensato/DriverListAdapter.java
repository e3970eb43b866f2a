/*
 * List adapter over NearestDriverResult items that renders each driver as two text lines: name and
 * fleet name. A null list behaves as empty, with zero count and null items. Item ids are simply
 * positions.
 */
package com.rensato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensato.models.NearestDriverResult;
import com.rensato.passenger.R;

import java.util.List;

public class DriverListAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	public DriverListAdapter(Context context, List<NearestDriverResult> list) {
		mContext = context;
		mList = list;
	}
	
	private List<NearestDriverResult> mList;
	
	
	@Override
	public int getCount() {
		if (mList == null)
			return 0;
		return mList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public NearestDriverResult getItem(int position) {
		if (mList == null)
			return null;
		return mList.get(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// For a null list or an out-of-range position, convertView is returned untouched, and it
		// may be null.
		if (mList != null) {
			if (position >= 0 && position < mList.size()) {
				NearestDriverResult item = mList.get(position);
				// Reuses a recycled row when one is given; otherwise inflates driver_list_item
				// with no parent.
				if (convertView == null) {
		        	LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        	convertView = inflater.inflate(R.layout.driver_list_item, null);
				}
	        	
	        	TextView line1 = (TextView) convertView.findViewById(R.id.item_line1);
	        	line1.setText(item.name);

	        	TextView line2 = (TextView) convertView.findViewById(R.id.item_line2);
	        	line2.setText(item.vehicle_fleet_name);

	        	UI.applyCustomFont(convertView);
	        	
	        	// The row carries its NearestDriverResult as its tag, readable by whoever handles
	        	// clicks on the row.
	        	convertView.setTag(item);
			}
		}
    	return convertView;
	}

	@Override
	public void onClick(View v) {
	}

}
