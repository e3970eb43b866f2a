// Stand-in for the card payment processor's tokenization service (its client SDK turns card
// details into a single-use token over the network), which cannot be had here. This one makes
// the token and card ids locally, without network and without checking the card.
package tokenizer;

import java.util.UUID;

public class CardTokenizer {

    public static class Card {
        private final String id;

        Card(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static class Token {
        private final String id;
        private final Card card;

        Token(String id, Card card) {
            this.id = id;
            this.card = card;
        }

        public String getId() {
            return id;
        }

        public Card getCard() {
            return card;
        }
    }

    public static Token createToken(String number, int expMonth, int expYear, String cvc) {
        return new Token("tok_" + randomId(), new Card("card_" + randomId()));
    }

    private static String randomId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }
}
