/*
 * Wraps the payment_methods REST resource and keeps a process-wide cache of the passenger's
 * payment instruments. The request methods build a JSON body or query map and hand it to
 * HootexRequest with a command code. The anonymous HootexRequest.Listener then parses the
 * response, updates the static cachedPaymentMethods vector, and forwards the command code and
 * payload to the caller's Listener. When a success response cannot be parsed, the callbacks route
 * it to onFailure with code 200, so callers see a single error path. The static helpers read and
 * change the same cache, and parsePaymentInstruments can call initializeDefaultPaymentMethod,
 * which itself sends a PUT through the singleton.
 */
package com.rensato.net;

import android.location.Location;
import android.text.TextUtils;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.models.CreditCardInfo;
import com.rensato.models.PaymentMethod;
import com.rensato.models.PlcProgram;
import com.alrolix.FlywheelService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethods {
	
	private static final String TAG = "PaymentMethod";
	private static final String RESOURCE = "payment_methods";
	private static final String RESOURCE_PASSENGERS = "passengers";
	private static final String RESOURCE_DEFAULT_PAYMENT_METHOD = "default_payment_method";
	
    /**
     * Command codes are passed to HootexRequest and echoed back to the Listener, so one listener
     * can tell which call finished; POST for both card kinds shares code 1.
     */
    public static final int CMD_GET_PAYMENT_METHODS = 2;
	public static final int CMD_POST_NEW_PAYMENT_METHOD = 1;
    public static final int CMD_DELETE_PAYMENT_METHOD = 3;
    public static final int CMD_PUT_DEFAULT_PAYMENT_METHOD = 4;
    public static final int CMD_PUT_UPDATE_PAYMENT_METHOD = 5;
    public static final int CMD_CHECK_BALANCE = 6;

    private static PaymentMethods instance;
    /**
     * Creates the singleton lazily on first call; setInstanceForTesting can replace it.
     */
    public static PaymentMethods getInstance() {
        if (instance == null) {
            instance = new PaymentMethods();
        }
        return instance;
    }
    /**
     * Allowed only when BuildConfig.testMode is true; in any other build it throws
     * IllegalStateException before the field is touched.
     */
    public static void setInstanceForTesting(PaymentMethods instance) {
        if (!BuildConfig.testMode) {
            // throwing in production builds to make it safe
            throw new IllegalStateException();
        }
        PaymentMethods.instance = instance;
    }

    /**
     * Errors carry the code reported by HootexRequest, or 200 with the raw body when a successful
     * response could not be parsed.
     */
    public interface Listener {
        // success, payload is the cached Vector<PaymentMethod>, the new PaymentMethod for POST, or the balance String for CMD_CHECK_BALANCE
        void onPaymentMethodRequestDone(int command, Object response);
        void onPaymentMethodRequestError(int command, int code, String responseString);
    }
    
    public interface DefaultPaymentMethodListener {
    	void onDefaultPaymentMethodChangeSuccess();
    	void onDefaultPaymentMethodChangeFail();
    }
    
    /**
     * Cache shared by every static helper; parsePaymentInstruments swaps in a new Vector, while
     * the POST callbacks, removeCachedPaymentMethod, updateDefaultPaymentMethod and
     * clearCachedPaymentMethods change it in place. Order matters, because getDefaultPaymentMethod
     * returns the first entry flagged default.
     */
    static Vector<PaymentMethod> cachedPaymentMethods = new Vector<PaymentMethod>();

    /**
     * Returns false with no request when cardNumber, expire or ccInfo is null, when the user is
     * not logged in, or when building the JSON throws; otherwise it returns what
     * HootexRequest.post returns. The full card number never goes into params, only its last four
     * characters as mask and, when needed, as alias.
     */
    public boolean postNewPaymentMethod(String cardNumber, String expire, String cvv, String postalCode, String alias, boolean defaultPayment, String walletProvider, String walletCardMask, String walletCardType, final Listener listener, CreditCardInfo ccInfo) {
    	LogService.d(TAG, "postNewPaymentMethod");
    	
    	if (cardNumber == null || expire == null || ccInfo == null) {
    		return false;	
    	}

    	// The default alias is the last four characters, and only for numbers of 12 or more
    	// characters; e.g. a 16-digit number ending 1234 gets alias "1234". A shorter number with
    	// a null alias sends no instrument_alias, because org.json drops a key put with null.
    	if (alias == null && cardNumber.length()>= 12)
    		alias = cardNumber.substring(cardNumber.length()-4);
    	
    	// The login check runs after input validation, so bad input returns false whether or not
    	// the user is logged in.
    	if (!FlywheelService.getInstance().isLoggedIn())
    		return false;
    	
    	JSONObject params = new JSONObject();
    	// Location is optional: with no last fix, latitude and longitude are simply omitted, and a
    	// JSONException here is swallowed so the request still goes out.
    	Location location = LocationService.getInstance().getLastLocation();
    	if (location != null) {
			try {
				params.put("latitude", location.getLatitude());
				params.put("longitude", location.getLongitude());
			} catch (JSONException e) {
			}
		}
    	
    	try {
    		params.put("expire", expire);
			params.put("cvv", cvv);
			params.put("postal_code", postalCode);
			params.put("instrument_alias", alias);
			params.put("default", defaultPayment);
			// mask is sent only for numbers longer than four characters, so it is never the whole
			// number.
			if (cardNumber.length() > 4)
				params.put("mask", cardNumber.substring(cardNumber.length()-4));
            // Wallet details are nested under one object, and only when a wallet provider is
            // given.
            if (!TextUtils.isEmpty(walletProvider)) {
                JSONObject detailObject = new JSONObject();
                detailObject.put("wallet_provider", walletProvider);
                detailObject.put("real_card_mask", walletCardMask);
                detailObject.put("real_card_type", walletCardType);
                params.put("wallet_provider_details", detailObject);
            }
			// tokenized_card is an array of two single-key objects: first {"cmt":{...}}, then
			// {"stripe":{"token": card id from the Stripe token object, "xid":
			// ccInfo.getStripeToken()}}.
			JSONArray array = new JSONArray();
			JSONObject cmt = new JSONObject();
			JSONObject stripe = new JSONObject();
			JSONObject stripeWrapper = new JSONObject();
			JSONObject cmtToken = new JSONObject();
			cmtToken.put("token", "");
			stripe.put("token", ccInfo.getStripeTokenObj().getCard().getId());
			stripe.put("xid", ccInfo.getStripeToken());
			cmt.put("cmt", cmtToken);
			stripeWrapper.put("stripe", stripe);
			array.put(cmt);
			array.put(stripeWrapper);
			params.put("tokenized_card", array);
			
            return HootexRequest.post(null, RESOURCE, params, true, true, CMD_POST_NEW_PAYMENT_METHOD, new HootexRequest.Listener() {
                @Override
                public void onSuccess(int command, String response) {
                    PaymentMethod pm;

                    // The response must contain a payment_instrument object; any parse or
                    // constructor exception becomes an error with code 200 and the raw body, and
                    // the cache is left unchanged.
                    try {
                        JSONObject object = new JSONObject(response);
                        pm = new PaymentMethod(object.getJSONObject("payment_instrument"));
                    } catch (Exception e) {
                        onFailure(CMD_POST_NEW_PAYMENT_METHOD, 200, response);
                        return;
                    }

                    // If the new card is the default, the flag is cleared on every cached entry
                    // first, so only one default remains. The new entry is always appended at the
                    // end of the cache.
                    if (cachedPaymentMethods == null) {
                        cachedPaymentMethods = new Vector<PaymentMethod>();
                    } else if (pm.defaultPayment) {
                        for (PaymentMethod cached_pm : cachedPaymentMethods)
                            cached_pm.defaultPayment = false;
                    }

                    cachedPaymentMethods.add(pm);

                    if (listener != null)
                        listener.onPaymentMethodRequestDone(CMD_POST_NEW_PAYMENT_METHOD, pm);
                }

                @Override
                public void onFailure(int command, int code, String response) {
                    if (listener != null)
                        listener.onPaymentMethodRequestError(CMD_POST_NEW_PAYMENT_METHOD, code, response);
                }
            });
    	} catch (JSONException e) {
    		return false;
    	}
    }
    
    /**
     * Registers a program card identified by cardId instead of a tokenized credit card. It uses
     * the same early false returns (empty cardId, null program, not logged in, JSONException) and
     * the same success handling: the returned payment_instrument is appended and, if flagged, made
     * the sole default.
     */
    public boolean postNewCardPaymentMethod(String cardId, PlcProgram plcProgram, boolean defaultPayment, final Listener listener) {
    	LogService.d(TAG, "postNewCardPaymentMethod");
    	if (TextUtils.isEmpty(cardId) || plcProgram == null) {
    		return false;	
    	}

    	if (!FlywheelService.getInstance().isLoggedIn())
    		return false;
    	
    	JSONObject params = new JSONObject();
    	Location location = LocationService.getInstance().getLastLocation();
    	if (location != null) {
			try {
				params.put("latitude", location.getLatitude());
				params.put("longitude", location.getLongitude());
			} catch (JSONException e) {
			}
		}
    	
    	try {
    		params.put("card_number",cardId);
    		// Corporate-cards or CardOne programs map to cardone/corporate, paratransit programs
    		// to paratransit/sfpt, and all others to plc/plc. Because the corporate check comes
    		// first, it wins when several flags hold.
    		if (plcProgram.isCorporateCardsProgram() || plcProgram.isCardOneMethod()) {
    			params.put("method", "cardone");
    			params.put("type", "corporate");
    		} else if (plcProgram.isParatransitMethod()) {
    			params.put("method", "paratransit");
    			params.put("type", "sfpt");
    		} else {
    			params.put("method", "plc"); 
    			params.put("type", "plc");
    		}
    		// The expiry is always the fixed value 12/2099, whatever the caller passes.
    		params.put("expire", "12/2099");
			params.put("default", defaultPayment);
			if (cardId.length() > 4)
				params.put("mask", cardId.substring(cardId.length()-4));
			// Processor and program id are sent for every program except corporate-cards ones, so
			// a CardOne-method program that is not corporate-cards still includes them.
			if (!plcProgram.isCorporateCardsProgram()) {
				params.put("plc_processor", plcProgram.plc_processor);
				params.put("plc_program_id", plcProgram.plc_program_id);
			}
			return HootexRequest.post(null, RESOURCE, params, true, true, CMD_POST_NEW_PAYMENT_METHOD, new HootexRequest.Listener() {
                @Override
                public void onSuccess(int command, String response) {
                    PaymentMethod pm;

                    try {
                        JSONObject object = new JSONObject(response);
                        pm = new PaymentMethod(object.getJSONObject("payment_instrument"));
                    } catch (Exception e) {
                        onFailure(CMD_POST_NEW_PAYMENT_METHOD, 200, response);
                        return;
                    }

                    if (cachedPaymentMethods == null) {
                        cachedPaymentMethods = new Vector<PaymentMethod>();
                    } else if (pm.defaultPayment) {
                        for (PaymentMethod cached_pm : cachedPaymentMethods)
                            cached_pm.defaultPayment = false;
                    }

                    cachedPaymentMethods.add(pm);

                    if (listener != null)
                        listener.onPaymentMethodRequestDone(CMD_POST_NEW_PAYMENT_METHOD, pm);
                }

                @Override
                public void onFailure(int command, int code, String response) {
                    if (listener != null)
                        listener.onPaymentMethodRequestError(CMD_POST_NEW_PAYMENT_METHOD, code, response);
                }
            });
    	} catch (JSONException e) {
    		return false;
    	}
    }
    
    /**
     * Sends a GET to payment_methods/balance/<token> with no query params, appending the token as
     * given; an empty or null token returns false.
     */
    public boolean checkBalance(final String token, final Listener listener) {
    	LogService.d(TAG, "checkBalance");

    	if (TextUtils.isEmpty(token))
    		return false;

        final String RESOURCE_CHECK_BALANCE = RESOURCE + "/balance/";

        Map<String, String> params = new LinkedHashMap<String, String>();

        HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {

                try {
                    JSONObject object = new JSONObject(response);
                    // Success needs both the approved and balance keys to be present, but only
                    // balance is read. Its string value, not the cache, is the payload; missing
                    // keys or bad JSON become an error with code 200.
                    if (object.has("approved") && object.has("balance")) {
                        String balance = object.getString("balance");

                        if (listener != null) {
                            listener.onPaymentMethodRequestDone(CMD_CHECK_BALANCE, balance);
                        }
                    } else {
                        onFailure(CMD_CHECK_BALANCE, 200, response);
                    }
                } catch (Exception e) {
                    onFailure(CMD_CHECK_BALANCE, 200, response);
                    return;
                }
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onPaymentMethodRequestError(CMD_CHECK_BALANCE, code, response);
            }
        };

        return HootexRequest.get(null, RESOURCE_CHECK_BALANCE + token, params, true, true, CMD_CHECK_BALANCE, hxlistener);
    }
    
    /**
     * Sends a DELETE to payment_methods/<token>. On success the response's payment_instruments
     * array replaces the whole cache, and the listener receives the cache Vector itself.
     */
    public boolean deletePaymentMethod(final String token, final Listener listener) {
    	LogService.d(TAG, "deletePaymentMethod");
    	if (TextUtils.isEmpty(token))
    		return false;
    	
        Map<String, String> params = new LinkedHashMap<String, String>();

        HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {
                // The local removal runs before parsing, so the deleted entry is gone from the
                // cache even when the response body then fails to parse and the caller gets an
                // error.
                removeCachedPaymentMethod(token);

                try {
                    JSONObject object = new JSONObject(response);
                    if (!parsePaymentInstruments(object.getJSONArray("payment_instruments"))) {
                        onFailure(CMD_DELETE_PAYMENT_METHOD, 200, response);
                        return;
                    }
                } catch (Exception e) {
                    onFailure(CMD_DELETE_PAYMENT_METHOD, 200, response);
                    return;
                }

                if (listener != null)
                    listener.onPaymentMethodRequestDone(CMD_DELETE_PAYMENT_METHOD, cachedPaymentMethods);
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onPaymentMethodRequestError(CMD_DELETE_PAYMENT_METHOD, code, response);
            }
        };

        return HootexRequest.delete(null, RESOURCE + "/" + token, params, true, true, CMD_DELETE_PAYMENT_METHOD, hxlistener);
    }

    /**
     * Needs no login check or inputs. The success body must be a bare JSON array of instruments;
     * it replaces the cache wholesale, and the listener receives the live cache Vector.
     */
    public boolean getPaymentMethods(final Listener listener) {
    	LogService.d(TAG, "getPaymentMethods");

    	Map<String, String> params = new LinkedHashMap<String, String>();

        HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {

                try {
                    if (!parsePaymentInstruments(new JSONArray(response))) {
                        onFailure(CMD_GET_PAYMENT_METHODS, 200, response);
                        return;
                    }
                } catch (Exception e) {
                    onFailure(CMD_GET_PAYMENT_METHODS, 200, response);
                    return;
                }

                if (listener != null)
                    listener.onPaymentMethodRequestDone(CMD_GET_PAYMENT_METHODS, cachedPaymentMethods);
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onPaymentMethodRequestError(CMD_GET_PAYMENT_METHODS, code, response);
            }
        };

        return HootexRequest.get(null, RESOURCE, params, true, true, CMD_GET_PAYMENT_METHODS, hxlistener);
    }
    
    /**
     * All-or-nothing: entries are parsed into a new vector, and the cache is swapped only if every
     * entry parses. One bad entry returns false and keeps the old cache. An empty array yields an
     * empty cache and still returns true. After the swap, if no entry is flagged default,
     * initializeDefaultPaymentMethod may pick one and send a PUT.
     */
    public static boolean parsePaymentInstruments(JSONArray instruments)
    {
        LogService.d(TAG, "parsePaymentInstruments");
        Vector<PaymentMethod> newCachedPaymentMethods = new Vector<PaymentMethod>();
        for (int i = 0; i < instruments.length(); i++) {
            try {
                newCachedPaymentMethods.add(new PaymentMethod(instruments.getJSONObject(i)));
            } catch (Exception e) {
                return false;
            }
        }

        cachedPaymentMethods = newCachedPaymentMethods;

        // There is no default payment method yet, so set it
        if (getDefaultPaymentMethod() == null)
            initializeDefaultPaymentMethod();

        return true;
    }
    
    /**
     * Returns the live vector, so callers that change it change the cache.
     */
    public static Vector<PaymentMethod> getCachedPaymentMethods() {
        return cachedPaymentMethods;
    }
    
    /**
     * Clears in place, so references obtained earlier from getCachedPaymentMethods also become
     * empty.
     */
    public static void clearCachedPaymentMethods() {
        cachedPaymentMethods.clear();
    }
    
    public static void setCachedPaymentMethodsForTesting(Vector<PaymentMethod> pm) {
        cachedPaymentMethods = pm;
    }
    
    /**
     * Delegates to hasCCardPaymentMethod, so both give the same answer; the same holds for the
     * valid variants below.
     */
    public static boolean hasAnyPaymentMethod() {
        return hasCCardPaymentMethod();
    }
    
    public static boolean hasCCardPaymentMethod() {
        return (cachedPaymentMethods != null && cachedPaymentMethods.size() > 0);
    }
    
    public static boolean hasAnyValidPaymentMethod() {
        return hasCCardValidPaymentMethod();
    }
    
    /**
     * A card counts as valid when it is neither declined nor expired; e.g. a cache of one declined
     * card and one expired card returns false.
     */
    public static boolean hasCCardValidPaymentMethod() {
        if (hasCCardPaymentMethod() == false)
            return false;

        for (PaymentMethod pm : cachedPaymentMethods) {
            if (!pm.declined && !pm.isExpired())
                return true;
        }

        return false;
    }
    
    /**
     * Matches tokens ignoring case and removes only the first match; an unknown token or an empty
     * cache does nothing. The index is recorded and the removal done after the loop ends, so the
     * iterator is never advanced after the vector changes.
     */
    public void removeCachedPaymentMethod(String paymentId) {
        if (hasCCardPaymentMethod() == false)
            return;

        int index = -1;
        int count = 0;
        Iterator<PaymentMethod> itr = cachedPaymentMethods.iterator();
        for (; itr.hasNext(); count++) {
            PaymentMethod pm = itr.next();
            if (pm.token.equalsIgnoreCase(paymentId)) {
                index = count;
                break;
            }
        }
        if (index > -1) {
            cachedPaymentMethods.remove(index);
        }
    }

    /**
     * Sends a PUT to passengers/<passengerID>/default_payment_method with {"id": token};
     * paymentMethod must be non-null, since its token is read before any request. The cache
     * changes only after the server accepts, and errors pass on the command code HootexRequest
     * reports.
     */
    public boolean setDefaultPaymentMethod(final PaymentMethod paymentMethod, final Listener listener) {

        JSONObject object = new JSONObject();
    	try {
    		object.put("id", paymentMethod.token);
		} catch (JSONException e) {}
    	
    	HootexRequest.Listener hxlistener = new HootexRequest.Listener() {
            @Override
            public void onSuccess(int command, String response) {
                updateDefaultPaymentMethod(paymentMethod);
                if (listener != null)
                    listener.onPaymentMethodRequestDone(CMD_PUT_DEFAULT_PAYMENT_METHOD, PaymentMethods.getCachedPaymentMethods());
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onPaymentMethodRequestError(command, code, response);
            }
        };

        return HootexRequest.put(null, RESOURCE_PASSENGERS + "/" + FlywheelService.getInstance().getPassengerID() + "/" + RESOURCE_DEFAULT_PAYMENT_METHOD, object, true, true, CMD_PUT_DEFAULT_PAYMENT_METHOD, hxlistener);
    }
    
    /**
     * Sends a PUT to payment_methods/<token> with postal_code and cvv; any null argument returns
     * false with no request. The hasCVV and hasPostalCode flags are set on pm itself, true on
     * success and false on failure, so the cache reflects them only if pm is the object held
     * there.
     */
    public static boolean updatePaymentMethod(final PaymentMethod pm, String postalCode, String cvv, final Listener listener) {
    	if (pm == null || postalCode == null || cvv == null) {
    		return false; 
    	}
    	
    	JSONObject object = new JSONObject();
    	try {
			object.put("postal_code", postalCode);
			object.put("cvv", cvv);
		} catch (JSONException e) {}
    	
    	HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {
                pm.hasCVV = true;
            	pm.hasPostalCode = true;
            	if (listener != null)
                    listener.onPaymentMethodRequestDone(command, PaymentMethods.getCachedPaymentMethods());
            }

            @Override
            public void onFailure(int command, int code, String response) {
                pm.hasCVV = false;
            	pm.hasPostalCode = false;
            	if (listener != null)
                    listener.onPaymentMethodRequestError(command, code, response);
            }
        };

        return HootexRequest.put(null, RESOURCE + "/" + pm.token, object, true, true, CMD_PUT_UPDATE_PAYMENT_METHOD, hxlistener);
    }

    /**
     * Matches tokens ignoring case and returns the first match in cache order; it returns null
     * when the cache is empty or nothing matches.
     */
    public static PaymentMethod getPaymentMethodWithToken(String token)
    {
        if (!hasCCardPaymentMethod())
            return null;

        for (PaymentMethod pm : cachedPaymentMethods) {
            if (pm.token.equalsIgnoreCase(token))
                return pm;
        }

        return null;
    }
    
    /**
     * Returns the first entry flagged default in cache order, or null if none is flagged or the
     * cache is empty.
     */
    public static PaymentMethod getDefaultPaymentMethod()
    {
        if (!hasCCardPaymentMethod())
            return null;

        for (PaymentMethod pm : cachedPaymentMethods) {
            if (pm.defaultPayment)
                return pm;
        }

        return null;
    }
    
    /**
     * Returns false and changes nothing when no valid card exists or the current default is still
     * valid. Otherwise the first valid card in cache order becomes the default locally at once,
     * and a PUT with a null listener follows, so a failed PUT leaves the local choice in place.
     * Example: cache [A declined and default, B valid, C valid] makes B the only default and
     * returns true.
     */
    public static boolean initializeDefaultPaymentMethod() {
    	LogService.d(TAG, "checking for default payment method");
        if (!hasCCardValidPaymentMethod())
            return false;

        PaymentMethod defaultPM = PaymentMethods.getDefaultPaymentMethod();
        if (defaultPM == null || defaultPM.declined || defaultPM.isExpired()) {
        	LogService.d(TAG, "initializing default payment method");
            for (PaymentMethod pm : cachedPaymentMethods) {
                if (!pm.declined && !pm.isExpired()) {
                    updateDefaultPaymentMethod(pm);  // Optimistically set default payment method in app
                    PaymentMethods.getInstance().setDefaultPaymentMethod(pm, null);
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * Sets the flag on each entry whose token equals defaultPM's (a case-sensitive match here,
     * unlike the lookups) and clears it on all others. If nothing matches, defaultPM itself is
     * flagged and inserted at index 0, so getDefaultPaymentMethod finds it first.
     */
    public static void updateDefaultPaymentMethod(PaymentMethod defaultPM) {
        boolean found_default = false;

        for (PaymentMethod pm : cachedPaymentMethods) {
            pm.defaultPayment = pm.token.equals(defaultPM.token);

            if (pm.defaultPayment)
                found_default = true;
        }

        if (!found_default) {
            defaultPM.defaultPayment = true;
            cachedPaymentMethods.add(0, defaultPM);
        }
    }
    
    /**
     * Marks the first cached entry with an equal token as declined; a null argument or unknown
     * token is ignored. No new default is chosen here.
     */
    public static void declinedPaymentMethod(PaymentMethod declinedPM) {
        if (declinedPM == null)
            return;

        for (PaymentMethod pm : cachedPaymentMethods) {
            if (pm.token.equals(declinedPM.token)) {
                pm.declined = true;
                return;
            }
        }
    }
    
}
