/*
 * Saves CreditCard objects as JSON strings in a SecurePreferences file, opened with a key made
 * from a salt and a device-derived id. Cards sit in slots card_0, card_1 and so on, and
 * next_card_index persists the next free slot. Saving appends a slot and advances the counter.
 * Retrieval and removal walk every slot below the counter and skip missing keys.
 */
package com.rensato.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.rensato.impl.LogService;
import com.rensato.models.CreditCard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardStore extends com.rensato.utils.SecurePreferences {

    private static final String TAG = com.rensato.utils.CreditCardStore.class.getSimpleName();

    private static final String PREFS_FILE_NAME = "cardstore_passenger";
    private static final String INDEX_KEY_NAME = "next_card_index";
    private static final String CARD_KEY_PREFIX = "card_";

    /**
     * Next free slot, loaded from next_card_index in the constructor. It never decreases, so
     * removed cards leave gaps below it.
     */
    private int mNextCardIndex = 0;

    private static final String SECRET_KEY_SALT = "SECRET_KEY_SALT_PLACEHOLDER";
    /**
     * Set once in the static block, so every instance in the process opens the file with the same
     * key.
     */
    private static final String SECRET_KEY;

    // Builds the secret key from the salt and a device derived id
    static {
        // This code should generate a value that remains the same for a device, even
        // when the application is deleted and re-installed, but it is not guaranteed
        // by Android to always be the same...
        String serialId = "FALLBACK_SERIAL_ID_PLACEHOLDER"; // backup serial id, just in case
        try {
            // The UUID's high bits are a fixed constant and its low bits are Build.SERIAL's hash,
            // so the id varies only with the serial string. On failure the fallback id above is
            // kept.
            serialId = new UUID(-1064733799, Build.SERIAL.hashCode()).toString();
        } catch (Exception ex) {
            // Just ignore it
        }

        SECRET_KEY = SECRET_KEY_SALT + serialId;
    }

    public CreditCardStore(Context context) throws com.rensato.utils.SecurePreferences.SecurePreferencesException {
        super(context, PREFS_FILE_NAME, SECRET_KEY, true);

        // Get the next card index
        String value = getString(INDEX_KEY_NAME);
        if (value != null)
        {
            // Integer.valueOf throws NumberFormatException for a non-numeric stored index; the
            // constructor does not catch it.
            mNextCardIndex = Integer.valueOf(value);
        }
    }

    public boolean saveCreditCard(CreditCard creditCard)
    {
        boolean saved = false;
        JSONObject jsonObject = null;
        try {
            jsonObject = creditCard.toJson();
            // The card is written before the counter advances. Example: with mNextCardIndex 2 the
            // card goes to card_2 and next_card_index becomes 3. If toJson throws, both the slot
            // and the counter stay unchanged.
            put(CARD_KEY_PREFIX + mNextCardIndex, jsonObject.toString());
            mNextCardIndex++;
            // The counter is persisted so that a new CreditCardStore resumes at the next free slot
            // instead of overwriting card_0.
            put(INDEX_KEY_NAME, String.valueOf(mNextCardIndex));
            saved = true;
        } catch (JSONException e) {
            LogService.e(TAG, "JSONException, error creating json for credit card:" + e.getMessage(), e);
        }

        return saved;
    }


    public List<CreditCard> retrieveStoredCards()
    {
        // Removed or unparsable slots are skipped, so the list can be shorter than the capacity;
        // cards keep their slot order.
        List<CreditCard> cards = new ArrayList<CreditCard>(mNextCardIndex);

        for (int i = 0; i < mNextCardIndex; i++) {
            String key = CARD_KEY_PREFIX + i;
            if (containsKey(key))
            {
                String json = getString(key);
                CreditCard card = new CreditCard();
                try {
                    card.parseFromJson(new JSONObject(json));
                    cards.add(card);
                } catch (JSONException e) {
                    LogService.e(TAG, "JSONException, error parsing json for credit card from settings" + e.getMessage(), e);
                }
            }
        }

        return cards;
    }

    public boolean removeCard(String number)
    {
        // The input is normalised with filterCardNumber; an empty result matches nothing and
        // returns false.
        String targetNumber = CreditCard.filterCardNumber(number);
        if (TextUtils.isEmpty(targetNumber))
            return false;

        boolean found = false;
        // The loop does not stop at the first match, so every slot holding the number is removed.
        // found is true if at least one was removed.
        for (int i = 0; i < mNextCardIndex; i++) {
            String key = CARD_KEY_PREFIX + i;
            if (containsKey(key))
            {
                String json = getString(key);
                CreditCard card = new CreditCard();
                try {
                    card.parseFromJson(new JSONObject(json));
                    if (targetNumber.equals(card.getNumber()))
                    {
                        // Only the slot is deleted. mNextCardIndex stays the same, and later loops
                        // skip the gap through containsKey.
                        removeValue(key);
                        found = true;
                    }
                } catch (JSONException e) {
                    LogService.e(TAG, "JSONException, error parsing json for credit card from settings" + e.getMessage(), e);
                }
            }
        }

        return found;
    }

}
