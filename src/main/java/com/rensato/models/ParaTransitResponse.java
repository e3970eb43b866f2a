/*
 * Holds the result of a paratransit payment transaction and interprets it. Callers fill it through
 * setters. The approval code serves two purposes: an all-digit value is treated as a code, and any
 * other text as a message. Text equal to one of the PR_TR_ERROR_CODE phrases marks the response as
 * declined. The amount checks compare the total with the meter and tip amounts.
 */
package com.rensato.models;

import android.text.TextUtils;

public class ParaTransitResponse {
  private long mTripId;
  private long mTransId;
  private long mResponseCode;
  private String mApprovalCode;
  private long mMeterAmount;
  private long mTipAmount;
  private long mTotalAmount;
  private String mBalance;
  private String mMessage;

  private int mRequestType;


  public long getTripId() {
    return mTripId;
  }

  public void setTripId(long tripId) {
    mTripId = tripId;
  }

  public long getTransId() {
    return mTransId;
  }

  public void setTransId(long transId) {
    mTransId = transId;
  }

  public long getResponseCode() {
    return mResponseCode;
  }

  public void setResponseCode(long responseCode) {
    mResponseCode = responseCode;
  }

  public String getApprovalCode() {
    return mApprovalCode;
  }

  /**
   * TextUtils.isDigitsOnly returns true for an empty string, so an empty code counts as having no
   * message.
   */
  public boolean isApprovalCodeHasMessage() {
    return !TextUtils.isDigitsOnly(mApprovalCode);
  }

  public void setApprovalCode(String approvalCode) {
    mApprovalCode = approvalCode;
  }

  public long getMeterAmount() {
    return mMeterAmount;
  }

  public void setMeterAmount(long meterAmount) {
    mMeterAmount = meterAmount;
  }

  public long getTipAmount() {
    return mTipAmount;
  }

  public void setTipAmount(long tipAmount) {
    mTipAmount = tipAmount;
  }

  public long getTotalAmount() {
    return mTotalAmount;
  }

  public void setTotalAmount(long totalAmount) {
    mTotalAmount = totalAmount;
  }

  public String getBalance() {
    return mBalance;
  }

  public boolean isBalanceEmpty() {
    return TextUtils.isEmpty(mBalance);
  }

  public void setBalance(String balance) {
    mBalance = balance;
  }

  public String getMessage() {
    return mMessage;
  }

  public void setMessage(String message) {
    mMessage = message;
  }

  public int getRequestType() {
    return mRequestType;
  }

  public void setRequestType(int requestType) {
    mRequestType = requestType;
  }

  /**
   * With message "Declined" and approval code "INSUF FUNDS" the result is "Declined. INSUF FUNDS".
   * A numeric code such as "123456" is left out.
   */
  public String getFullErrorMessage() {
    StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(mMessage)) {
      sb.append(mMessage);
      sb.append(". ");
    }
    if (!TextUtils.isEmpty(mApprovalCode) && isApprovalCodeHasMessage()) {
      sb.append(mApprovalCode);
    }

    return sb.toString();
  }

  /**
   * The phrase match is exact and case-sensitive. The duplicate check on the message ignores case.
   */
  public boolean isDeclined() {
    return (!TextUtils.isEmpty(mApprovalCode) && PR_TR_ERROR_CODE.getValue(mApprovalCode) != null)
      || isDuplicateTransaction();
  }

  public boolean isDuplicateTransaction() {
    return "Duplicate transaction".equalsIgnoreCase(mMessage);
  }

  public boolean isCardNotValidError() {
    return !TextUtils.isEmpty(mApprovalCode) && PR_TR_ERROR_CODE.getValue(mApprovalCode) == PR_TR_ERROR_CODE.CARD_NOT_VALID_ERROR_CODE;
  }

  /**
   * With meter 1000 and tip 200, a total of 1200 is fully complete. A total of 1100 is only
   * no-tips complete, and 900 is partially complete. Fully and no-tips complete can both be true.
   */
  public boolean isPaymentFullyComplete() {
    return mTotalAmount == (mTipAmount + mMeterAmount);
  }

  public boolean isPaymentNoTipsComplete() {
    return mTotalAmount >= mMeterAmount;
  }

  public boolean isPaymentPartiallyComplete() {
    return mTotalAmount < mMeterAmount;
  }

  @Override
  public String toString() {
    return "ParaTranitResponse:" + "\n TripID: " + mTripId +
      "\n TransID: " + mTransId +
      "\n ResponseCode: " + mResponseCode +
      "\n ApprovalCode: " + mApprovalCode +
      "\n MeterAmount: " + mMeterAmount +
      "\n TipAmount: " + mTipAmount +
      "\n TotalAmount: " + mTotalAmount +
      "\n Balance: " + mBalance +
      "\n Message: " + mMessage;
  }

  /**
   * Maps each declined-response phrase that can appear in the approval code.
   */
  private enum PR_TR_ERROR_CODE {
    CARD_NOT_VALID_ERROR_CODE("CARD NOT VALID"),
    INSUF_FUNDS_ERROR_CODE("INSUF FUNDS"),
    TRIP_CLOSED_ERROR_CODE("TRIP CLOSED"),
    OUT_OF_AREA_ERROR_CODE("OUT OF AREA"),
    ERR_USE_ERROR_IVR("ERR USE IVR"),
    NOT_VALID_TRIP("NOT VALID TRIP");


    private String mTypeString;

    PR_TR_ERROR_CODE(String error) {
      mTypeString = error;
    }

    /**
     * Gets the value of the enum from the string name.
     *
     * @param name the string name
     */
    public static PR_TR_ERROR_CODE getValue(String name) {
      // Scans every constant without stopping early and returns null when no phrase equals the
      // name.
      PR_TR_ERROR_CODE type = null;
      for (PR_TR_ERROR_CODE value : values()) {
        if (value.getStringName().equals(name)) {
          type = value;
        }
      }

      return type;
    }

    public String getStringName() {
      return mTypeString;
    }
  }
}
