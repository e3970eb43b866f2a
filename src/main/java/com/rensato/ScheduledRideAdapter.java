/*
 * Lists scheduled rides in a ListView, one row per Ride showing the pickup date and time,
 * formatted in the ride's own time zone, and the pickup and drop-off places. Rows are inflated
 * once and then reused. Each bind rewrites every text field, so recycled rows keep no stale
 * values. The list is held by reference and never modified here.
 */
package com.rensato;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensato.models.Ride;
import com.rensato.passenger.R;

import java.util.List;

public class ScheduledRideAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<Ride> mList;

    public ScheduledRideAdapter(Context context, List<Ride> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public int getCount() {
        return (mList == null) ? 0 : mList.size();
    }

    @Override
    public Ride getItem(int position) {
        return (mList == null) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // For a null list or an out-of-range position the recycled view is returned unchanged.
        if (mList != null && position >= 0 && position < mList.size()) {
            final Ride item = mList.get(position);

            if (view == null) {
                LayoutInflater li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.scheduled_ride_item, null);
            }

            TextView tvData = (TextView) view.findViewById(R.id.item_data);
            tvData.setText(Ride.getFormattedDateAndTime(item.getPickUpTimeMilliseconds(), item.getTimeZone()));

            TextView tvFrom = (TextView) view.findViewById(R.id.item_from);
            setAddress(tvFrom, item.pick_up_location, true);

            TextView tvTo = (TextView) view.findViewById(R.id.item_to);
            setAddress(tvTo, item.drop_off_location, false);

            UI.applyCustomFont(view);
        }
        return view;
    }

    /**
     * The name, or the address when there is no name, is put into the "from" or "to" string
     * resource with String.format, so those resources need one string placeholder.
     */
    private void setAddress(TextView tv, Ride.Location location, boolean isFrom) {
        // A null location or empty name leaves the TextView empty.
        tv.setText("");
        if (location == null)  return;

        String str = location.getNameOrAddress();
        if (!TextUtils.isEmpty(str)) {
            if (isFrom) {
                str = String.format(mContext.getString(R.string.scheduled_rides_screen_from), str);
            } else {
                str = String.format(mContext.getString(R.string.scheduled_rides_screen_to), str);
            }
            tv.setText(str);
        }
    }

}
