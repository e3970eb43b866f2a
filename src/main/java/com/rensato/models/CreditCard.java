/*
 * Holds card details entered by the user, and round-trips them through org.json using the same
 * five keys in toJson and parseFromJson. Card numbers are reduced to digits on every set, and the
 * expiry month is checked to be 1 to 12.
 */
package com.rensato.models;

import android.text.TextUtils;

import com.rensato.impl.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCard {

	private String mNumber;
	/**
	 * Expiry defaults to 1/1970 until set.
	 */
	private int mExpireMonth = 1;
	private int mExpireYear = 1970;
	private String mCvv;
    private String mStripeToken;

	private static final String TAG = "CreditCard";

	public String getNumber() {
		return mNumber;
	}
	
	public void setNumber(String number) {
		// Stored digits-only; a null or empty input becomes "".
		this.mNumber = filterCardNumber(number);
	}
	
	public int getExpireMonth() {
		return mExpireMonth;
	}
	
	/**
	 * Throws before assigning, so an invalid month leaves the previous month in place.
	 */
	public void setExpireMonth(int expireMonth) throws IllegalArgumentException {
		if (expireMonth < 1 || expireMonth > 12) {
			throw new IllegalArgumentException("Value is not in range 1..12");
		}
		this.mExpireMonth = expireMonth;
	}
	
	public int getExpireYear() {
		return mExpireYear;
	}
	
	public void setExpireYear(int expireYear) {
		this.mExpireYear = expireYear;
	}
	
	public String getCvv() {
		return mCvv;
	}
	
	public void setCvv(String cvv) {
		this.mCvv = cvv;
	}

    public String getStripeToken() {
        return mStripeToken;
    }
    public void setStripeToken(String token) {
        this.mStripeToken = token;
    }

    /**
     * Removes every non-digit character, so "4111-1111 1111" becomes "411111111111"; null or empty
     * input gives "".
     */
    public static String filterCardNumber(String cardNumber){
        if (!TextUtils.isEmpty(cardNumber)){
            // Remove any non-digit characters from the card number
            return cardNumber.replaceAll("[^0-9]", "");
        }
        return "";
    }

    //to JSon
    public JSONObject toJson() throws JSONException {	    
	    // org.json's put drops the key when the value is null, so an unset cvv or token is missing
	    // from the output.
	    JSONObject jsonObj = new JSONObject();
	    jsonObj.put("number", this.getNumber());
	    jsonObj.put("expireMonth", this.getExpireMonth());
	    jsonObj.put("expireYear", this.getExpireYear());
	    jsonObj.put("cvv", this.getCvv());
	    jsonObj.put("stripeToken", this.getStripeToken());
	    return jsonObj;
	}
	/**
	 * Only keys that are present are applied. A JSONException is logged and stops parsing, keeping
	 * the fields already set; an out-of-range expireMonth throws IllegalArgumentException, which
	 * is not caught here.
	 */
	public void parseFromJson(JSONObject jsonObj) {
		try {
            if (jsonObj.has("number")) {
                this.setNumber(jsonObj.getString("number"));
            }
            if (jsonObj.has("expireMonth")) {
                this.setExpireMonth(jsonObj.getInt("expireMonth"));
            }
            if (jsonObj.has("expireYear")) {
                this.setExpireYear(jsonObj.getInt("expireYear"));
            }
            if (jsonObj.has("cvv")) {
                this.setCvv(jsonObj.getString("cvv"));
            }
            if (jsonObj.has("stripeToken")) {
                this.setStripeToken(jsonObj.getString("stripeToken"));
            }
	    } catch (JSONException e)    {	    	
	    	LogService.e(TAG, "JSONException error parsing credit card:" + e.getMessage(),  e);
	    }
	}
}
