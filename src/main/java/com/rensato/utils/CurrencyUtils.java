/*
 * Converts between int amounts and currency text using java.util.Currency fraction digits.
 * Formatting divides by 100 when the currency has decimals and uses whole units when it has none.
 * Parsing keeps only digits and a leading minus sign. formatAmountAsMajor turns a float into the
 * same int form.
 */
package com.rensato.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;

public class CurrencyUtils {
    /**
     * An invalid code counts as having decimals, so false is returned. The code is upper-cased
     * first, so "jpy" and "JPY" behave the same.
     */
    public static boolean isCurrencyWithoutDecimals(String flyCurrency) {
        boolean without = false;
        try {
            Currency currency = Currency.getInstance(flyCurrency.toUpperCase());
            if (currency.getDefaultFractionDigits() == 0) {
                without = true;
            }
        } catch (IllegalArgumentException ex) {
            // ignore, the currency code provided is invalid
        }
        return without;
    }

    /**
     * Any failure, including a null or unknown code, falls back to "$". getSymbol uses the default
     * locale, so USD may show as "$" or "US$".
     */
    public static String getCurrencySymbol(String currencyCode) {
        String symbol = null;
        try {
            Currency currency = Currency.getInstance(currencyCode.toUpperCase());
            symbol = currency.getSymbol();
        } catch (Exception ex) {
            symbol = "$";
        }
        return symbol;
    }

    public static int parseCurrencyInput(String inputAmount, String currencyCode) {

        currencyCode = currencyCode.toUpperCase();
        int result = 0;
        try {
            // Only digits and minus signs are kept, so the decimal point is dropped: "$12.34"
            // becomes "1234" and parses to 1234.
            String filtered = inputAmount.replaceAll("[^\\d-]", "");

            if (!filtered.isEmpty()) {
                // check for negative signs
                boolean minus = filtered.startsWith("-");
                filtered = filtered.replace("-", "");
                if (!filtered.isEmpty()) {
                    // A value beyond the int range throws NumberFormatException, which is caught
                    // below and yields 0.
                    result = Integer.parseInt(filtered);
                    if (minus)
                        result = -result;
                    // an unknown currency code throws here and yields 0
                    Currency currency = Currency.getInstance(currencyCode);
                    currency.getDefaultFractionDigits();
                }
            }
        } catch (Exception ex) {
            return 0;
        }

        return result;
    }

    public static String formatAmount(int amount, String currencyCode, boolean useMinimalDecimals) {
        // Unlike getCurrencySymbol, this has no fallback: a null or unknown code throws here.
        Currency currency = Currency.getInstance(currencyCode.toUpperCase());
        // The default locale's currency format is used with only the currency swapped in, so
        // grouping and symbol placement follow the device locale.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);

        BigDecimal amountBigDecimal;
        if (currency.getDefaultFractionDigits() > 0) {
            amountBigDecimal = new BigDecimal(amount);

            // Divides by 100, keeping as many decimals as the currency has and rounding half up:
            // 1234 in USD becomes 12.34.
            amountBigDecimal = amountBigDecimal.divide(new BigDecimal(100), currency.getDefaultFractionDigits(), RoundingMode.HALF_UP);

            if (useMinimalDecimals) {
                // With minimal decimals, 1200 shows as 12 and 1250 shows as 12.5, because trailing
                // zeros are stripped and the minimum fraction digits is 0.
                amountBigDecimal = amountBigDecimal.stripTrailingZeros();
                numberFormat.setMinimumFractionDigits(0);
                numberFormat.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            }
        }
        else
        {
            // For zero-decimal currencies the amount is already in whole units, so 500 JPY prints
            // as 500 with no fraction.
            amountBigDecimal = new BigDecimal(amount);
            numberFormat.setMaximumFractionDigits(0);
            numberFormat.setMinimumFractionDigits(0);
        }

        if (numberFormat instanceof DecimalFormat)
        {
            DecimalFormat decimalFormat = (DecimalFormat)numberFormat;
            String newSymbol = currency.getSymbol();
            String negPrefix = decimalFormat.getNegativePrefix();
            // Locales whose negative pattern uses parentheses or has no minus sign get a leading
            // "-" and the symbol instead. For example, -500 in USD prints as "-$5.00" rather than
            // "($5.00)".
            if (negPrefix.contains("("))
            {
                decimalFormat.setNegativePrefix("-"+newSymbol);
                decimalFormat.setNegativeSuffix("");
            }
            else if (!negPrefix.contains("-"))
            {
                decimalFormat.setNegativePrefix("-"+newSymbol);
                decimalFormat.setNegativeSuffix("");
            }

        }

        return numberFormat.format(amountBigDecimal);
    }

    public static String formatAmount(int amount, String currencyCode) {
        return formatAmount(amount, currencyCode, false);
    }

    public static String formatAmountSimple(int amount, String currencyCode) {
        return formatAmount(amount, currencyCode, true);
    }

    public static int formatAmountAsMajor(float amount, String currencyCode) {
        int result = 0;
        if (isCurrencyWithoutDecimals(currencyCode)) {
            // The amount must be a whole number. new BigDecimal(float) keeps the exact binary
            // value, and setScale(0) without a rounding mode throws ArithmeticException for a
            // value like 100.5.
            BigDecimal bigDecimal = new BigDecimal(amount);
            bigDecimal = bigDecimal.setScale(0);
            result = bigDecimal.intValueExact();
        } else {
            // valueOf goes through Double.toString, so 12.34f becomes 12.34000015258789.
            // Multiplying by 100 and rounding half up then gives 1234.
            BigDecimal inputBigDecimal = BigDecimal.valueOf(amount);
            BigDecimal centBigDecimal = BigDecimal.valueOf(100L);
            inputBigDecimal = inputBigDecimal.multiply(centBigDecimal);
            inputBigDecimal = inputBigDecimal.setScale(0, RoundingMode.HALF_UP);
            result = inputBigDecimal.intValueExact();
        }

        return result;
    }
}
