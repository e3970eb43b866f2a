/*
 * Shows a list of the user's payment methods where they can add a card, delete one, make one the
 * default, or pick one to hand back to the caller for a ride. The static create helpers pack flags
 * into Intent extras, and onCreate reads them into fields that steer every later branch; it also
 * wires the list adapter, the delete action and the row-click handler. onUpdate rebuilds the whole
 * row list from the cached PaymentMethods vector, the credit balance and the PLC programs, and is
 * called from onStart and from each network listener when a request ends. Click handling maps
 * positions back to rows using the same layout onUpdate builds, so the two must change together.
 * Results go back through setResult, with CC_SELECTED_TOKEN holding the chosen or newly added card
 * token.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.rensato.ListViewItem;
import com.rensato.ListViewItemAdapter;
import com.rensato.ListViewItemBase;
import com.rensato.OnClickCallback;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.PlcProgram;
import com.rensato.models.Ride;
import com.rensato.net.PaymentMethods;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Display a list of payment methods available to the user. The user can add a new payment method,
 * delete an existing one, or select one as the default or for the current ride.
 */
public class PaymentSettingsActivity extends BaseFragmentActivity
{
	/**
	 * Result extra key for the chosen or newly added card token, set both when a card row is
	 * tapped in selection mode and after an add when destroyAfterAdd is true.
	 */
	public static final String CC_SELECTED_TOKEN = "ccSelectedToken";

    private static final String CREDIT_BALANCE_KEY_PARAM = "CreditBalanceAmount";
    private static final String PLC_PROGRAMS_PARAM = "plc_programs";
    private static final String ALLOW_BACK_KEY_PARAM = "allowBackKey";
    private static final String DESTROY_AFTER_ADD_PARAM = "destroyAfterAdd";
    private static final String CHECK_FOR_RIDE_ON_TRASH_KEY_PARAM = "checkForRideOnTrash";
    private static final String IS_RIDE_PAYMENT_SELECTION_PARAM = "isRidePaymentSelection";
    private static final String IS_RIDE_OPTION_PAYMENT_SELECTION_PARAM = "isRideOptionPaymentSelection";

    /**
     * Row id (mId) of the reload row, which the click handler matches before any position check;
     * other rows built in onUpdate use -1 except the PLC add rows.
     */
    private static final int REFRESH_ACCOUNTS = 0;

    /**
     * Row id of each per-program add row; such a row carries its PlcProgram in mExtra.
     */
    private static final int PLC_CARD_ADD = 1;

    /**
     * Starts the screen without waiting for a result, and leaves both ride-selection flags false,
     * so tapping a card changes the default instead of returning it. A nonzero creditBalanceAmount
     * adds a credit row at the top.
     */
    public static void create(Context context, boolean destroyAfterAdd, boolean allowBackKey, int creditBalanceAmount,
            boolean checkForRideOnTrash, ArrayList<PlcProgram> plcPrograms)
    {
        Intent intent = new Intent(context, PaymentSettingsActivity.class);
        intent.putExtra(DESTROY_AFTER_ADD_PARAM, destroyAfterAdd);
        intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
        intent.putExtra(CREDIT_BALANCE_KEY_PARAM, creditBalanceAmount);
        intent.putExtra(CHECK_FOR_RIDE_ON_TRASH_KEY_PARAM, checkForRideOnTrash);
        intent.putParcelableArrayListExtra(PLC_PROGRAMS_PARAM, plcPrograms);

        tryStartActivity(context, intent, PaymentSettingsActivity.class);
    }

    /**
     * Starts for a result, in picking mode when isRidePaymentSelection is true. The credit balance
     * is forced to 0, so no credit row is shown and the add row sits at position 0;
     * checkForRideOnTrash stays false, so deleting skips the current-ride check.
     */
    public static void createForResult(Activity activity, int requestCode, boolean destroyAfterAdd,
            boolean allowBackKey, boolean isRidePaymentSelection, ArrayList<PlcProgram> plcPrograms)
    {
        Intent intent = new Intent(activity, PaymentSettingsActivity.class);
        intent.putExtra(DESTROY_AFTER_ADD_PARAM, destroyAfterAdd);
        intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
        intent.putExtra(CREDIT_BALANCE_KEY_PARAM, 0);
        intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, isRidePaymentSelection);
        intent.putParcelableArrayListExtra(PLC_PROGRAMS_PARAM, plcPrograms);

        tryStartActivityForResult(activity, intent, requestCode, PaymentSettingsActivity.class);
    }

    /**
     * Ride-options variant: a picked token is always returned, but because
     * IS_RIDE_OPTION_PAYMENT_SELECTION_PARAM is true the pick is never written into
     * SessionService, and after an add the screen stays open since destroyAfterAdd is false.
     */
    public static void createForRideOptions(Activity activity, int requestCode, int creditBalanceAmount,
            ArrayList<PlcProgram> plcPrograms)
    {
        Intent intent = new Intent(activity, PaymentSettingsActivity.class);
        intent.putExtra(DESTROY_AFTER_ADD_PARAM, false);
        intent.putExtra(ALLOW_BACK_KEY_PARAM, true);
        intent.putExtra(CREDIT_BALANCE_KEY_PARAM, creditBalanceAmount);
        intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, true);
        intent.putExtra(IS_RIDE_OPTION_PAYMENT_SELECTION_PARAM, true);
        intent.putParcelableArrayListExtra(PLC_PROGRAMS_PARAM, plcPrograms);

        tryStartActivityForResult(activity, intent, requestCode, PaymentSettingsActivity.class);
    }

	// List adapter and data arrays
	private ListViewItemAdapter mListAdapter;

	/**
	 * Runs the delayed re-enable after a default change; onDestroy clears its callbacks and sets
	 * it to null, and setDefaultListener checks for null before posting.
	 */
	private Handler paymentSettingsHandler = new Handler();
	/**
	 * When true, onUpdate appends a reload row; a failed fetch sets it, and a successful fetch or
	 * delete clears it.
	 */
	private boolean mHaveRefreshItem = false;
	private boolean allowBackKey = true;
	private boolean destroyAfterAdd = false;
    private int creditsBalanceAmount = 0;
    private boolean checkForRideOnTrash = false;
    private boolean isRidePaymentSelection = false;
    private boolean isRideOptionPaymentSelection = false;
    private ArrayList<PlcProgram> plcPrograms = new ArrayList<PlcProgram>();

    /**
     * Built once in onCreate and shared by every card row, PLC-linked ones included; each row
     * passes itself in, so the action reads that row's PaymentMethod from mExtra.
     */
    private ListViewItem.TrashAction trashActionForPaymentMethod = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_settings);

        Intent intent = getIntent();

        // These defaults match the field initialisers, so a bare Intent gives a browse-only screen
        // with a working back key.
        allowBackKey = intent.getBooleanExtra(ALLOW_BACK_KEY_PARAM, true);
        destroyAfterAdd = intent.getBooleanExtra(DESTROY_AFTER_ADD_PARAM, false);
        creditsBalanceAmount = intent.getIntExtra(CREDIT_BALANCE_KEY_PARAM, 0);
        checkForRideOnTrash = intent.getBooleanExtra(CHECK_FOR_RIDE_ON_TRASH_KEY_PARAM, false);
        isRidePaymentSelection = intent.getBooleanExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, false);
        isRideOptionPaymentSelection = intent.getBooleanExtra(IS_RIDE_OPTION_PAYMENT_SELECTION_PARAM, false);
        // getParcelableArrayListExtra returns null when the extra is missing; the fallback below
        // keeps the PLC loop in onUpdate from failing.
        plcPrograms = intent.getParcelableArrayListExtra(PLC_PROGRAMS_PARAM);
        if (plcPrograms == null) {
            plcPrograms = new ArrayList<PlcProgram>();
        }

		ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
		header.showBackIcon(allowBackKey);
		// When back is not allowed, no back action is set and the icon stays hidden;
		// dispatchKeyEvent applies the same flag to the hardware back key.
		if (allowBackKey)
		{
			header.showBackIcon(true);
			header.setBackAction(new Runnable() {
				public void run() {
			    	setResult(RESULT_CANCELED);
					finish();
				}
			});
		}

		mListAdapter = new ListViewItemAdapter(this);

		ListView view = (ListView) findViewById(R.id.payment_settings_list);
		view.setAdapter(mListAdapter);
		view.setTextFilterEnabled(false);

        // Delete flow: a confirm dialog, an optional current-ride check, the delete request, then
        // session cleanup and a rebuild of the list.
        trashActionForPaymentMethod = new ListViewItem.TrashAction() {
            @Override
            public void run(ListViewItem item) {
                // Card rows carry their PaymentMethod in mExtra; pm is final so the nested
                // listeners and dialog callbacks can use it.
                final PaymentMethod pm = (PaymentMethod) item.mExtra;

                // Shared by both delete paths below; on error the list and session are left as
                // they were.
                final PaymentMethods.Listener deletePaymentMethodListener = new PaymentMethods.Listener() {
                    public void onPaymentMethodRequestError(int requestType, int responseCode, String responseBody) {
                        hidePleaseWait();
                        showErrorResponseCodeNotify(responseCode);
                    }

                    public void onPaymentMethodRequestDone(int requestType, Object responseObject) {
                        hidePleaseWait();

                        PaymentMethod rideMethod = SessionService.getInstance().getRidePaymentMethod();
                        // If the session's ride payment method has the same token as the deleted card, it
                        // is cleared so the ride does not keep pointing at it.
                        if (rideMethod != null && rideMethod.token != null && rideMethod.token.equals(pm.token)) {
                            SessionService.getInstance().setRidePaymentMethod(null);
                        }

                        // A successful delete shows the cached list is usable again, so the reload
                        // row is dropped.
                        mHaveRefreshItem = false;
                        // When no default is left, for example after deleting the default card,
                        // initializeDefaultPaymentMethod is asked for one before the rebuild so a
                        // default label can show.
                        if (PaymentMethods.getDefaultPaymentMethod() == null) {
                            PaymentMethods.initializeDefaultPaymentMethod();
                        }

                        onUpdate();

                        App.showToast(R.string.payment_settings_card_deleted, Toast.LENGTH_SHORT);
                    }
                };

                // Nothing is deleted until the user confirms with yes.
                PaymentSettingsActivity.this.twoButtonDialog(
                        null,
                        getString(R.string.payment_settings_delete_account),
                        getString(R.string.yes),
                        new OnClickCallback("delete_payment_method_dlg_yes_button", TAG)
                        {
                            @Override
                            public void onClick() {
                                super.onClick();
                                // A row with a null PaymentMethod or an empty token does nothing
                                // on yes, and no wait indicator appears.
                                if (pm != null && !TextUtils.isEmpty(pm.token)) {
                                    showPleaseWait();
                                    // Without the ride check the delete request goes out at once;
                                    // a false return from deletePaymentMethod hides the wait
                                    // indicator here instead of leaving it up.
                                    if (!checkForRideOnTrash) {
                                        if (!PaymentMethods.getInstance().deletePaymentMethod(pm.token, deletePaymentMethodListener))
                                            hidePleaseWait();
                                    } else {
                                        // Do not delete the payment method while a ride is in progress
                                        Rides.Listener rideListener = new Rides.Listener() {

                                            @Override
                                            public void onRideRequestError(int requestType, int responseCode, String response) {
                                                hidePleaseWait();
                                                showErrorResponseCodeNotify(responseCode);
                                            }

                                            @Override
                                            public void onRideRequestDone(int requestType, Ride ride) {
                                                // A ride in progress blocks the delete: the screen
                                                // closes and SessionService restores the ride state
                                                // from the returned ride. With no ride, the delete
                                                // goes ahead as in the unchecked path.
                                                if (ride != null) {
                                                    hidePleaseWait();
                                                    finish();
                                                    SessionService.getInstance().doRecoverState(true, false, ride);
                                                } else {
                                                    if (!PaymentMethods.getInstance().deletePaymentMethod(pm.token, deletePaymentMethodListener))
                                                        hidePleaseWait();
                                                }
                                            }
                                        };

                                        // The ride query runs first, and every outcome either
                                        // hides the wait indicator itself or hands off to the
                                        // delete listener, which hides it.
                                        Rides.getInstance().getCurrentRide(rideListener);
                                    }
                                }
                            }
                        },
                        getString(R.string.no),
                        new OnClickCallback("delete_payment_method_dlg_no_button", TAG)
                        {
                            @Override
                            public void onClick() {
                                super.onClick();

                                // Do nothing
                            }
                        }).show();
            }
        };

		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Rows are matched by mId before position, and the order matters: the reload and
				// PLC add rows also sit after the add row and would otherwise be read as cards.
				ListViewItemBase item = mListAdapter.getItem(position);

				if (item.mId == REFRESH_ACCOUNTS) {
                    AnalyticsService.trackEvent("refresh_accounts_view", TAG);
					// getPaymentMethodsListener hides the indicator on both success and error.
					showPleaseWait();
			 
			 	    // Fetch the user's list of payment methods.
					PaymentMethods.getInstance().getPaymentMethods(getPaymentMethodsListener);

				} else if (item.mId == PLC_CARD_ADD) {
                    PlcProgram plcProgram = (PlcProgram) item.mExtra;
                    AnalyticsService.trackEvent("add_plc_account_view", TAG);
                    // Opens the card screen for this program's row; its result comes back to
                    // onActivityResult under ADD_PAYMENT_REQUEST_CODE.
                    AddCardPaymentMethodActivity.createForResult(PaymentSettingsActivity.this, R.id.ADD_PAYMENT_REQUEST_CODE, true, false, plcProgram);

                } else {
                    // The offset is the add row's position, which matches onUpdate putting the
                    // credit row first only for a nonzero balance. Example: a balance of 500 gives
                    // offset 1, so position 0 (credits) does nothing, 1 opens the add screen and 2
                    // onward are cards; a balance of 0 gives offset 0 and cards start at 1.
                    int paymentMethodsOffset = (creditsBalanceAmount == 0) ? 0 : 1;
                    if (position == paymentMethodsOffset) {
                        AnalyticsService.trackEvent("add_accounts_view", TAG);
                        AddPaymentMethodActivity.createForResult(PaymentSettingsActivity.this, R.id.ADD_PAYMENT_REQUEST_CODE, true, false);
                    } else if (position > paymentMethodsOffset){
                        final PaymentMethod paymentMethod = (PaymentMethod) item.mExtra;
                        AnalyticsService.trackEvent("select_payment_method" + paymentMethod.type, TAG);

                        // Declined or expired cards are drawn struck out and ignore taps.
                        if (!paymentMethod.declined && !paymentMethod.isExpired()) {
                            if (isRidePaymentSelection) {
                                // In ride-options mode the token is only returned, and the
                                // session's ride card is left unchanged.
                                if (!isRideOptionPaymentSelection) {
                                    SessionService.getInstance().setRidePaymentMethod(paymentMethod);
                                }

                                Intent intent = new Intent();
                                intent.putExtra(CC_SELECTED_TOKEN, paymentMethod.token);
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Outside selection mode a tap makes the card the default; tapping
                                // the card that is already default sends no request.
                                if (!paymentMethod.defaultPayment) {
                                    changeDefaultPaymentMethod(paymentMethod);
                                }
                            }
                        }
                    }
                }
			}
		});
	}

    /**
     * Used by onStart and by the reload row, and it ignores callbacks for other request types. On
     * error it shows the reload row so the user can retry; on success it hides it; both outcomes
     * rebuild the list from the cache.
     */
    PaymentMethods.Listener getPaymentMethodsListener = new PaymentMethods.Listener() {
        public void onPaymentMethodRequestError(int requestType, int responseCode, String responseBody) {
            if (requestType == PaymentMethods.CMD_GET_PAYMENT_METHODS) {
                hidePleaseWait();

                mHaveRefreshItem = true;
                onUpdate();

                App.showToast("onPaymentMethodRequestError", Toast.LENGTH_SHORT);
                showErrorResponseCodeNotify(responseCode);
            }
        }

        public void onPaymentMethodRequestDone(int requestType, Object responseObject) {
            if (requestType == PaymentMethods.CMD_GET_PAYMENT_METHODS) {
                hidePleaseWait();

                mHaveRefreshItem = false;
                onUpdate();
            }
        }
    };

	/**
	 * changeDefaultPaymentMethod disables the list before the request. It is enabled again here,
	 * after a delay of 2500 ms that lets the toast show first, or at once on error.
	 */
	PaymentMethods.Listener setDefaultListener = new PaymentMethods.Listener() {
		// On success the list is rebuilt at once, while re-enabling it and the optional finish
		// wait for the delayed runnable; view is looked up first so that runnable can use it.
		public void onPaymentMethodRequestDone(int requestType, Object responseObject) {
			final ListView view = (ListView) findViewById(R.id.payment_settings_list);
			hidePleaseWait();
			onUpdate();
			App.showToast(R.string.default_changed, Toast.LENGTH_SHORT);
			// The handler is null after onDestroy, so no runnable is posted on a destroyed screen.
			if (paymentSettingsHandler != null)
			paymentSettingsHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// destroyAfterAdd also closes the screen after a default change, returning
					// RESULT_OK with no token extra.
					if(destroyAfterAdd){
					    setResult(RESULT_OK);
					    finish();
					}
					view.setEnabled(true);
					
				}
			}, 2500);

		}
		// The error path re-enables the list at once, since changeDefaultPaymentMethod disabled it
		// before the request.
		public void onPaymentMethodRequestError(int requestType, int responseCode, String responseBody) {
			hidePleaseWait();
			((ListView) findViewById(R.id.payment_settings_list)).setEnabled(true);
			showErrorResponseCodeNotify(responseCode);
		}
	};

	/**
	 * Handles a card-posting request. A 400 body is parsed with Gson as a PaymentError, and its
	 * title and message are shown when the message is non-empty, else a generic card-validation
	 * dialog; other codes go to the shared notifier. On success the returned card goes to
	 * updateDefaultPaymentMethod and the list is rebuilt.
	 */
	private PaymentMethods.Listener postPaymentListener = new PaymentMethods.Listener() {
		
		@Override
		public void onPaymentMethodRequestError(int requestType, int responseCode, String responseBody) {
			hidePleaseWait();
			if (responseCode == 400) {
				PaymentMethod.PaymentError error = App.getGson().fromJson(responseBody, PaymentMethod.PaymentError.class);
				 if (!TextUtils.isEmpty(error.user_presentable_message)) {
					 showOKDialog(error.user_presentable_title, error.user_presentable_message);
			     }
				 else {
					 showOKDialog(getString(R.string.register_card_error_validate_card_title), getString(R.string.register_card_error_validate_card_body));
				 }
			}
			else {
				 showErrorResponseCodeNotify(responseCode);
			}
		}
		
		@Override
		public void onPaymentMethodRequestDone(int requestType, Object responseObject) {
			hidePleaseWait();
			PaymentMethods.updateDefaultPaymentMethod((PaymentMethod)responseObject);
			onUpdate();
		}
	};

	@Override
	public void onStart() {
		super.onStart();

        setTitle(getString(R.string.app_name) + ": " + getString(R.string.payment_settings_screen_title));

        // A null cache means nothing has been fetched yet, so the list is loaded over the network;
        // otherwise the cache is shown as is. Because onStart runs again when a started activity
        // closes, this also rebuilds the rows on return.
        if (PaymentMethods.getCachedPaymentMethods() == null) {

            showPleaseWait();
            PaymentMethods.getInstance().getPaymentMethods(getPaymentMethodsListener);

        } else {

            onUpdate();
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        // The raw request code goes through the base class's convertRequestCode before it is
        // compared with ADD_PAYMENT_REQUEST_CODE.
        int convertedRequestCode = convertRequestCode(requestCode);
		LogService.d(TAG, "onActivityResult requestCode: " + convertedRequestCode + " resultCode: " + resultCode + " data: " + data );

        // Only add results with destroyAfterAdd are handled here; otherwise the screen stays open
        // and onStart rebuilds it. The result is set whatever resultCode is: with no data the
        // token is "", and a missing extra gives null from getStringExtra.
        if ((convertedRequestCode == R.id.ADD_PAYMENT_REQUEST_CODE) && destroyAfterAdd)
        {
            String ccToken = "";
            if (data != null) {
                ccToken = data.getStringExtra("ccAddedToken");
            }
            Intent intent = new Intent().putExtra(CC_SELECTED_TOKEN, ccToken);
            setResult(RESULT_OK, intent);

            // Mirrors the tap path: in plain ride selection the added card becomes the session's
            // ride card, while ride-options mode and an empty or null token leave the session
            // alone.
            if (isRidePaymentSelection && !isRideOptionPaymentSelection && !TextUtils.isEmpty(ccToken)) {
                PaymentMethod paymentMethod = PaymentMethods.getPaymentMethodWithToken(ccToken);
                SessionService.getInstance().setRidePaymentMethod(paymentMethod);
            }

            finish();
        }
	}

	@Override
	public void onDestroy() {
	    // Dropping queued callbacks stops the 2500 ms runnable from finishing or touching the list
	    // after destroy; the null then marks the handler as gone for setDefaultListener.
	    if (paymentSettingsHandler != null) {
	        paymentSettingsHandler.removeCallbacksAndMessages(null);
	        paymentSettingsHandler = null;
	    }
		super.onDestroy();
	}

	/**
	 * The list stays disabled until setDefaultListener re-enables it, so a second tap cannot start
	 * another default change while one is pending.
	 */
	private void changeDefaultPaymentMethod(PaymentMethod paymentMethod){
        ListView list = (ListView) findViewById(R.id.payment_settings_list);
		showPleaseWait();
		list.setEnabled(false);
		PaymentMethods.getInstance().setDefaultPaymentMethod(paymentMethod, setDefaultListener);

	}
	
	/**
	 * Rebuild the list of credits, payment methods and PLC programs shown on the screen.
	 */
	private void onUpdate() {

		// Row order is: the credit row if the balance is nonzero, the add row, cards linked to no
		// PLC program, then for each program its add row followed by its linked cards, and last
		// the reload row when mHaveRefreshItem is set. The click handler's position offset relies
		// on the first two.
		List<ListViewItemBase> adapterData = new ArrayList<ListViewItemBase>();
		if (creditsBalanceAmount != 0) {
            String priceString = CurrencyUtils.formatAmount(creditsBalanceAmount, App.applicationContext.getCurrency());
            String cardName = getString(R.string.payment_settings_credit_amount, priceString);
            ListViewItem item = new ListViewItem(cardName, null, -1, R.drawable.ic_coins_gray);
            item.setTextBold(false);
            adapterData.add(item);
        }
		ListViewItem item;
		//Add payment method
		item = new ListViewItem(getString(R.string.payment_settings_add_account), null, -1, R.drawable.ic_settings_tip);
		item.setTextBold(false);
		item.setTextColorById(R.color.red_scheme);
		adapterData.add(item);

		// list the existing cards
		Vector<PaymentMethod> paymentMethods = PaymentMethods.getCachedPaymentMethods();
		if (paymentMethods != null) {
            // Locking the shared vector keeps it from changing between size and get, which are
            // separate calls.
            synchronized(paymentMethods) {
                for (int j = 0; j < paymentMethods.size(); j++) {
                    PaymentMethod paymentMethod = paymentMethods.get(j);
                    // PLC-linked cards are listed later, under their own program.
                    if (paymentMethod.isLinkedToPlcProgram()) {
                        continue;
                    }
                    if (paymentMethod.declined || paymentMethod.isExpired()) {

                        item = new ListViewItem(paymentMethod.getAlias() + " ... " + paymentMethod.getMask(), null, -1, paymentMethod.getIcon(), -1, paymentMethod);
                        item.setGreyedOut(true);
                        item.setStrikesOut(true);
                        item.setTextBold(false);
                        item.setRightText(paymentMethod.declined ? getString(R.string.payment_settings_declined) : getString(R.string.payment_settings_expired));
                    } else {
                        item = new ListViewItem(paymentMethod.getAlias() + " ... " + paymentMethod.getMask(), null, -1, paymentMethod.getIcon(), -1, paymentMethod);
                        item.setTextBold(false);
                    }
                    // This is set after the declined or expired text, so a default card shows the
                    // default label instead.
                    if(paymentMethod != null && paymentMethod.defaultPayment){
                        item.setRightText(getString(R.string.payment_settings_default));
                    }

                    // Set the trash action
                    item.setTrashAction(trashActionForPaymentMethod);

                    adapterData.add(item);
                }
            }
        }

        // Each program gets its add row even when the cache is null.
        for (final PlcProgram plcProgram : plcPrograms) {
            item = new ListViewItem(getString(R.string.payment_settings_add_plc_account, plcProgram.plc_program_name_in_ui), null, PLC_CARD_ADD, R.drawable.ic_settings_tip, plcProgram);
            item.setTextBold(false);
            item.setTextColorById(R.color.red_scheme);
            adapterData.add(item);

            if (paymentMethods != null) {
                synchronized (paymentMethods) {
                    for (int j = 0; j < paymentMethods.size(); j++) {
                        PaymentMethod paymentMethod = paymentMethods.get(j);
                        // The whole cache is scanned for each program, so a card appears under
                        // every program for which isLinkedToPlcProgram is true.
                        if (!paymentMethod.isLinkedToPlcProgram(plcProgram))
                            continue;
                        if (paymentMethod.declined || paymentMethod.isExpired()) {
                            item = new ListViewItem(plcProgram.plc_program_name_in_ui + " ... " + paymentMethod.getMask(), null, -1, "{fa-credit-card}", paymentMethod);
                            item.setGreyedOut(true);
                            item.setStrikesOut(true);
                            item.setTextBold(false);
                            item.setRightText(paymentMethod.declined ? getString(R.string.payment_settings_declined) : getString(R.string.payment_settings_expired));
                        } else {
                            item = new ListViewItem(plcProgram.plc_program_name_in_ui + " ... " + paymentMethod.getMask(), null, -1, "{fa-credit-card}", paymentMethod);
                            item.setTextBold(false);
                        }
                        if(paymentMethod != null && paymentMethod.defaultPayment){
                            item.setRightText(getString(R.string.payment_settings_default));
                        }

                        // Set the trash action
                        item.setTrashAction(trashActionForPaymentMethod);

                        adapterData.add(item);
                    }
                }
            }
        }

        // If refresh credit card item is required, add it to the list. 
        if(mHaveRefreshItem){ 
            // The reload row carries REFRESH_ACCOUNTS as its id, which the click handler matches
            // to fetch the list again.
            item = new ListViewItem(getString(R.string.payment_select_account_reload), null,
                    REFRESH_ACCOUNTS);
            item.setTextBold(false);
            item.setTextColorById(R.color.red_scheme);
            adapterData.add(item);
        }
		// The adapter data is replaced as a whole, so rows from an earlier build never linger.
		mListAdapter.setData(adapterData);
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
	    // If the home button or back button is pressed, return without doing further processing.
	    if ((event.getAction() == KeyEvent.ACTION_DOWN))
		{
		    // HOME and BACK presses are consumed on ACTION_DOWN, so only the release can act.
		    if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME) || (event.getKeyCode() == KeyEvent.KEYCODE_BACK))
		    {
				return true;
			}
		}
	    else if ((event.getAction() == KeyEvent.ACTION_UP))
	    {
			if (event.getKeyCode() == KeyEvent.KEYCODE_HOME)
			{
                return true;
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				// If we are not allowed to go back then leave without doing anything.
				if (allowBackKey)
                {
                    // Back closes the screen as cancelled only when allowed; true is returned
                    // either way, so the base class never handles back.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                return true;
		    }
		}

		// All other keys and actions pass through to the base class unchanged.
		return super.dispatchKeyEvent(event);
	}
}
