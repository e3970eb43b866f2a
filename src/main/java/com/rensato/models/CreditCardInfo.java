package com.rensato.models;

import tokenizer.CardTokenizer;

/**
 * A card as entered, together with the processor token made for it. getStripeToken() is the
 * token's id.
 */
public class CreditCardInfo extends CreditCard {

    private CardTokenizer.Token mStripeTokenObj;

    public CardTokenizer.Token getStripeTokenObj() {
        return mStripeTokenObj;
    }

    public void setStripeTokenObj(CardTokenizer.Token token) {
        this.mStripeTokenObj = token;
        setStripeToken(token.getId());
    }
}
