/*
 * Checks the session's ride payment method before a ride is requested, and reports one yes or no
 * to a Listener. validatePaymentMethods picks a path by payment kind: old corporate, PLC-linked,
 * or otherwise credit card, which also covers having no method selected. The corporate and PLC
 * paths look the method up in the program list passed to the constructor. A result arrives either
 * at once or only when the user taps a dialog button. Failing card checks report false
 * immediately, while they open a screen or dialog that lets the user repair the method.
 */
package com.rensato.controller;

import android.content.Intent;

import com.rensato.OnClickCallback;
import com.rensato.activity.AddPaymentMethodActivity;
import com.rensato.activity.BaseFragmentActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.PlcProgram;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;

import java.util.ArrayList;

public class PaymentValidationController extends BaseFragmentActivityController {

    /**
     * Receives the single outcome of a validation along with the controller that produced it, so
     * the caller can destroy that controller.
     */
    public interface Listener {
        void onPaymentValidationResult(PaymentValidationController pvc, boolean result);
    }

    /**
     * The programs the user may ride with. The corporate and PLC paths require the method to be
     * linked to one of them, and an empty list also decides which payment screen opens.
     */
    private ArrayList<PlcProgram> plcPrograms = new ArrayList<>();

    public PaymentValidationController(BaseFragmentActivity activity, ArrayList<PlcProgram>plcPrograms) {
        super(activity);
        this.plcPrograms = plcPrograms;
    }

    /**
     * Determines if a payment method can be used to pay for a ride.
     *
     * 1. Ensures it's selected
     * 2. It has not expired
     * 3. It has a CVV and postal code
     * 4. If it is a PLC plan without card on file it shows the balance
     *      - the user chooses whether to continue in this case
     *
     * @param listener listener that will handle the result
     */
    public void validatePaymentMethods(Listener listener) {

        LogService.d(TAG, "validatePaymentMethods");

        // this method assumes it will be handled elsewhere as it may need to launch dialogs
        if (listener == null) {
            // The exception is created and caught only to print a stack trace. Validation carries
            // on below either way.
            try {
                throw new Exception("validatePaymentMethods must have listener");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        PaymentMethod paymentMethod = SessionService.getInstance().getRidePaymentMethod();

        if (paymentMethod != null) {
            // The cash-payment flag is reset on every run. Only the PLC path without a card on
            // file sets it back to true, so after validation the flag describes the last method
            // checked.
            paymentMethod.setIsCashPaymentType(false);
        }

        // The old-corporate check comes first, so a method that is both old corporate and
        // PLC-linked takes the corporate path.
        if (paymentMethod != null && paymentMethod.isOldCorporate()) {
            validateCorporate(paymentMethod, listener);
        }
        else if (paymentMethod != null && paymentMethod.isLinkedToPlcProgram()) {
            validatePlc(paymentMethod, listener);
        }
        else {
            // A null payment method also lands here; validateCreditCard then sends the user to
            // pick one.
            track("payment_validator_request", "payment_type", "credit_card");
            validateCreditCard(paymentMethod, listener);
        }
    }

    /**
     * Fails when the method's plan is not among plcPrograms. A plan that allows a card on file
     * passes at once. For any other plan, the server balance is fetched and shown, and the user
     * decides whether to continue.
     */
    private void validatePlc(final PaymentMethod paymentMethod, final Listener listener) {

        track("payment_validator_request", "payment_type", Integer.valueOf(paymentMethod.plcProgramId));

        PlcProgram plcProgram = null;

        // check that you are allowed to ride with the selected plan
        for (PlcProgram p : plcPrograms) {
            // The first program linked to the method is used; later matches are never examined.
            if (paymentMethod.isLinkedToPlcProgram(p)) {
                plcProgram = p;
                break;
            }
        }

        if (plcProgram == null) {

            OnClickCallback cb = new OnClickCallback("plc_account_not_allowed_ok", activity.TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                    // The add-payment screen opens only when exactly one payment method is cached
                    // and there are no programs. Otherwise the settings screen opens so the user
                    // can switch methods.
                    if (PaymentMethods.getCachedPaymentMethods().size() == 1 &&
                            plcPrograms.isEmpty()) {
                        AddPaymentMethodActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, getString(R.string.confirm_request_request_taxi), true);

                    } else {
                        PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcPrograms);
                    }
                    // The failure is reported only after the user confirms the dialog and the
                    // payment screen has been launched.
                    listener.onPaymentValidationResult(PaymentValidationController.this, false);
                }
            };

            activity.oneButtonDialog(R.string.request_ride_plc_not_allowed_title,
                    R.string.request_ride_plc_not_allowed_body,
                    R.string.ok,
                    cb);

            return;
        }

        // plans that allow a card on file need no balance check
        if (plcProgram.allowCardOnFile()) {
            paymentMethod.setIsCashPaymentType(false);
            listener.onPaymentValidationResult(this, true);
            return;
        } else {
            activity.showPleaseWait();

            // This plan is treated as a cash payment type before the balance request goes out, so
            // the flag is already set whichever way the balance call ends.
            paymentMethod.setIsCashPaymentType(true);
            PaymentMethods.getInstance().checkBalance(paymentMethod.token, new PaymentMethods.Listener() {
                @Override
                public void onPaymentMethodRequestDone(int type, Object object) {

                    track("payment_validator_plc_result");

                    activity.hidePleaseWait();

                    String formattedBalance = null;
                    String balanceText = null;

                    String b = (String) object;
                    try {
                        // Every non-digit is stripped before parsing. For example, "$1,500+"
                        // becomes "1500", and the number 1500 goes to formatAmount. A reply with
                        // no digits leaves "", which fails to parse and produces the error text.
                        b = b.replaceAll("[^0-9]", "");
                        int balance = Integer.valueOf(b);
                        String currencyCode = "USD";
                        formattedBalance = CurrencyUtils.formatAmount(balance, currencyCode);

                        // keep the + marker of the raw balance after the formatted amount
                        if (((String) object).contains("+")) {
                            // The "+" is taken from the unstripped reply, because the stripping
                            // above removed it.
                            formattedBalance = formattedBalance + "+";
                        }

                    } catch (Exception e) {
                        // balance could not be read; the error text is shown instead
                        formattedBalance = null;
                    }

                    if (formattedBalance != null) {
                        balanceText = getString(R.string.request_ride_plc_balance_verification_balance_body, formattedBalance);
                    } else {
                        balanceText = getString(R.string.request_ride_plc_balance_verification_error_body);
                    }

                    // Cancel reports false and OK reports true. The user can therefore continue
                    // even when the balance could not be read.
                    activity.twoButtonDialog(
                            getString(R.string.request_ride_plc_balance_verification_title),
                            balanceText,
                            getString(R.string.cancel),
                            new OnClickCallback("cancel_ride_request_with_plc", activity.TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                    listener.onPaymentValidationResult(PaymentValidationController.this, false);
                                }
                            },
                            getString(R.string.ok),
                            new OnClickCallback("continue_ride_request_with_plc", activity.TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                    listener.onPaymentValidationResult(PaymentValidationController.this, true);
                                }
                            });
                }

                @Override
                public void onPaymentMethodRequestError(int i, int paymentRequestType, String response) {

                    trackError("payment_validator_plc_result");

                    activity.hidePleaseWait();
                    // A failed balance request gives the same choice as an unreadable balance: the
                    // ride can still go ahead if the user taps OK.
                    activity.twoButtonDialog(
                            R.string.request_ride_plc_balance_verification_title,
                            R.string.request_ride_plc_balance_verification_error_body,
                            R.string.cancel,
                            new OnClickCallback("cancel_ride_request_with_plc", activity.TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                    listener.onPaymentValidationResult(PaymentValidationController.this, false);
                                }
                            },
                            R.string.ok,
                            new OnClickCallback("continue_ride_request_with_plc", activity.TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                    listener.onPaymentValidationResult(PaymentValidationController.this, true);
                                }
                            });
                }
            });
        }
    }

    /**
     * Old corporate methods pass as long as one of plcPrograms is linked to them; no balance,
     * expiry or card-detail checks are done.
     */
    private void validateCorporate(PaymentMethod paymentMethod, final Listener listener) {

        track("payment_validator_request", "payment_type", "corporate");

        PlcProgram plcProgram = null;

        // check that you are allowed to ride with the selected plan
        for (PlcProgram p : plcPrograms) {
            if (paymentMethod.isLinkedToPlcProgram(p)) {
                plcProgram = p;
                break;
            }
        }

        if (plcProgram == null) {

            OnClickCallback cb = new OnClickCallback("corporate_account_not_allowed_ok", activity.TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                    listener.onPaymentValidationResult(PaymentValidationController.this, false);
                }
            };

            activity.oneButtonDialog(R.string.request_ride_corporate_not_allowed_title,
                    R.string.request_ride_corporate_not_allowed_body,
                    R.string.ok,
                    cb);

            return;
        }

        listener.onPaymentValidationResult(this, true);
    }

    /**
     * Checks run in a fixed order, and the first failure picks the action: no valid card at all,
     * no method selected, missing CVV or postal code, then expiry. For example, an expired card
     * that lacks a CVV goes to the missing-details screen, not the expiry dialog.
     */
    private void validateCreditCard(PaymentMethod paymentMethod, Listener listener) {

        if (!PaymentMethods.hasCCardValidPaymentMethod()) {
            if (plcPrograms.isEmpty()) {
                AddPaymentMethodActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, getString(R.string.confirm_request_request_taxi), true);
            } else {
                PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcPrograms);
            }
        }

        else if (paymentMethod == null) {
            // Valid cards exist but none is selected, so the settings screen opens for the user to
            // choose one.
            PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcPrograms);
        }

        else if (!paymentMethod.hasCVV || !paymentMethod.hasPostalCode) {
            Intent intent = new Intent(activity, MissingPaymentMethodDetailsActivity.class);
            intent.putExtra("paymentMethodToken", paymentMethod.token);
            activity.startActivityForResult(intent, R.id.MISSING_DETAILS_REQUEST_CODE);
        }

        else if (paymentMethod.isExpired()) {
            // The screen is chosen only when the user taps OK, which is after false has already
            // been reported below.
            OnClickCallback cb = new OnClickCallback("card_expired_dlg_ok_button", activity.TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                    if (PaymentMethods.getCachedPaymentMethods().size() == 1 &&
                            plcPrograms.isEmpty()) {
                        AddPaymentMethodActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, getString(R.string.confirm_request_request_taxi), true);

                    } else {
                        PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcPrograms);
                    }
                }
            };

            activity.oneButtonDialog(R.string.request_ride_card_expired_title,
                    R.string.request_ride_card_expired_body,
                    R.string.ok,
                    cb);

        } else {
            track("payment_validator_cc_validation");
            listener.onPaymentValidationResult(this, true);
            return;
        }

        // Every failing branch reaches this point and reports false at once, without waiting for
        // the launched screen or the dialog.
        trackError("payment_validator_cc_validation");
        listener.onPaymentValidationResult(this, false);

    }
}
