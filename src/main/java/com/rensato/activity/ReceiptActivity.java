/*
 * Shows the receipt for one ride, read from the shared session, with the driver, the cab, the
 * payment method and a list of charge rows. The invoice is flattened into mReceiptItems, which the
 * inner adapter reads on each draw. The row layout depends on whether every invoice item was
 * charged by card or part of the fare was paid to the driver. While payment is pending, the
 * gratuity row opens the tip screen; its result is sent as a gratuity update, and the ride the
 * server returns replaces the local one and is passed back to the session. The activity listens
 * for ride updates and for a ride parameter from onCreate, and stops listening in finish and
 * onDestroy.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.SessionService;
import com.rensato.models.Invoice;
import com.rensato.models.PaymentMethod;
import com.rensato.models.ReceiptListItem;
import com.rensato.models.Ride;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;

public class ReceiptActivity extends BaseActivity implements ActivityController.RideUpdateListener {

    /**
     * Key for the parameter this screen listens to; onParameterUpdate compares against this
     * constant by reference.
     */
    public static final String RIDE_PARAMETER = "ReceiptActivity_Ride";
    /**
     * Result extra set on back navigation, carrying whether the tip link was still offered.
     */
    public static final String SHOW_TIP = "ReceiptActivity_showTip";
    /**
     * Boolean extra set by create and read by showEmailReceipt; when it is absent, the email row
     * stays hidden.
     */
    public static final String SHOW_EMAIL_RECEIPT = "showEmailReceipt";

    /**
     * Current ride; replaced by rideUpdate, onParameterUpdate and a successful gratuity update,
     * and a null replacement closes the screen.
     */
    private Ride ride;
    /**
     * Whether the gratuity row offers the tip link; taken from isPaymentPending and cleared when
     * the server rejects a tip because of the ride's status.
     */
    private boolean showTip;
    /**
     * The single row list the adapter reads; it is cleared and refilled in place, so every new
     * adapter sees the latest ride.
     */
    private ArrayList<ReceiptListItem> mReceiptItems = new ArrayList<ReceiptListItem>();

    /**
     * Rebuilds the rows from the current invoice. With no ride or no invoice it returns before
     * clearing, so any rows from the previous build stay on screen.
     */
    private void buildReceiptItemsArray() {
        if (ride == null || ride.invoice == null) {
            return;
        }
        mReceiptItems.clear();
        if (ride.invoice.isAllItemsBeCharged()) {
            buildViewForAllChargesByCC();
        } else {
            buildViewForPayedDirectlyToDriver();
        }
    }


    /**
     * Card-paid layout: one row per charge in invoice order, then a minus row for credits if any
     * were applied, then a bold total. For example, transportation 20.00 and gratuity 4.00 with
     * 5.00 credits give three plain rows and then the total.
     */
    private void buildViewForAllChargesByCC() {
        for (Invoice.Charge charge : ride.invoice.charges) {
            mReceiptItems.add(new ReceiptListItem(convertCategoryToDisplayText(charge.category),
                    charge.category,
                    charge.totalAmountBeforeDiscount,
                    charge.totalAmount,
                    false,
                    false));
        }
        if (ride.invoice.creditBalanceApplied()) {
            mReceiptItems.add(new ReceiptListItem(getString(R.string.payment_successful_category_credits),
                    "",
                    ride.invoice.creditsUsed,
                    ride.invoice.creditsUsed,
                    false,
                    true));
        }
        // The total is taken as given by the invoice, not summed from the rows: the final net fare
        // once the ride is completed, the pending net fare before that.
        int total = ride.isCompleted() ? ride.invoice.netFare : ride.invoice.pendingNetFare;
        mReceiptItems.add(new ReceiptListItem(getString(R.string.total),
                "",
                total,
                total,
                true,
                false));
    }

    /**
     * Driver-paid layout, in this row order: the charges paid to the driver, a bold subtotal, the
     * same subtotal as a minus "paid to driver" row, the service fee, the guaranteed tip, credits,
     * and a bold total charged.
     */
    private void buildViewForPayedDirectlyToDriver() {
        for (Invoice.Charge charge : ride.invoice.charges) {
            // The service fee is left out of the first pass because it is added later, after the
            // driver-paid rows.
            if (!"flywheel_service_fee".equals(charge.category)) {
                // A guaranteed tip is charged rather than paid to the driver, so its gratuity row
                // is added later under the guaranteed-tip label.
                if (ride.isGuaranteedTip() && "gratuity".equals(charge.category)) {
                    // do nothing
                } else {
                    mReceiptItems.add(new ReceiptListItem(convertCategoryToDisplayText(charge.category),
                            charge.category,
                            charge.totalAmountBeforeDiscount,
                            charge.totalAmount,
                            false,
                            false));
                }
            }
        }

        // Only transportation, tolls and extras count toward the subtotal, plus gratuity when it
        // is not guaranteed. Bonus or experience_fee rows are listed above but not summed. For
        // example, transportation 2000, tolls 300 and a non-guaranteed gratuity of 400 give 2700.
        int subTotal = ride.invoice.getTotalAmount("transportation")
                + ride.invoice.getTotalAmount("tolls")
                + ride.invoice.getTotalAmount("extras");
        if(!ride.isGuaranteedTip()) {
            subTotal += ride.invoice.getTotalAmount("gratuity");
        }

        mReceiptItems.add(new ReceiptListItem(getString(R.string.subtotal),
                "",
                subTotal,
                subTotal,
                true,
                false));

        // The same subtotal again, shown as a minus, not bold, to show that this amount went to
        // the driver and not to the card.
        mReceiptItems.add(new ReceiptListItem(getString(R.string.total_paid_to_the_driver),
                "",
                subTotal,
                subTotal,
                false,
                true));

        // The service fee row is added only when the invoice has a charge in that category.
        Invoice.Charge flywheelServiceFee = ride.invoice.getChargeByCategory("flywheel_service_fee");
        if (null != flywheelServiceFee) {
            mReceiptItems.add(new ReceiptListItem(convertCategoryToDisplayText(flywheelServiceFee.category),
                    flywheelServiceFee.category,
                    flywheelServiceFee.totalAmountBeforeDiscount,
                    flywheelServiceFee.totalAmount,
                    false,
                    false));
        }

        final Invoice.Charge gratuity = ride.invoice.getChargeByCategory("gratuity");

        // The gratuity row keeps the category "gratuity", so getView can still attach the tip link
        // to it.
        if (ride.isGuaranteedTip() && gratuity != null) {

            mReceiptItems.add(new ReceiptListItem(getString(R.string.guaranteed_tip),
                    gratuity.category,
                    gratuity.totalAmountBeforeDiscount,
                    gratuity.totalAmount,
                    false,
                    false));
        }

        if (ride.invoice.creditBalanceApplied()) {
            mReceiptItems.add(new ReceiptListItem(getString(R.string.payment_successful_category_credits),
                    "",
                    ride.invoice.creditsUsed,
                    ride.invoice.creditsUsed,
                    false,
                    true));
        }

        // Nothing is charged when the invoice marks every item as not charged. Otherwise the
        // charge is the service fee plus the gratuity when it is guaranteed. For example, a fee of
        // 150 and a guaranteed tip of 400 give 550.
        int totalCharged;
        if (ride.invoice.isAllItemsNotCharged()) {
            totalCharged = 0;
        } else {
            totalCharged = ride.invoice.getTotalAmount("flywheel_service_fee");
            if(ride.isGuaranteedTip()) {
                totalCharged += ride.invoice.getTotalAmount("gratuity");
            }
        }

        mReceiptItems.add(new ReceiptListItem(getString(R.string.total_charged),
                "",
                totalCharged,
                totalCharged,
                true,
                false));
    }

    /**
     * Draws rows from the activity's mReceiptItems field, which updateListView refills just before
     * it builds each new adapter.
     */
    private class ChargeAdapter extends BaseAdapter {


        public ChargeAdapter(ArrayList<ReceiptListItem> list) {

        }


        @Override
        public int getCount() {
            // An empty list gives zero rows.
            return mReceiptItems != null ? mReceiptItems.size() : 0;
        }

        @Override
        public Object getItem(int index) {
            return mReceiptItems != null ? mReceiptItems.get(index) : null;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its ID; the IDs are not stable across rebuilds.
            return position;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            ReceiptListItem item = (ReceiptListItem) getItem(index);
            Invoice invoice = ride.invoice;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.receipt_charge, null);
            }

            resetViewToDefault(convertView);

            TextView categoryView = (TextView) convertView.findViewById(R.id.charge_category);
            TextView amountView = (TextView) convertView.findViewById(R.id.charge_amount);
            TextView amountTextViewBeforeDiscount = (TextView) convertView.findViewById(R.id.charge_amount_before_discount);

            // Bold rows are the subtotal, total and total-charged rows set by the builders.
            if (item.mIsBold) {
                categoryView.setTypeface(UI.fontSemibold);
                categoryView.setTextColor(App.getContext().getResources().getColor(R.color.black));
                amountView.setTextColor(App.getContext().getResources().getColor(R.color.black));
                amountView.setTypeface(UI.fontSemibold);
            }

            categoryView.setText(item.mName);

            String tempTextAmount = CurrencyUtils.formatAmount(item.mTotal, App.applicationContext.getCurrency());
            // Minus rows are credits and "paid to driver"; only the displayed text gets the minus
            // sign, the stored amount does not.
            amountView.setText(item.mIsMinus ? "-" + tempTextAmount : tempTextAmount);

            // The tip link appears only on rows with the gratuity category, and only while payment
            // is pending and showTip is set. The guaranteed-tip row also qualifies.
            if ("gratuity".equals(item.mCategory)) {
                if (ride.isPaymentPending()) {
                    showTipOption(convertView, showTip);
                } else {
                    showTipOption(convertView, false);
                }
            } else {
                showTipOption(convertView, false);
            }

            // Equal amounts mean no discount, so the struck-through original is hidden. For
            // example, 2000 before and 1500 after shows 15.00 with a struck 20.00 beside it.
            if (item.mTotal == item.mAmountBeforeDiscount) {
                amountTextViewBeforeDiscount.setVisibility(View.GONE);
                return convertView;
            }

            amountTextViewBeforeDiscount.setVisibility(View.VISIBLE);
            tempTextAmount = CurrencyUtils.formatAmount(item.mAmountBeforeDiscount, App.applicationContext.getCurrency());
            amountTextViewBeforeDiscount.setText(tempTextAmount);
            // Strike-through is added on top of the main amount's paint flags.
            amountTextViewBeforeDiscount.setPaintFlags(amountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            return convertView;
        }


        /**
         * Restores a recycled row to light, default-coloured text, hides the pre-discount amount,
         * and removes the tip link and its click listener.
         */
        private void resetViewToDefault(View convertView) {
            TextView categoryView = (TextView) convertView.findViewById(R.id.charge_category);
            TextView amountView = (TextView) convertView.findViewById(R.id.charge_amount);
            TextView amountTextViewBeforeDiscount = (TextView) convertView.findViewById(R.id.charge_amount_before_discount);

            convertView.setVisibility(View.VISIBLE);

            categoryView.setTypeface(UI.fontLight);
            categoryView.setTextColor(getResources().getColor(R.color.default_text_color));
            categoryView.setVisibility(View.VISIBLE);

            amountView.setTypeface(UI.fontLight);
            amountView.setTextColor(getResources().getColor(R.color.default_text_color));
            amountView.setVisibility(View.VISIBLE);

            amountTextViewBeforeDiscount.setTypeface(UI.fontLight);
            amountTextViewBeforeDiscount.setTextColor(getResources().getColor(R.color.default_text_color));
            amountTextViewBeforeDiscount.setVisibility(View.GONE);

            showTipOption(convertView, false);
            UI.applyCustomFont(convertView);
        }

        /**
         * Sets a driver-paid, guaranteed-tip row directly from the invoice by position rather than
         * from mReceiptItems. Positions count from the number of charges, plus one when credits
         * apply. For example, 3 charges with credits give arraySize 4: position 6 is total
         * charged, 5 paid to driver, 4 the service fee, 3 the subtotal, 2 credits, and 0–1 are
         * charges.
         */
        private void buildViewForGTRidePayedDirectlyToDriver(View convertView, Invoice invoice, int index) {

            TextView categoryView = (TextView) convertView.findViewById(R.id.charge_category);
            TextView amountView = (TextView) convertView.findViewById(R.id.charge_amount);
            TextView amountTextViewBeforeDiscount = (TextView) convertView.findViewById(R.id.charge_amount_before_discount);

            int arraySize = invoice.charges.size();
            if (invoice.creditBalanceApplied()) {
                arraySize++;
            }

            if (index == arraySize + 2) {
                categoryView.setText(R.string.total_charged);
                categoryView.setTypeface(UI.fontSemibold);
                categoryView.setTextColor(App.getContext().getResources().getColor(R.color.black));

                int totalCharged;
                if (invoice.isAllItemsNotCharged()) {
                    totalCharged = 0;
                } else {
                    totalCharged = invoice.getTotalAmount("flywheel_service_fee");
                    // Here the gratuity is always added to the service fee, with no check on
                    // whether the tip is guaranteed.
                    totalCharged += invoice.getTotalAmount("gratuity");
                }

                amountView.setText(CurrencyUtils.formatAmount(totalCharged,
                        App.applicationContext.getCurrency()));
                amountView.setTextColor(App.getContext().getResources().getColor(R.color.black));
                amountView.setTypeface(UI.fontSemibold);
            } else if (index == arraySize + 1) {
                categoryView.setText(R.string.total_paid_to_the_driver);
                showTipOption(convertView, false);
                // This subtotal counts only transportation and gratuity.
                int subTotal = invoice.getTotalAmount("transportation");
                subTotal += invoice.getTotalAmount("gratuity");
                amountView.setText("-" + CurrencyUtils.formatAmount(subTotal,
                        App.applicationContext.getCurrency()));
            } else if (index == arraySize) {
                Invoice.Charge flywheelServiceFee = invoice.getChargeByCategory("flywheel_service_fee");
                if (null != flywheelServiceFee) {
                    categoryView.setText(convertCategoryToDisplayText(flywheelServiceFee.category));
                    showTipOption(convertView, false);
                    amountView.setText(CurrencyUtils.formatAmount(flywheelServiceFee.totalAmount,
                            App.applicationContext.getCurrency()));

                    if (flywheelServiceFee.totalAmount == flywheelServiceFee.totalAmountBeforeDiscount) {
                        amountTextViewBeforeDiscount.setVisibility(View.GONE);
                        return;
                    }

                    amountTextViewBeforeDiscount.setVisibility(View.VISIBLE);
                    amountTextViewBeforeDiscount.setText(CurrencyUtils.formatAmount(flywheelServiceFee.totalAmountBeforeDiscount,
                            App.applicationContext.getCurrency()));
                    amountTextViewBeforeDiscount.setPaintFlags(amountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            } else if (index == arraySize - 1) {
                categoryView.setText(R.string.subtotal);
                categoryView.setTypeface(UI.fontSemibold);
                amountView.setTextColor(App.getContext().getResources().getColor(R.color.black));
                amountView.setTypeface(UI.fontSemibold);
                categoryView.setTextColor(App.getContext().getResources().getColor(R.color.black));
                showTipOption(convertView, false);
                int subTotal = invoice.getTotalAmount("transportation");
                subTotal += invoice.getTotalAmount("gratuity");
                amountView.setText(CurrencyUtils.formatAmount(subTotal,
                        App.applicationContext.getCurrency()));
            } else {
                // The credit amount is negated before formatting, so the sign comes from the
                // currency formatter and not from a "-" prefix.
                if (ride.invoice.creditBalanceApplied() && index == arraySize - 2) {
                    categoryView.setText(getString(R.string.payment_successful_category_credits));
                    amountView.setText(CurrencyUtils.formatAmount(-invoice.creditsUsed,
                            App.applicationContext.getCurrency()));
                } else {
                    // Positions below the fixed rows index straight into invoice.charges.
                    Invoice.Charge charge = invoice.charges.get(index);
                    categoryView.setText(convertCategoryToDisplayText(charge.category));

                    if (charge.category.equals("gratuity")) {
                        if (ride.isPaymentPending()) {
                            showTipOption(convertView, showTip);
                        } else {
                            showTipOption(convertView, false);
                        }
                    } else {
                        showTipOption(convertView, false);
                    }

                    amountView.setText(CurrencyUtils.formatAmount(charge.totalAmount,
                            App.applicationContext.getCurrency()));

                    if (charge.totalAmount == charge.totalAmountBeforeDiscount) {
                        amountTextViewBeforeDiscount.setVisibility(View.GONE);
                        return;
                    }

                    amountTextViewBeforeDiscount.setVisibility(View.VISIBLE);
                    amountTextViewBeforeDiscount.setText(CurrencyUtils.formatAmount(charge.totalAmountBeforeDiscount,
                            App.applicationContext.getCurrency()));
                    amountTextViewBeforeDiscount.setPaintFlags(amountView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
            }
        }

        /**
         * Shows or hides the tip link and attaches or clears its tap handler. Clearing matters
         * because row views are recycled. A null view does nothing.
         */
        private void showTipOption(View convertView, boolean showTip) {
            if (convertView == null) {
                return;
            }

            if (showTip) {
                TextView changeCategoryLink = (TextView) convertView.findViewById(R.id.charge_category_link);
                changeCategoryLink.setVisibility(View.VISIBLE);
                RelativeLayout tipLayout = (RelativeLayout) convertView.findViewById(R.id.receipt_charge_category);

                // A tap on the category area, not just the link text, opens the tip screen.
                tipLayout.setOnClickListener(new OnClickListenerNo2Tap("receipt_charge_category", TAG) {
                    @Override
                    public void onClick(View v) {
                        super.onClick(v);
                        launchTipActivity();
                    }
                });

                UI.applyTouchWithTextView(tipLayout, changeCategoryLink);
            } else {
                TextView changeCategoryLink = (TextView) convertView.findViewById(R.id.charge_category_link);
                changeCategoryLink.setVisibility(View.GONE);

                RelativeLayout tipLayout = (RelativeLayout) convertView.findViewById(R.id.receipt_charge_category);
                tipLayout.setOnClickListener(null);
            }
        }
    }


    /**
     * Maps a charge category to its display label, with unknown categories falling back to
     * "other". The category must be non-null, since equals is called on it. The gratuity label
     * adds its percent of the transportation base fare, rounded half up: base 2000 with gratuity
     * 350 gives (35000 + 1000) / 2000 = 18, so "(18%)". A zero base fare shows the label without a
     * percent.
     */
    private String convertCategoryToDisplayText(String category) {
        Invoice invoice = ride.invoice;
        if (category.equals("transportation")) {
            return getString(R.string.payment_successful_category_transportation);
        } else if (category.equals("gratuity")) {
            // calculate the percent precisely
            int transportationAmount = invoice.getBaseFare("transportation");
            int gratuityAmount = invoice.getTotalAmount("gratuity");
            int gratuityPercent = 0;
            if (transportationAmount != 0) {
                gratuityPercent = (gratuityAmount * 100 + transportationAmount / 2) / transportationAmount;  // add transportationAmount / 2 for rounding
            }
            return transportationAmount == 0 ? getString(R.string.payment_successful_category_gratuity) : getString(R.string.payment_successful_category_gratuity) + String.format(" (%d%%)", gratuityPercent);
        } else if (category.equals("flywheel_service_fee")) {
            return getString(R.string.payment_successful_category_flywheel_service_fee);
        } else if (category.equals("tolls")) {
            return getString(R.string.payment_successful_category_tolls);
        } else if (category.equals("bonus")) {
            return getString(R.string.payment_successful_category_bonus);
        } else if (category.equals("extras")) {
            return getString(R.string.payment_successful_category_extras);
        } else if (category.equals("credit_payment")) {
            return getString(R.string.payment_successful_category_credits);
        } else if (category.equals("experience_fee")) {
            return getString(R.string.payment_successful_category_experience_fee);
        } else {
            return getString(R.string.payment_successful_category_other);
        }
    }

    /**
     * Only the email flag is passed. The ride itself is read from SessionService in onCreate, so
     * it must be stored there before this is called.
     */
    public static void create(Activity activity, boolean showEmailReceipt) {
        // create intent, put extras and start activity
        Intent intent = new Intent(activity, ReceiptActivity.class);
        intent.putExtra(SHOW_EMAIL_RECEIPT, showEmailReceipt);
        tryStartActivityForResult(activity, intent, R.id.RECEIPT_ACTIVITY_REQUEST_CODE, ReceiptActivity.class);
    }

    @Override
    public void rideUpdate(Ride ride) {
        this.ride = ride;
        if (null == this.ride) {
            finish();
            return;
        }
        showTip = ride.isPaymentPending();
        updateListView();
    }

    @Override
    public void finish() {
        finishChildActivities();
        removeParameter(RIDE_PARAMETER);
        ActivityController.removeListener(this);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.receipt);

        ActivityController.addRideUpdateListener(this);
        ride = SessionService.getInstance().getRide();
        if (null == ride) {
            trackError("receipt_details_ride_null_error");
            finish();
            return;
        }
        showEmailReceipt();

        // check if we are enabling the tips
        showTip = ride.isPaymentPending();

        startListenForParameter(RIDE_PARAMETER);

        Ride.Driver driver;
        if (ride != null && ride.hail != null && ride.hail.driver != null) {
            driver = ride.hail.driver;
        } else {
            driver = new Ride.Driver();
        }

        // When the ride has a driver, these "--" placeholders are written into the ride's own
        // driver and vehicle objects.
        if (TextUtils.isEmpty(driver.name)) {
            driver.name = "--";
        }
        if (driver.vehicle == null) {
            driver.vehicle = new Ride.Vehicle("--", "--", "--");
        }

        // title
        ScreenHeader sh = (ScreenHeader) findViewById(R.id.header);
        // Back returns RESULT_OK with the current tip flag, so the calling screen learns whether
        // the tip can still be changed.
        sh.setBackAction(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra(SHOW_TIP, showTip);
                setResult(RESULT_OK, intent);
                finish();
            }
        }, TAG);

        // payment method
        displayPaymentInfo();

        // driver name
        TextView driverNameTextView = (TextView) findViewById(R.id.driver_name);
        driverNameTextView.setText(driver.name);

        // cab #
        TextView driverCabNoTextView = (TextView) findViewById(R.id.driver_cab_info);
        driverCabNoTextView.setText(driver.vehicle.fleet_name + " #" + driver.vehicle.cab_number);

        // The rows are built here and again in onStart, so they reflect the ride whenever the
        // screen becomes visible.
        updateListView();
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(getString(R.string.app_name) + ": " + getString(R.string.payment_settings_screen_title));
        updateListView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onDestroy() {
        ActivityController.removeListener(this);
        super.onDestroy();
        stopListenForParameter(RIDE_PARAMETER);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ride == null) {
            return;
        }

        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == R.id.TIP_ACTIVITY_REQUEST_CODE) {
            Ride.Gratuity gratuity;

            int percent = data.getIntExtra("percent", -1);
            int cents = data.getIntExtra("cents", -1);
            if (percent != -1) {
                track("receipt_send_tip_amount", "tip_percent", percent);
                gratuity = new Ride.Gratuity("percent", "", percent);
            } else {
                track("receipt_send_tip_amount", "tip_cents", cents);
                gratuity = new Ride.Gratuity("cents", "usd", cents);
            }
            tryToSetGratuity(gratuity);
        }
    }

    /**
     * The email row appears only when the launch intent carries a true SHOW_EMAIL_RECEIPT extra.
     * Its listener only runs the base click handling.
     */
    private void showEmailReceipt() {
        if ((getIntent().getExtras() != null) &&
                (getIntent().getExtras().getBoolean(SHOW_EMAIL_RECEIPT, false))) {
            View emailReceipt = findViewById(R.id.receipt_send_email);
            emailReceipt.setVisibility(View.VISIBLE);
            emailReceipt.setOnClickListener(new OnClickListenerNo2Tap("receipt_send_email_view", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                }
            });
        }
    }

    /**
     * Opens the tip screen with the transportation total as the fare, the current gratuity amount,
     * and whether that amount is in cents rather than a percent. The ride must have a gratuity
     * set.
     */
    private void launchTipActivity() {
        track("receipt_send_change_tips");
        int fareAmount = ride.invoice.getTotalAmount("transportation");
        TipActivity.createRideTip(
                this,
                R.id.TIP_ACTIVITY_REQUEST_CODE,
                fareAmount,
                ride.gratuity.amount,
                !ride.gratuity.isPercent(),
                true);
    }

    /**
     * Pending fares are used while payment is pending and final fares otherwise. The card line
     * shows when the net fare is above zero, and the credits line when net differs from gross. For
     * example, gross 2000 and net 1500 show both; net 0 and gross 2000 show only credits; when
     * neither line applies, the whole row is hidden.
     */
    private void displayPaymentInfo() {
        if (ride == null || ride.invoice == null) {
            return;
        }

        track("receipt_details_details", new String[]{"invoice", App.getGson().toJson(ride.invoice)});
        Invoice invoice = ride.invoice;

        int netFare = ride.isPaymentPending() ? invoice.pendingNetFare : invoice.netFare;

        int grossFare = ride.isPaymentPending() ? invoice.pendingGrossFare : invoice.grossFare;

        boolean showCreditCard = netFare > 0;
        boolean showCredits = (netFare != grossFare);

        TextView creditCardText = (TextView) findViewById(R.id.receipt_payment_method_cc);
        TextView credits = (TextView) findViewById(R.id.receipt_payment_method_credits);
        RelativeLayout paymentInformationRow = (RelativeLayout) findViewById(R.id.payment_information);

        PaymentMethod paymentMethod = invoice.getNonCreditBalancePaymentMethod();
        if (paymentMethod != null) {
            // Payment methods linked to the program show alias and mask with no separator and a
            // red card icon; other methods use " ... " and their gray icon.
            if (paymentMethod.isLinkedToPlcProgram()) {
                creditCardText.setText(paymentMethod.getAlias() + paymentMethod.getMask());
                creditCardText.setCompoundDrawablesWithIntrinsicBounds(new IconDrawable(this, Iconify.findIconForKey("fa-credit-card"))
                        .colorRes(R.color.red_scheme).sizeRes(R.dimen.left_icon_as_text_size), null, null, null);
            } else {
                creditCardText.setText(paymentMethod.getAlias() + " ... " + paymentMethod.getMask());
                creditCardText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(paymentMethod.getGrayIcon()), null, null, null);
            }
        }

        creditCardText.setVisibility(showCreditCard ? View.VISIBLE : View.GONE);
        credits.setVisibility(showCredits ? View.VISIBLE : View.GONE);
        paymentInformationRow.setVisibility(showCreditCard || showCredits ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds a new adapter each time instead of updating the old one, after the rows are rebuilt.
     */
    private void updateListView() {
        ListView lv = (ListView) findViewById(R.id.list);
        buildReceiptItemsArray();
        ChargeAdapter chargeAdapter = new ChargeAdapter(mReceiptItems);
        lv.setAdapter(chargeAdapter);
        chargeAdapter.notifyDataSetChanged();
    }

    /**
     * The please-wait dialog shown here is hidden by whichever callback of rideListener runs.
     */
    private void tryToSetGratuity(Ride.Gratuity gratuity) {

        if (ride == null) {
            return;
        }

        showPleaseWait(getString(R.string.updating));
        Rides.getInstance().putRideGratuityUpdate(ride.id, gratuity, rideListener);
    }

    Rides.Listener rideListener = new Rides.Listener() {
        @Override
        public void onRideRequestDone(int requestId, Ride r) {
            // Replaces the local ride with the server's copy before broadcasting it and redrawing,
            // so both the session and this screen show the updated gratuity.
            ride = r;
            hidePleaseWait();
            // broadcast the message
            SessionService.getInstance().rideUpdated(ride);
            App.showToast(R.string.successfully_updated, Toast.LENGTH_SHORT);
            displayPaymentInfo();
            updateListView();
            SessionService.getInstance().getActivityController().rideUpdate(ride);
        }

        @Override
        public void onRideRequestError(int requestId, int status, String text) {
            // Treats the failure as a ride-status problem only when the status is 400 and the
            // error text contains the localized marker string.
            boolean illegalStatus = status == 400
                    && text != null
                    && text.contains(getResources().getString(R.string.ride_status_illegal));
            hidePleaseWait();
            showOKDialog(getString(R.string.update_tip_failed_title),
                    getString(illegalStatus
                            ? R.string.update_tip_failed_body_illegal_status
                            : R.string.update_tip_failed_body_other));
            // Once the ride's status rules out a tip change, the tip link is removed from the
            // gratuity row.
            if (illegalStatus) {
                showTip = false;
                updateListView();
            }
        }
    };

    @Override
    public void onParameterUpdate(String name, Object value) {
        if (name == RIDE_PARAMETER) {
            this.ride = (Ride) value;
            if (null == this.ride) {
                finish();
                return;
            }
            displayPaymentInfo();
            updateListView();
        }
    }

    /**
     * Closes the tip screen if one is open, so it cannot return a result to this closing screen.
     */
    private void finishChildActivities() {
        BaseActivity a = getInstanceOf(TipActivity.class);
        if (a != null) {
            a.finish();
        }
    }
}
