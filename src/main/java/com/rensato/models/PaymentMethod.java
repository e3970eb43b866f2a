/*
 * Models one stored payment card or wallet entry parsed from a JSON object and derives what the UI
 * shows for it. The JSON constructor fills the flat fields and, when wallet provider details are
 * present, also reads the underlying card's mask and type from that nested object. For the
 * google_wallet provider, getMask, getIcon and getGrayIcon then use the underlying card instead of
 * the wallet entry. Private-label linkage comes from plcProgramId, with an old corporate card
 * (method "cardone", program id 0) counted as linked to the corporate cards program.
 */
package com.rensato.models;

import com.rensato.passenger.R;
import com.rensato.utils.JSONFix;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod implements Serializable {

    public static final String APPLE_PAY = "apple_pay";
    public static final String GOOGLE_WALLET = "google_wallet";

	public String method;
    public int plcProgramId; // private label card program id
	public String token;
	public String type;
	public String expire;
	private String alias;
	private String mask;
	public boolean defaultPayment;
    private String walletProvider;
    private String realMask;
    private String realType;
    public boolean declined = false;
    public boolean hasPostalCode = false;
    public boolean hasCVV = false;
    private boolean isCashPaymentType = false;
	
	public PaymentMethod() { }
	
	/**
	 * Every flat field is read with opt* calls, so absent keys become empty strings, 0 or false
	 * rather than throwing. Wallet details are read only when the serialized text contains
	 * "wallet_provider_details", by re-parsing that text. If the key holds something other than an
	 * object, getJSONObject throws JSONException.
	 */
	public PaymentMethod(JSONObject json) throws JSONException {
		String s = json.toString();
		method = JSONFix.fix(json.optString("method"));
		// Zero means the card belongs to no private label program.
		plcProgramId = json.optInt("private_label_card_program_id", 0);
		// "payment_token" is read only when "token" is absent.
		token = JSONFix.fix(json.optString("token", json.optString("payment_token")));
		expire = JSONFix.fix(json.optString("expiration_date"));
		alias = JSONFix.fix(json.optString("instrument_alias"));
		mask = JSONFix.fix(json.optString("mask"));
		type = JSONFix.fix(json.optString("type"));
		defaultPayment = json.optBoolean("default", false);
		hasPostalCode = json.optBoolean("has_postal_code", false);
        hasCVV = json.optBoolean("has_cvv", false);
        if (s.contains("wallet_provider_details")) {
        	JSONObject j = new JSONObject(s);
        	j = j.getJSONObject("wallet_provider_details");
            walletProvider = j.optString("wallet_provider");
            realMask = j.optString("real_card_mask");
            realType = j.optString("real_card_type");
        }
	}

    /**
     * An old corporate card matches the synthetic corporate cards program (id -9999) whatever its
     * own id is. Every other card needs an exact id match. For example, method "cardone" with
     * plcProgramId 0 checked against PlcProgram.CORPORATE_CARDS_PROGRAM() returns true.
     */
    public boolean isLinkedToPlcProgram(PlcProgram plcProgram) {
        if (isOldCorporate() && plcProgram.isCorporateCardsProgram()) {
            return true;
        } else {
            return plcProgramId == plcProgram.plc_program_id;
        }
    }

    public boolean isLinkedToPlcProgram() {
        if (isOldCorporate()) {
            return true;
        } else {
            return plcProgramId != 0;
        }
    }

    /**
     * The method comparison is case-sensitive, unlike PlcProgram.isCardOneMethod.
     */
    public boolean isOldCorporate() {
        return method != null && method.equals("cardone") && plcProgramId == 0;
    }

	/**
	 * The old corporate check must run first because such cards also pass isLinkedToPlcProgram,
	 * and they need the corporate label rather than the private one.
	 */
	public String getAlias() {
        if (isOldCorporate()) {
            return "Corporate ... ";
        } else if (isLinkedToPlcProgram()) {
            return "Private ... ";
        } else {
            return alias;
        }
	}

    public boolean isCashPaymentType() {
        return isCashPaymentType;
    }

    public void setIsCashPaymentType(boolean isCashPaymentType) {
        this.isCashPaymentType = isCashPaymentType;
    }

	/**
	 * Wallet entries show the brand of the real card. Brand names are matched ignoring case, and a
	 * null or unknown type gets the generic card icon.
	 */
	public int getGrayIcon() {
        String cardType = type;
        if (isGoogleWallet()) {
            cardType = realType;
        }
		if ("visa".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_visa_gray;
		}else if ("mastercard".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_mastercard_gray;
		}else if ("amex".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_amex_gray;
		}else if ("discover".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_discover_gray;
		}else{
			return R.drawable.ic_credit_card_gray;
		}
	}
	
	/**
	 * Uses the same brand matching as getGrayIcon but returns the colored drawables.
	 */
	public int getIcon() {
        String cardType = type;
        if (isGoogleWallet()) {
            cardType = realType;
        }
		if ("visa".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_visa;
		}else if ("mastercard".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_mastercard;
		}else if ("amex".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_amex;
		}else if ("discover".equalsIgnoreCase(cardType)){
			 return R.drawable.ic_discover;
		}else{
			return R.drawable.ic_credit_card;
		}
	}
	
	/**
	 * For a wallet entry this returns the real card mask, which is null if the JSON had no wallet
	 * details.
	 */
	public String getMask() {
        if (isGoogleWallet()) {
            return realMask;
        } else {
            return mask;
        }
	}

    /**
     * Expects a month followed by a year, separated by any run of non-digits, and treats a
     * two-digit year as 20xx. For example, "03/24" splits into 3 and 2024 and is expired only from
     * April 2024 on, so a card stays valid through its expiry month. If the value does not split
     * into exactly two parts, or either part fails to parse, the card counts as not expired.
     */
    public boolean isExpired() {
        if (expire == null) {
            return false;
        }
        try {
            Calendar c = Calendar.getInstance();
            // Calendar.MONTH is zero-based, so 1 is added to compare against calendar months 1 to
            // 12.
            int thisMonth = c.get(Calendar.MONTH) + 1;
            int thisYear = c.get(Calendar.YEAR);
            String[] s = expire.split("\\D+");
            if (s.length != 2) {
                return false;
            }
            int mo = Integer.parseInt(s[0]);
            int yr = Integer.parseInt(s[1]);
            if (yr < 100) {
                yr += 2000;
            }
            return (yr < thisYear) || (yr == thisYear && mo < thisMonth);
        } catch (Exception e){
            return false;
        }
    }

    /**
     * Returns false when walletProvider was never set.
     */
    public boolean isGoogleWallet() {
        return GOOGLE_WALLET.equalsIgnoreCase(walletProvider);
    }
	
	/**
	 * Plain holder for a payment error: a code, a message, and a title and message meant for the
	 * user.
	 */
	public static class PaymentError {
		public String error;
		public String error_message;
		public String user_presentable_message;
		public String user_presentable_title;
	}
}
