/*
 * Feeds a list of POIListItem rows to a ListView, inflating or reusing one row layout, adding
 * section headers and wiring a save star that adds or removes the place in SavedPlaces. setData or
 * the list constructor precomputes the first positions of the saved, nearby (venue) and other (app
 * context, else address) items. getView shows a header above those rows, above the current
 * location row and above the "no saved locations" row. The list is held by reference, so header
 * positions reflect it only as of the last setData call.
 */
package com.rensato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.impl.SavedPlaces;
import com.rensato.passenger.R;

import java.util.List;

public class POIListItemAdapter extends BaseAdapter implements View.OnClickListener  {

    private Context mContext = null;
    private List<POIListItem> mList;
    /**
     * -1 means no item of that type, which never matches a real position, so no header is drawn
     * for that section.
     */
    private int firstSavedItemInList = -1;
    private int firstNearbyItemInList = -1;
    private int firstOtherItemInList = -1;

    /**
     * Starts with no list, so getCount returns 0 until setData is called.
     */
    public POIListItemAdapter(Context context) {
        mContext = context;
        mList = null;
    }

    public POIListItemAdapter(Context context, List<POIListItem> list) {
        mContext = context;
        mList = list;
        initFirstItems();
    }

    public void setData(List<POIListItem> list) {
        mList = list;
        initFirstItems();
    }

    @Override
    public int getCount() {
        return (mList == null) ? 0 : mList.size();
    }

    @Override
    public POIListItem getItem(int position) {
        return (mList == null) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled () {
    	return false;
    }
    @Override
    public boolean isEnabled (int position) {
        POIListItem item = mList.get(position);
        // Only the "no saved locations" placeholder is disabled, so it cannot be clicked; a null
        // item counts as enabled.
        return item == null || item.type != POIListItem.TYPE_NO_SAVED_LOCATIONS;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // For a null list or an out-of-range position the recycled view is returned unchanged,
        // possibly null.
        if(mList != null && position >= 0 && position < mList.size()) {
            final POIListItem item = mList.get(position);

            if (view == null) {
                LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = li.inflate(R.layout.poi_item, null);
            }

            View headerView = view.findViewById(R.id.type_header);
            TextView headerName = (TextView)headerView.findViewById(R.id.header_name);
            // Checks run in order and the first match wins. For [CURRENT_LOCATION, SAVED, SAVED,
            // VENUE, ADDRESS], positions 0, 1, 3 and 4 get the current, saved, nearby and other
            // headers, and position 2 gets none.
            if (item.type == POIListItem.TYPE_CURRENT_LOCATION) {
                headerName.setText(R.string.saved_locations_current);
                headerView.setVisibility(View.VISIBLE);
            } else if (position == firstSavedItemInList || item.type == POIListItem.TYPE_NO_SAVED_LOCATIONS) {
                headerName.setText(R.string.saved_locations_saved);
                headerView.setVisibility(View.VISIBLE);
            } else if (position == firstNearbyItemInList) {
                headerName.setText(R.string.saved_locations_nearby);
                headerView.setVisibility(View.VISIBLE);
            } else if (position == firstOtherItemInList) {
                headerName.setText(R.string.saved_locations_other);
                headerView.setVisibility(View.VISIBLE);
            } else {
                // Hiding is needed because a recycled row may still show the header from its last
                // item.
                headerView.setVisibility(View.GONE);
            }

            setupStarView(view, item);

            UI.applyCustomFont(view);
            item.onPrepareView(view);

            view.setTag(item);
        }
        return view;
    }

    /**
     * The star and its separator appear only for rows that have a place and are current location,
     * saved, venue, address or app context rows; all other rows hide both.
     */
    private void setupStarView(View view, final POIListItem item) {
        final ImageView star = (ImageView) view.findViewById(R.id.item_save_icon);

        if (item.place == null || !(item.type == POIListItem.TYPE_CURRENT_LOCATION || item.type == POIListItem.TYPE_SAVED
                || item.type == POIListItem.TYPE_VENUE || item.type == POIListItem.TYPE_ADDRESS || item.type == POIListItem.TYPE_APP_CONTEXT)) {
            star.setVisibility(View.GONE);
            view.findViewById(R.id.item_separator_icon).setVisibility(View.GONE);
            return;
        }

        star.setVisibility(View.VISIBLE);
        view.findViewById(R.id.item_separator_icon).setVisibility(View.VISIBLE);

        if (item.isSaved) {
            star.setImageResource(R.drawable.star_saved);
        } else {
            star.setImageResource(R.drawable.star_unsaved);
        }

        // The listener is replaced on every bind, so it acts on the item now shown. Flipping
        // isSaved on the item itself keeps the star's state when the row is bound again, and
        // SavedPlaces gets the matching add or delete.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.isSaved = !item.isSaved;
                if (item.isSaved) {
                    star.setImageResource(R.drawable.star_saved);
                    if (item.place != null) {
                        SavedPlaces.add(item.place);      // Save place
                    }
                } else {
                    star.setImageResource(R.drawable.star_unsaved);
                    if (item.place != null) {
                        SavedPlaces.delete(item.place);      // Delete from saved places
                    }
                }
            }
        });
    }

    /**
     * The "other" header starts at the first APP_CONTEXT item, falling back to the first ADDRESS
     * item only when there is none.
     */
    private void initFirstItems() {
        firstSavedItemInList = getFirstTypeItemInList(POIListItem.TYPE_SAVED);
        firstNearbyItemInList = getFirstTypeItemInList(POIListItem.TYPE_VENUE);
        firstOtherItemInList = getFirstTypeItemInList(POIListItem.TYPE_APP_CONTEXT);
        if (firstOtherItemInList == -1) {
            firstOtherItemInList = getFirstTypeItemInList(POIListItem.TYPE_ADDRESS);
        }
    }

    /**
     * Linear scan that returns the first index whose type matches, or -1 when none matches or the
     * list is null.
     */
    private int getFirstTypeItemInList(int type) {
        if (mList != null) {
            for (int i=0; i<mList.size(); i++) {
                POIListItem item = mList.get(i);
                if (item.type == type) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
    }

}
