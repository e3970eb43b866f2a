/*
 * RelativeLayout header for location lists, in two forms. One inflates screen_header and shows the
 * name it is given. The other inflates list_header and picks one of four string resources by
 * HEADER_TYPE constant.
 */
package com.rensato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.passenger.R;

public class POIListHeader extends RelativeLayout {
    /**
     * These are the values the int constructor recognises; any other value leaves the header text
     * as the layout defines it.
     */
    public static final int HEADER_TYPE_CURRENT_LOCATION = 1;
    public static final int HEADER_TYPE_SAVED_LOCATION = 2;
    public static final int HEADER_TYPE_NEARBY_LOCATION = 3;
    public static final int HEADER_TYPE_OTHER_LOCATION = 4;

    public POIListHeader(Context context, String name) {
        super(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set, inflate returns this header itself, and findViewById then
        // searches the children just inflated into it.
        View view = li.inflate(R.layout.screen_header, this, true);
        TextView headerName = (TextView) view.findViewById(R.id.header_name);
        headerName.setText(name);
    }

    public POIListHeader(Context context, int headerType) {

        super(context);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.list_header, this, true);
        TextView headerName = (TextView) view.findViewById(R.id.header_name);

        // For example, HEADER_TYPE_NEARBY_LOCATION (3) shows saved_locations_nearby.
        switch (headerType) {
            case HEADER_TYPE_CURRENT_LOCATION: {
                headerName.setText(R.string.saved_locations_current);
                break;
            }
            case HEADER_TYPE_SAVED_LOCATION: {
                headerName.setText(R.string.saved_locations_saved);
                break;
            }
            case HEADER_TYPE_NEARBY_LOCATION: {
                headerName.setText(R.string.saved_locations_nearby);
                break;
            }
            case HEADER_TYPE_OTHER_LOCATION: {
                headerName.setText(R.string.saved_locations_other);
                break;
            }
            default:
                break;
        }
    }
}
