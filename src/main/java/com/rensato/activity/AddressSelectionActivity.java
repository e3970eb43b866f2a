/*
 * Lets the user pick a place, starting from the current pickup, and hands it back to the calling
 * activity. The list combines saved places, geocoded addresses and points of interest from
 * App.applicationContext, all filtered by the search text. Typing posts a delayed runnable through
 * handler that may start a MapService geocode. Results arrive through the MapService.Listener
 * callbacks, registered only between onResume and onPause, and are stored in addresses, after
 * which fillPoiList rebuilds every row. Tapping a place row returns RESULT_OK with the Place,
 * while Back or Done returns RESULT_CANCELED.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.POIListItem;
import com.rensato.POIListItemAdapter;
import com.rensato.UI;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.MapService;
import com.rensato.impl.SavedPlaces;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Place;
import com.rensato.passenger.R;
import com.rensato.view.CustomEditText;
import com.rensato.view.CustomSearchButtonEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressSelectionActivity extends BaseActivity implements MapService.Listener {

    /**
     * Intent extra key under which createForResult stores the pickup Place and onCreate reads it
     * back; fillPoiList and onMapServiceCmdDone dereference the result, so the extra must hold a
     * non-null Place.
     */
    private static final String PICKUP_INFO = "PICKUP_INFO";

    private CustomSearchButtonEditText searchField;
    private ListView resultList;
    private POIListItemAdapter resultListAdapter;
    private List<POIListItem> resultListArray;
    /**
     * Latest geocoded places, shared between the geocode callbacks that replace or clear it and
     * fillPoiList, which lists them after the saved places.
     */
    private ArrayList<Place> addresses = new ArrayList<>();

    /**
     * Caller's pickup; its coordinates anchor both the distance sort of geocoded results and the
     * nearby saved places shown for an empty query.
     */
    private Place mPickupInfo;

    /**
     * The caller gets either RESULT_OK with the extras "place", "iconId" and "appContext", or
     * RESULT_CANCELED with no data.
     */
    public static void createForResult(Activity owner, int requestCode, Place currentPickup) {
        final Intent intent = new Intent(owner, AddressSelectionActivity.class);
        intent.putExtra(PICKUP_INFO, currentPickup);
        tryStartActivityForResult(owner, intent, requestCode, AddressSelectionActivity.class);
    }

    private static final int MSG_ADDRESS_FIELD_TEXT_CHANGED = 30;
    /**
     * Cap checked only while adding saved and geocoded rows; point-of-interest rows are appended
     * afterwards without a check, so the final list can be longer.
     */
    private static final int POI_MAX_VISIBLE_ITEMS = 100;

    /**
     * Runs the Runnable carried in msg.obj, which here is only the delayed search action;
     * onDestroy sets this field to null, which is why afterTextChanged checks for null first.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ADDRESS_FIELD_TEXT_CHANGED:
                    ((Runnable) msg.obj).run();
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_selection);
        bindService();

        // Read before initialPoiList runs, because the first fill already uses the pickup to pick
        // nearby saved places.
        mPickupInfo = (Place) getIntent().getSerializableExtra(PICKUP_INFO);

        Button doneButton = (Button) findViewById(R.id.done_button);
        // Done synthesizes a Back key-up, which dispatchKeyEvent turns into RESULT_CANCELED and
        // finish, so Done never returns a selection.
        doneButton.setOnClickListener(new OnClickListenerNo2Tap("address_bar_done_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                AddressSelectionActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        searchField = (CustomSearchButtonEditText) findViewById(R.id.search_field);
        searchField.setListener(new CustomSearchButtonEditText.Listener() {
            @Override
            public void onCustomSearchTextSearch() {
            }
        });

        // Search runs automatically while typing, debounced through the handler.
        searchField.setTextChangedListener(new CustomEditText.TextChangedListener() {

            // Runs after typing pauses: a non-empty trimmed text starts a geocode without a
            // loader, while an empty text drops the old geocoded results; the list is then
            // refiltered with the current text either way.
            final Runnable action = new Runnable() {
                @Override
                public void run() {

                    String currentText = searchField.getText().toString().trim();

                    if (!TextUtils.isEmpty(currentText)) {
                        // A geocode starts only at lengths divisible by three: "mai" (3) and "main
                        // s" (6) query MapService, while "main" (4) only refilters saved places,
                        // stored geocoded results and points of interest.
                        if (currentText.length() % 3 == 0) {
                            onGeocodeStart(currentText, false);
                        }
                    } else {
                        addresses.clear();
                    }
                    fillPoiList(currentText);
                }
            };
            @Override
            public void afterTextChanged() {
                if (handler != null) {
                    // Removing the pending message before posting a new one means only the last
                    // edit in each 400 ms window runs; five keystrokes 100 ms apart give one run,
                    // 400 ms after the last.
                    handler.removeMessages(MSG_ADDRESS_FIELD_TEXT_CHANGED);
                    Message m = handler.obtainMessage(MSG_ADDRESS_FIELD_TEXT_CHANGED,
                            action);
                    handler.sendMessageDelayed(m, 400);
                }
            }
        });

        searchField.setTextEmptyListener(new CustomEditText.TextEmptyListener() {
            @Override
            public void textEmpty() {
                // When the field becomes empty, the real hint comes back, since a touch swaps it
                // for a blank, and focus is dropped.
                searchField.setHint(getString(R.string.address_search_field_hint));
                searchField.clearFocus();
            }
        });

        searchField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    searchField.requestFocus();
                    // On press the hint becomes a single space, so no placeholder shows while the
                    // field has focus and the keyboard is up.
                    searchField.setHint(" ");
                    showKeyboard(searchField);

                }

                // Index 2 is the right-hand compound drawable; without it no clear button is shown
                // and the touch goes on to the EditText, because every path returns false.
                if (searchField.getCompoundDrawables()[2] == null) {
                    return false;
                }

                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // Tap on the clear button at the right edge empties the field.
                if (event.getX() > searchField.getWidth()
                        - searchField.getPaddingRight()
                        - searchField.imgX.getIntrinsicWidth()) {

                    // Emptying the text fires afterTextChanged, so the delayed action later clears
                    // addresses and rebuilds the list for an empty query.
                    searchField.setText("");

                    searchField.removeClearButton();
                    searchField.requestFocus();
                }
                return false;
            }
        });

        View searchIcon = findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(new OnClickListenerNo2Tap("address_bar_search_icon", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                hideKeyboard();
                // Reuses the field's touch handler with a synthetic ACTION_DOWN at (0,0): focus,
                // blank hint and keyboard; as a down event it never reaches the clear-button test,
                // and recycle returns it to the pool.
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
                searchField.dispatchTouchEvent(event);
                event.recycle();
            }
        });

        resultList = (ListView) findViewById(R.id.results_list);

        resultListAdapter = new POIListItemAdapter(this);
        resultList.setAdapter(resultListAdapter);
        resultListArray = new ArrayList<POIListItem>();
        resultListAdapter.setData(resultListArray);
        resultList.setTextFilterEnabled(false);

        // Before any typing, the list shows saved places near the pickup and every point of
        // interest.
        initialPoiList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Dropping pending messages stops a delayed search from touching views after destroy;
            // the null then makes later afterTextChanged calls do nothing.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Geocode results that complete while paused are not delivered here, because the listener
        // is registered only in the resumed state.
        MapService.getInstance().addListener(this);

        findViewById(R.id.search_bar).requestFocus();
    }

    @Override
    public void onPause() {
        super.onPause();
        MapService.getInstance().removeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hiding a hardware keyboard geocodes the whole current text at once with the loader,
        // bypassing both the delay and the length rule.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            searchFieldEditDone();
        }
        super.onConfigurationChanged(newConfig);
    }

    private void initialPoiList() {
        fillPoiList("");
    }

    private void searchFieldEditDone() {
        final String strAddress = searchField.getText().toString();
        // The text is not trimmed here, unlike the typing path, so whitespace-only input still
        // reaches onGeocodeStart.
        if (TextUtils.isEmpty(strAddress)) {
            return;
        }
        onGeocodeStart(strAddress, true);
    }

    private void onGeocodeStart(String query, boolean withLoader) {
        LogService.d(TAG, "onGeocodeStart");
        // Only when MapService accepts the query does it remove the pending UI task with id 1010,
        // cancel any reverse geocode and optionally show the wait dialog.
        if( MapService.getInstance().onGeocode(query) ) {
            UI.invokeLaterRemove(1010);
            MapService.getInstance().onReverseGeocodeCancel();
            if (withLoader) {
                showPleaseWait(R.string.map_resolving_address);
            }
        }
    }

    /**
     * Runs on both success and error, including searches from typing that never showed a dialog.
     */
    private void onGeocodeEnd() {
        LogService.d(TAG, "onGeocodeEnd");
        hidePleaseWait();
    }

    @Override
    public void onMapServiceCmdDone(int id, Object result) {
        LogService.d(TAG, "onMapServiceCmdDone:" + id);
        // Only geocode completions are handled; when there are no results, the previous addresses
        // stay and the list is refreshed with the current text.
        if (id == MapService.CMD_GEOCODE) {
            final MapService.GeocodeResult geo = (MapService.GeocodeResult) result;
            if (geo.isNoResults()) {
                finishGeocode();
                return;
            }

            double lat = mPickupInfo.lat;
            double lng = mPickupInfo.lng;

            // Sorts the result list in place by distance from the pickup, so geocoded rows appear
            // nearest first.
            SavedPlaces.sortPlacesByDistance(geo.addresses, lat, lng);

            addresses = geo.addresses;

            finishGeocode();
        }
    }

    @Override
    public void onMapServiceCmdError(int id, int errorCode) {
        LogService.d(TAG, "onMapServiceCmdError");
        // Geocode errors hide the loader and show a no-results toast; the list and addresses are
        // left as they were.
        Runnable uiRun=new Runnable() {
            public void run() {
                onGeocodeEnd();
                App.showToast(R.string.map_poi_no_results_found, Toast.LENGTH_SHORT);
            }
        };
        if (id == MapService.CMD_GEOCODE) {
            uiRun.run();
            return;
        }
    }

    private void finishGeocode() {
        final String query = searchField.getText().toString();
        finishGeocode(query);
    }

    /**
     * Refills with the text present when the callback arrives, which may differ from the query
     * that was geocoded if the user kept typing.
     */
    private void finishGeocode(String query) {
        fillPoiList(query);
        onGeocodeEnd();
    }

    /**
     * Compares by Place.equals against a Place built from each point of interest; it returns false
     * when the context or its list is null.
     */
    public static boolean isDuplicateOfPOI(Place place) {
        if (App.applicationContext!= null && App.applicationContext.points_of_interest != null) {
            for (ApplicationContext.PointOfInterest point_of_interest : App.applicationContext.points_of_interest) {
                if (place.equals(new Place(point_of_interest))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the rows in order: saved places or a no-saved-locations row, then geocoded addresses,
     * then matching points of interest, with a no-results row possibly at the top. It returns the
     * row count, placeholder rows included.
     */
    private int fillPoiList(String query) {

        // Lowercasing with Locale.US keeps matching the same whatever the device locale, for
        // example for the Turkish dotted i.
        final String q = query.trim().toLowerCase(Locale.US);
        List<Place> addresses;

        resultListArray.clear();
        if (SavedPlaces.hasSavedPlaces()) {
            // A non-empty query searches all saved places; an empty one lists places near the
            // pickup, matched by its address when it has one and otherwise by its coordinates.
            addresses = !TextUtils.isEmpty(q) ?
                    SavedPlaces.getAllPlaces(q) :
                    mPickupInfo.hasAddress() ?
                            SavedPlaces.getNearbyPlaces(mPickupInfo, q) :
                            SavedPlaces.getNearbyPlaces(mPickupInfo.lat, mPickupInfo.lng, q);

            for (Place savedPlace : addresses) {
                // If there is a POI name duplicate and it is shown exclude the saved place.
                if (isDuplicateOfPOI(savedPlace))  {
                    continue;
                }
                POIListItem pi = new POIListItem(POIListItem.TYPE_SAVED, savedPlace.getDisplayLine1(), savedPlace.getDisplayLine2(), R.drawable.pin_saved, savedPlace);
                pi.setLine1Bold(false);
                resultListArray.add(pi);

                if (resultListArray.size() == POI_MAX_VISIBLE_ITEMS) {
                    break;
                }
            }
        } else {
            // This row keeps the list non-empty, so the no-results row below can never appear when
            // there are no saved places.
            POIListItem pi = new POIListItem(POIListItem.TYPE_NO_SAVED_LOCATIONS, R.drawable.pin_saved, getString(R.string.saved_locations_no_saved_location));
            resultListArray.add(pi);
        }

        // Geocoded addresses
        addresses = this.addresses;
        // The cap is tested before and after each add; places with neither address nor
        // formattedAddress are skipped, since they have nothing to show.
        for (Place geocodedPlace : addresses) {
            if (resultListArray.size() >= POI_MAX_VISIBLE_ITEMS) {
                break;
            }
            if (TextUtils.isEmpty(geocodedPlace.address) && TextUtils.isEmpty(geocodedPlace.formattedAddress)) {
                continue;
            }
            POIListItem pi = new POIListItem(POIListItem.TYPE_ADDRESS, geocodedPlace.getDisplayLine1(), geocodedPlace.getDisplayLine2(), R.drawable.pin_location, geocodedPlace);
            pi.setLine1Bold(false);
            resultListArray.add(pi);
            if (resultListArray.size() == POI_MAX_VISIBLE_ITEMS) {
                break;
            }
        }

        // A point of interest matches when the query is a case-insensitive substring of its name
        // or address_1, so "air" matches a name "Airport"; an empty query includes every one.
        if (App.applicationContext != null && App.applicationContext.points_of_interest != null) {

            for (ApplicationContext.PointOfInterest poi : App.applicationContext.points_of_interest) {

                final String poi_name = poi.poi_name;
                final String address = poi.address_1;

                boolean isMatch = false;

                if (!TextUtils.isEmpty(q) && !TextUtils.isEmpty(poi_name)) {
                    isMatch = poi_name.toLowerCase(Locale.US).indexOf(q) > -1;
                }

                if (!isMatch && !TextUtils.isEmpty(q) && !TextUtils.isEmpty(address)) {
                    isMatch = address.toLowerCase(Locale.US).indexOf(q) > -1;
                }

                if (isMatch || TextUtils.isEmpty(q)) {
                    Place place = new Place(poi);
                    POIListItem pi = new POIListItem(
                            POIListItem.TYPE_APP_CONTEXT,
                            poi.poi_name,
                            poi.address_1,
                            R.drawable.pin_location,
                            place
                    );

                    pi.setLine1Bold(false);

                    resultListArray.add(pi);
                }
            }
        }


        // Only a non-empty query with zero rows gets this hint, inserted at index 0.
        if (!TextUtils.isEmpty(q) && (resultListArray.size() == 0)) {
            POIListItem pi = new POIListItem(POIListItem.TYPE_NO_RESULTS_MATCH_FILTER, this.getString(R.string.map_poi_no_results_found), this.getString(R.string.map_poi_no_address_found_hint), R.drawable.ic_information);
            pi.setLine1Bold(false);
            resultListArray.add(0, pi);
        }

        resultList.setOnItemClickListener(poiItemClickListener);
        resultList.setOnScrollListener(poiListScrollListener);

        resultListAdapter.setData(resultListArray);
        resultListAdapter.notifyDataSetChanged();
        // Scrolls back to the top after every refill, so new results are seen from the first row.
        resultList.setSelection(0);

        return resultListArray.size();
    }

    private final AdapterView.OnItemClickListener poiItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's tag holds its POIListItem.
            POIListItem pi = (POIListItem) view.getTag();
            // Informational types open a dialog; the no-saved-locations and no-results rows match
            // no case, so tapping them does nothing.
            switch (pi.type) {
                case POIListItem.TYPE_SEARCHING_ADDRESS:
                    showOKDialog(getString(R.string.map_poi_address_finding_title), getString(R.string.map_poi_address_finding_body));
                    break;
                case POIListItem.TYPE_SEARCHING_POI:
                    showOKDialog(getString(R.string.map_poi_finding_title), getString(R.string.map_poi_finding_body));
                    break;
                case POIListItem.TYPE_NOT_FOUND:
                    showOKDialog(getString(R.string.map_poi_no_address_found_title), getString(R.string.map_poi_no_address_found_body));
                    break;

                case POIListItem.TYPE_SAVED:
                case POIListItem.TYPE_VENUE:
                case POIListItem.TYPE_ADDRESS:
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("place", pi.place);
                    bundle.putInt("iconId", pi.iconID);
                    // Saved, venue and address rows return appContext false; TYPE_APP_CONTEXT
                    // below is identical except for true, which lets the caller tell points of
                    // interest apart.
                    bundle.putBoolean("appContext", false);
                    Intent i = new Intent();
                    i.putExtras(bundle);
                    AddressSelectionActivity.this.setResult(RESULT_OK, i);
                    AddressSelectionActivity.this.track("poi_selected", new String[]{"place", pi.place.toString()});
                    AddressSelectionActivity.this.finish();
                    break;
                case POIListItem.TYPE_APP_CONTEXT:
                    bundle = new Bundle();
                    bundle.putSerializable("place", pi.place);
                    bundle.putInt("iconId", pi.iconID);
                    bundle.putBoolean("appContext", true);
                    i = new Intent();
                    i.putExtras(bundle);
                    AddressSelectionActivity.this.setResult(RESULT_OK, i);
                    AddressSelectionActivity.this.track("poi_selected", new String[]{"place", pi.place.toString()});
                    AddressSelectionActivity.this.finish();
                    break;
            }
        }
    };

    private final AbsListView.OnScrollListener poiListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Starting a finger drag on the list hides the keyboard so more rows are visible.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                AddressSelectionActivity.this.hideKeyboard();
            }
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // empty
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home and Back presses are consumed on both down and up; only Back's up event acts, so
        // one Back press cancels once.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:

                    // Cancels without an Intent, so the caller gets no data extras.
                    AddressSelectionActivity.this.setResult(RESULT_CANCELED);
                    AddressSelectionActivity.this.finish();

                    return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

}
