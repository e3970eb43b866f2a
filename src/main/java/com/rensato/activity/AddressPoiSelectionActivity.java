/*
 * Lets the user pick a place for the pin by merging saved places, geocoded addresses for the typed
 * text, and points of interest from the application context into one list. The caller starts it
 * with createForResult, passing the pin's coordinates and optional address; onCreate reads these,
 * wires the search field and fills the list. Typed text is debounced through the handler and may
 * start a geocode in MapService; the results arrive in onMapServiceCmdDone, which stores them in
 * addresses and rebuilds the list through fillPoiList. Tapping a row returns the chosen Place in
 * the result Intent under "place", "iconId" and "appContext", after a reverse geocode when its
 * address is incomplete, while Back or Done returns RESULT_CANCELED.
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
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.MapService;
import com.rensato.impl.SavedPlaces;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Place;
import com.rensato.passenger.R;
import com.rensato.view.CustomEditText;
import com.rensato.view.CustomSearchButtonEditText;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Address and POI selection screen.
 *
 */
public class AddressPoiSelectionActivity extends BaseActivity implements MapService.Listener {
    // Intent extra param names
    static final String FILTER_SAVED_BY_DISTANCE = "FILTER_SAVED_BY_DISTANCE";
    /**
     * Key for the LatLng extra, also reused as the Bundle key in onSaveInstanceState so onCreate
     * can restore the pin from saved state.
     */
    static final String PIN_LOCATION = "pinLocation";
    static final String PIN_INFO = "pinInfo";

    /**
     * Default for filterSavedByDistance when the starting Intent lacks the extra.
     */
    private static final boolean FILTER_POIS_BY_DISTANCE = true;
    /**
     * Message id for the debounced search; afterTextChanged removes pending messages with this id
     * before posting, so only the last edit within the delay runs.
     */
    private static final int MSG_ADDRESS_FIELD_TEXT_CHANGED = 30;
    /**
     * Enforced by the saved-place and geocoded-address loops in fillPoiList; the app-context POI
     * loop adds rows without checking it.
     */
    private static final int POI_MAX_VISIBLE_ITEMS = 100;

    private LatLng pinLocation;
    /**
     * The initial fields keep the values from the Intent or saved state, and resetToInitial copies
     * them back into pinInfo and pinLocationLat/Lng after each geocode result.
     */
    private Place pinInfoInitial = null;
    private double pinLocationLatInitial = 0, pinLocationLngInitial = 0;
    private Place pinInfo = null;  // to be updated
    private double pinLocationLat = 0, pinLocationLng = 0;  // to be updated
    /**
     * Replaced by the sorted list from each geocode result and cleared on an empty search or a
     * no-results answer; fillPoiList shows only entries that carry an address.
     */
    private ArrayList<Place> addresses = new ArrayList<Place>();  // results from current geocode operation

    private ListView resultList;
    private POIListItemAdapter resultListAdapter;
    private List<POIListItem> resultListArray;
    private CustomSearchButtonEditText searchField;

    /**
     * Place awaiting reverse geocoding, set by getAddressForSelectedPlace; onMapServiceCmdDone
     * completes the selection only when the result's coordinates equal this place's exactly.
     */
    private Place selectedPlace = null;
    private int selectedPlaceIconID;
    private boolean filterSavedByDistance = FILTER_POIS_BY_DISTANCE;

    // Runs the delayed search-text-changed action
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any other message id is ignored; the only sender posts a Runnable as obj, which runs
            // on the handler's thread.
            if (msg.what != MSG_ADDRESS_FIELD_TEXT_CHANGED) {
                return;
            }
            ((Runnable) msg.obj).run();
        }
    };

    /**
     * Call this to create an Activity which starts for results
     *
     * @param context Base context
     * @param requestCode Arbitrary request code
     * @param pinInfo Current/default pin address information, or null if unknown
     * @param pinLocation Location to use as the center for POI selection/sorting
     * @param filterByDistance Only show nearby saved places while the search text is empty
     */
    public static void createForResult(
            Activity context, int requestCode, Place pinInfo, LatLng pinLocation, boolean filterByDistance) {
        // PIN_LOCATION must be non-null: on a first launch there is no saved state to fall back
        // on, so onCreate would finish immediately.
        Intent i = new Intent(context, AddressPoiSelectionActivity.class);
        i.putExtra(PIN_LOCATION, pinLocation);
        i.putExtra(PIN_INFO, pinInfo);
        i.putExtra(FILTER_SAVED_BY_DISTANCE, filterByDistance);
        tryStartActivityForResult(context, i, requestCode, AddressPoiSelectionActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_poi_selection);

        bindService();

        filterSavedByDistance = getIntent().getBooleanExtra(FILTER_SAVED_BY_DISTANCE, FILTER_POIS_BY_DISTANCE);
        this.pinLocation = getIntent().getParcelableExtra(PIN_LOCATION);
        // pinInfo starts as the same object as pinInfoInitial, so later resets restore that same
        // Place.
        this.pinInfoInitial = this.pinInfo = (Place)getIntent().getSerializableExtra(PIN_INFO);

        // Saved state is consulted only when the Intent carries no pin location.
        if (this.pinLocation == null && savedInstanceState != null) {
            this.pinLocation = savedInstanceState.getParcelable(PIN_LOCATION);
            this.pinInfoInitial = this.pinInfo = (Place) savedInstanceState.getSerializable(PIN_INFO);
        }
        if (this.pinLocation == null) {
            // should never happen
            finish();
            // The activity finishes without setting a result, and the return skips all view setup.
            AnalyticsService.trackEvent("null_pin_location", TAG);
            return;
        }

        // Both the working and initial coordinates start from the pin; geocode sorting and nearby
        // saved places read the working pair.
        this.pinLocationLatInitial = this.pinLocationLat = pinLocation.latitude;
        this.pinLocationLngInitial = this.pinLocationLng = pinLocation.longitude;

        Button doneButton = (Button) findViewById(R.id.done_button);
        doneButton.setOnClickListener(new OnClickListenerNo2Tap("address_bar_done_button", TAG) {
            @Override public void onClick(View v) {
                super.onClick(v);
                // Synthesizes a Back key release, so Done goes through dispatchKeyEvent and
                // cancels the screen exactly as a real Back release would.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

        searchField = (CustomSearchButtonEditText) findViewById(R.id.search_field);

        // The search-button callback does nothing; searches start from the debounced text listener
        // or from a hardware keyboard being hidden.
        searchField.setListener(new CustomSearchButtonEditText.Listener() {
            @Override
            public void onCustomSearchTextSearch() {
            }
        });

        searchField.setTextChangedListener(new CustomEditText.TextChangedListener() {
            // One Runnable is reused for every edit; it reads the field when it runs, not when the
            // text changed, so it always sees the latest text.
            final Runnable action = new Runnable() {
                @Override
                public void run() {
                    String text = searchField.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        // Geocoding is requested only at lengths 3, 6, 9 and so on; for example,
                        // typing "mai" starts one and "main" does not, though the list is still
                        // refilled locally each time.
                        if (text.length() % 3 == 0) {
                            onGeocodeStart(text, false);
                        }
                    } else {
                        // Clearing drops the earlier geocoded rows, so an empty field shows only
                        // saved places, POIs and the header row.
                        addresses.clear();
                    }
                    fillPoiList(text);
                }
            };
            @Override
            public void afterTextChanged() {
                // handler is null after onDestroy, so late text changes are ignored.
                if (handler != null) {
                    handler.removeMessages(MSG_ADDRESS_FIELD_TEXT_CHANGED);
                    Message msg = handler.obtainMessage(MSG_ADDRESS_FIELD_TEXT_CHANGED, action);
                    // Delay of 400 ms; each new edit cancels the pending message, so continuous
                    // typing postpones the search until a pause.
                    handler.sendMessageDelayed(msg, 500 - 100);
                }
            }
        });

        searchField.setTextEmptyListener(new CustomEditText.TextEmptyListener() {
            @Override
            public void textEmpty() {
                // text is empty, show hint again and clears focus
                searchField.setHint(getString(R.string.address_search_field_hint));
                searchField.clearFocus();
            }
        });

        searchField.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // hide hint when clicked to edit
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    searchField.requestFocus();
                    // A single space replaces the hint so it disappears while editing; textEmpty
                    // restores the real hint.
                    searchField.setHint(" ");
                    showKeyboard(searchField);
                }

                // if pressed clear button
                if (searchField.getCompoundDrawables()[2] != null) {
                    // Index 2 is the right-hand compound drawable; a release counts as a
                    // clear-button tap when x falls within the icon's width inside the right
                    // padding, so with width 600, padding 20 and a 48 px icon, x above 532 clears.
                    if(event.getAction() == MotionEvent.ACTION_UP &&
                            (event.getX() > searchField.getWidth() -
                                    searchField.getPaddingRight() -
                                    searchField.imgX.getIntrinsicWidth())){
                        // clear text field, and change drawableRight to magnifier icon, keep focus
                        searchField.setText("");
                        searchField.removeClearButton();
                        searchField.requestFocus();
                    }
                }

                // Returning false lets the EditText still handle the touch, so cursor placement
                // and focus keep working.
                return false;
            }
        });
        findViewById(R.id.search_icon).setOnClickListener(new OnClickListenerNo2Tap("address_bar_search_icon", TAG) {
            @Override public void onClick(View v) {
                super.onClick(v);
                // simulate a touch on the search field to focus it and show the keyboard
                hideKeyboard();
                // The synthetic ACTION_DOWN at (0, 0) reaches the touch listener above, which
                // focuses the field, replaces the hint and shows the keyboard; an x of 0 never
                // reaches the clear-button area.
                MotionEvent tapEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
                        SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0, 0, 0);
                searchField.dispatchTouchEvent(tapEvent);
                // MotionEvent.obtain draws the event from a pool, so it is handed back after
                // dispatch.
                tapEvent.recycle();
            }
        });

        resultList = (ListView) findViewById(R.id.results_list);
        resultListAdapter = new POIListItemAdapter(this);
        resultList.setAdapter(resultListAdapter);
        resultListArray = new ArrayList<POIListItem>();
        // The adapter holds this same list, and fillPoiList clears and refills it in place before
        // notifying.
        resultListAdapter.setData(resultListArray);
        resultList.setTextFilterEnabled(false);

        // Registered here and again in onResume; onPause removes it.
        MapService.getInstance().addListener(this);

        // Shows the unfiltered list right away, before any search text exists.
        initialPoiList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the working pinInfo, which resetToInitial sets back to pinInfoInitial after each
        // geocode.
        outState.putParcelable(PIN_LOCATION, pinLocation);
        outState.putSerializable(PIN_INFO, pinInfo);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops any pending debounced search so it cannot touch destroyed views; nulling the
            // field turns afterTextChanged into a no-op.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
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
        // Hiding a hardware keyboard acts as an explicit submit: the current text is geocoded with
        // the wait dialog.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            searchFieldEditDone();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Undoes any change to the working pin, so the next sort and list rebuild use the caller's pin
     * again.
     */
    private void resetToInitial() {
        pinInfo = pinInfoInitial;
        pinLocationLat = pinLocationLatInitial;
        pinLocationLng = pinLocationLngInitial;
    }

    private void initialPoiList() {
        fillPoiList("");
    }

    private void searchFieldEditDone() {
        String s = searchField.getText().toString().trim();
        // Empty text starts nothing.
        if (TextUtils.isEmpty(s)) {
            return;
        }
        onGeocodeStart(s, true);
    }

    private void onGeocodeStart(String addr, boolean showWaitDialog) {
        LogService.d(TAG, "onGeocodeStart");
        // The follow-up steps run only when MapService reports that it accepted the request; a
        // pending reverse geocode is cancelled at that point.
        if (MapService.getInstance().onGeocode(addr)) {
            UI.invokeLaterRemove(1010);
            MapService.getInstance().onReverseGeocodeCancel();
            if (showWaitDialog) {
                // Only explicit submits show the dialog; debounced typing geocodes silently.
                showPleaseWait(R.string.map_resolving_address);
            }
        }
    }

    private void onGeocodeEnd() {
        LogService.d(TAG, "onGeocodeEnd");
        hidePleaseWait();
    }

    @Override
    public void onMapServiceCmdDone(final int method, Object data) {
        LogService.d(TAG, "onMapServiceCmdDone:" + method);
        // 2: geocode
        if (method == MapService.CMD_GEOCODE) {
            MapService.GeocodeResult result = (MapService.GeocodeResult) data;
            // With no results the old geocoded rows are removed, and the list is rebuilt from the
            // field's current text.
            if (result.isNoResults()) {
                addresses.clear();
                resetToInitial();
                finishGeocode();
                return;
            }

            // sort by distance from current pin (not location)
            double lat = pinLocationLat, lng = pinLocationLng;
            // The pin's address coordinates take priority over the raw pin location, so a pinInfo
            // with an address at (1.0, 2.0) sorts results around that point even if the pin sits
            // elsewhere.
            if (pinInfo != null && pinInfo.hasAddress()) {
                lat = pinInfo.lat;
                lng = pinInfo.lng;
            }
            // Sorting happens in place on the result's list, which then becomes addresses itself.
            SavedPlaces.sortPlacesByDistance(result.addresses, lat, lng);
            addresses = result.addresses;
            resetToInitial();
            finishGeocode();
        // 1: reverse geocode
        } else if (method == MapService.CMD_REVERSE_GEOCODE) {
            MapService.ReverseGeocodeResult result = (MapService.ReverseGeocodeResult) data;
            // The wait dialog is hidden for every reverse geocode result, even one that does not
            // match the selection.
            hidePleaseWait();

            // Exact double equality with the coordinates sent by getAddressForSelectedPlace
            // identifies the answer to this selection; any other result leaves the screen open.
            if (selectedPlace != null && selectedPlace.lat == result.mLat && selectedPlace.lng == result.mLng) {
                selectedPlace.address = result.mAddress;
                selectedPlace.city = result.mCity;
                selectedPlace.state = result.mState;
                selectedPlace.postalCode = result.mZip;
                selectedPlace.country = result.mCountry;
                selectedPlace.formattedAddress = result.mFormattedAddress;
                selectedPlace.longName = result.mName;

                Bundle extras = new Bundle();
                extras.putSerializable("place", selectedPlace);
                extras.putInt("iconId", selectedPlaceIconID);
                // appContext false marks a place that did not come from the application context
                // POIs.
                extras.putBoolean("appContext", false);
                Intent intent = new Intent();
                intent.putExtras(extras);
                setResult(Activity.RESULT_OK, intent);
                AnalyticsService.trackEvent("poi_selected", TAG, "place", selectedPlace.toString());

                finish();
            }
        }
    }

    @Override
    public void onMapServiceCmdError(final int method, int error) {
        LogService.d(TAG, "onMapServiceCmdError");
        // Error path for geocode: hides the wait dialog and shows a no-results toast.
        Runnable r = new Runnable(){
            @Override
            public void run() {
                onGeocodeEnd();
                App.showToast(R.string.map_poi_no_results_found, Toast.LENGTH_SHORT);
            }
        };

        // 2: geocode
        if (method == MapService.CMD_GEOCODE) {
            r.run();
        } else {
            // Other commands, such as a reverse geocode for a tapped row, only hide the dialog and
            // leave the screen open so another row can be chosen.
            hidePleaseWait();
        }
    }

    private void finishGeocode() {
        // Rebuilds from the text now in the field, not the text that started the geocode.
        finishGeocode(searchField.getText().toString());
    }

    private void finishGeocode(final String s) {
        fillPoiList(s);
        onGeocodeEnd();
    }

    /**
     * Builds a Place from each app-context POI and compares with equals; returns false when there
     * is no application context or no POI list.
     */
    public static boolean isDuplicateOfPOI(Place place) {
        if (App.applicationContext != null && App.applicationContext.points_of_interest != null) {
            for (ApplicationContext.PointOfInterest p: App.applicationContext.points_of_interest) {
                Place poiPlace = new Place(p);
                if (place.equals(poiPlace)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int fillPoiList(String text) {
        // Matching is a case-insensitive substring search after US-locale lowercasing, so "Main"
        // becomes "main" and matches "12 Main St".
        String s = text.trim().toLowerCase(Locale.US);
        resultListArray.clear();

        POIListItem currentPinLocationItem = null;
        Place currentPinLocation = pinInfo;
        // By operator precedence this reads: the pin has an address, and either the text is
        // non-empty and the name contains it, or the address contains it; every address contains
        // the empty string, so for an empty search the pin row is always built when the pin has an
        // address.
        if (currentPinLocation != null && currentPinLocation.hasAddress() &&
            (!TextUtils.isEmpty(s) &&
                 currentPinLocation.hasName() &&
                     currentPinLocation.name.toLowerCase(Locale.US).indexOf(s) > -1 ||
             currentPinLocation.hasAddress() &&
                 currentPinLocation.address.toLowerCase(Locale.US).indexOf(s) > -1)) {
            // 5: current pin location
            currentPinLocationItem = new POIListItem(POIListItem.TYPE_CURRENT_LOCATION, currentPinLocation.getDisplayLine1(), currentPinLocation.getDisplayLine2(), R.drawable.pin_current_location, currentPinLocation);
            currentPinLocationItem.setLine1Bold(false);
        }

        if (SavedPlaces.hasSavedPlaces()) {
            List<Place> savedPlaces;
            // Nearby filtering applies only to an empty search; any typed text searches all saved
            // places.
            if (filterSavedByDistance && TextUtils.isEmpty(s)) {
                // Nearby places from the pin,
                // or if it has no address, from the pin location
                if (currentPinLocation != null && currentPinLocation.hasAddress()) {
                    savedPlaces = SavedPlaces.getNearbyPlaces(currentPinLocation, s);
                } else {
                    savedPlaces = SavedPlaces.getNearbyPlaces(pinLocationLat, pinLocationLng, s);
                }
            } else {
                savedPlaces = SavedPlaces.getAllPlaces(s);
            }
            for (Place place : savedPlaces) {
                // Saved places equal to an app-context POI are skipped because the POI loop below
                // adds them.
                if (isDuplicateOfPOI(place)) {
                    continue;
                }

                // Don't show the current pin in locations.
                if (currentPinLocationItem != null && currentPinLocationItem.place != null &&
                    currentPinLocationItem.place.equals(place)) {
                    continue;
                }

                // 6: saved place
                POIListItem item = new POIListItem(POIListItem.TYPE_SAVED, place.getDisplayLine1(),
                        place.getDisplayLine2(), R.drawable.pin_saved, place);
                item.setLine1Bold(false);
                resultListArray.add(item);

                // Stops at the cap; the geocoded loop below checks the size first, so it adds
                // nothing once saved places have filled the list.
                if (resultListArray.size() == POI_MAX_VISIBLE_ITEMS) {
                    break;
                }
            }
        }
        else {
            // 10: no saved locations
            POIListItem item = new POIListItem(POIListItem.TYPE_NO_SAVED_LOCATIONS, R.drawable.pin_saved, getString(R.string.saved_locations_no_saved_location));
            // This row counts toward the list size, so the no-results header below cannot appear
            // when there are no saved places.
            resultListArray.add(item);
        }

        for (Place place : addresses) {
            if (resultListArray.size() >= POI_MAX_VISIBLE_ITEMS) {
                break;
            }
            // Geocoded places with neither a street address nor a formatted address are not shown.
            if (TextUtils.isEmpty(place.address) && TextUtils.isEmpty(place.formattedAddress)) {
                continue;
            }
            // 8: geocoded address
            POIListItem item = new POIListItem(POIListItem.TYPE_ADDRESS, place.getDisplayLine1(),
                    place.getDisplayLine2(), R.drawable.pin_location, place);
            item.setLine1Bold(false);
            resultListArray.add(item);

            if (resultListArray.size() == POI_MAX_VISIBLE_ITEMS) {
                break;
            }
        }

        if (App.applicationContext != null && App.applicationContext.points_of_interest != null) {
            for (ApplicationContext.PointOfInterest p : App.applicationContext.points_of_interest) {
                String name = p.poi_name;
                String address = p.address_1;

                boolean isMatch = false;
                // With empty text every POI passes; with text, a POI passes when its name or first
                // address line contains it.
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(name)) {
                    String nameLowerCase = name.toLowerCase(Locale.US);
                    if (nameLowerCase.indexOf(s) > -1) {
                        isMatch = true;
                    }
                }
                if (!TextUtils.isEmpty(s) && !TextUtils.isEmpty(address)) {
                    String addressLowerCase = address.toLowerCase(Locale.US);
                    if (addressLowerCase.indexOf(s) > -1) {
                        isMatch = true;
                    }
                }

                if (!TextUtils.isEmpty(s) && !isMatch) {
                    continue;
                }

                Place place = new Place(p);

                // Don't show the current pin in locations.
                if (currentPinLocationItem != null && currentPinLocationItem.place != null &&
                    currentPinLocationItem.place.equals(place)) {
                    continue;
                }

                // 9: POI from the app context
                POIListItem item = new POIListItem(POIListItem.TYPE_APP_CONTEXT, p.poi_name, p.address_1,
                        R.drawable.pin_location, place);
                item.setLine1Bold(false);
                resultListArray.add(item);
            }
        }

        // At most one header row goes to position 0: no-results when typed text produced no rows,
        // else the pin row if it was built, else a not-found row for empty text; typed text with
        // rows and no pin row gets no header.
        if (!TextUtils.isEmpty(s) && resultListArray.size() == 0) {
            // 4: no search results
            POIListItem item = new POIListItem(POIListItem.TYPE_NO_RESULTS_MATCH_FILTER, getString(R.string.map_poi_no_results_found), getString(R.string.map_poi_no_address_found_hint), R.drawable.ic_information);
            item.setLine1Bold(false);
            resultListArray.add(0, item);
        } else if (currentPinLocationItem != null) {
            // There is a current pin location, so show a link to it.
            resultListArray.add(0, currentPinLocationItem);
        } else if (TextUtils.isEmpty(s)) {
            // Show "No address found"
            // Only if the string is empty!
            // 3: no address found
            POIListItem item = new POIListItem(POIListItem.TYPE_NOT_FOUND, getString(R.string.map_poi_no_address_found), getString(R.string.map_poi_no_address_found_hint), R.drawable.pin_location);
            item.setLine1Bold(false);
            resultListArray.add(0, item);
        }

        // The listeners are set again on each rebuild, reusing the same instances.
        resultList.setOnItemClickListener(poiItemClickListener);
        resultList.setOnScrollListener(poiListScrollListener);

        resultListAdapter.setData(resultListArray);
        resultListAdapter.notifyDataSetChanged();
        // Scrolls back to the first row so the header is visible after each rebuild.
        resultList.setSelection(0);
        return resultListArray.size();
    }

    private void getAddressForSelectedPlace(Place selectedPlace, int selectedPlaceIconID) {
        // The selection is stored before the request so onMapServiceCmdDone can match the answer
        // by its coordinates.
        this.selectedPlaceIconID = selectedPlaceIconID;
        this.selectedPlace = selectedPlace;
        MapService.getInstance().onReverseGeocode(selectedPlace.lat, selectedPlace.lng);
    }

    private final AdapterView.OnItemClickListener poiItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's POIListItem is read from the view's tag rather than looked up by position.
            POIListItem item = (POIListItem) view.getTag();
            Bundle extras = new Bundle();
            Intent intent;
            switch (item.type) {
                // POI from the app context
                case POIListItem.TYPE_APP_CONTEXT: {
                    extras.putSerializable("place", item.place);
                    extras.putInt("iconId", item.iconID);
                    // appContext true tells the caller this place came from the application
                    // context POIs.
                    extras.putBoolean("appContext", true);
                    intent = new Intent();
                    intent.putExtras(extras);
                    setResult(Activity.RESULT_OK, intent);
                    AnalyticsService.trackEvent("poi_selected", TAG, "place", item.place.toString());

                    finish();
                    break;
                }
                // Saved and geocoded places
                case POIListItem.TYPE_SAVED:
                case POIListItem.TYPE_VENUE:
                case POIListItem.TYPE_ADDRESS: {
                    // Address is incomplete, resolve it by reverse geocoding first
                    if (item.place.hasIncompleteAddress()) {
                        showPleaseWait();
                        getAddressForSelectedPlace(item.place, item.iconID);
                    } else {
                        extras.putSerializable("place", item.place);
                        extras.putInt("iconId", item.iconID);
                        extras.putBoolean("appContext", false);
                        intent = new Intent();
                        intent.putExtras(extras);
                        setResult(Activity.RESULT_OK, intent);
                        AnalyticsService.trackEvent("poi_selected", TAG, "place", item.place.toString());

                        finish();
                    }
                    break;
                }
                // Current pin location
                case POIListItem.TYPE_CURRENT_LOCATION: {
                    // Returns pinInfoInitial, the Place the caller passed in, rather than the
                    // row's place; the analytics event still logs the row's place.
                    extras.putSerializable("place", pinInfoInitial);
                    extras.putInt("iconId", item.iconID);
                    extras.putBoolean("appContext", false);
                    intent = new Intent();
                    intent.putExtras(extras);
                    setResult(Activity.RESULT_OK, intent);
                    AnalyticsService.trackEvent("poi_selected", TAG, "place", item.place.toString());

                    finish();
                    break;
                }
                // Hint on how addresses are found
                case POIListItem.TYPE_SEARCHING_ADDRESS:
                    showOKDialog(getString(R.string.map_poi_address_finding_title),
                                 getString(R.string.map_poi_address_finding_body));
                    break;
                // There currently is no geocode position pin for the address search.
                case POIListItem.TYPE_NOT_FOUND:
                    showOKDialog(getString(R.string.map_poi_no_address_found_title),
                                 getString(R.string.map_poi_no_address_found_body));
                    break;
                // Hint on how locations are found
                case POIListItem.TYPE_SEARCHING_POI:
                    showOKDialog(getString(R.string.map_poi_finding_title),
                                 getString(R.string.map_poi_finding_body));
                    break;
                // No saved locations
                case POIListItem.TYPE_NO_SAVED_LOCATIONS:
                    // Tapping the no-saved-locations row does nothing.
                    break;
                default:
                    break;
            }
        }
    };

    private final AbsListView.OnScrollListener poiListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int state) {
            // Hides the keyboard once the user starts dragging the list.
            if (state == SCROLL_STATE_TOUCH_SCROLL) {
                hideKeyboard();
            }
        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Home and Back presses are consumed on key down, so the framework's default Back handling
        // never runs.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // A Back release, real or synthesized, cancels the selection and closes the
                    // screen.
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return true;
            }
        }
        // All other keys go through normal dispatch.
        return super.dispatchKeyEvent(event);
    }
}
