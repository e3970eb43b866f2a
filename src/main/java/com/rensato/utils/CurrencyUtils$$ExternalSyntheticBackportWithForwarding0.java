/*
 * Declares an empty final class with no fields or methods.
 */
package com.rensato.utils;

public final class CurrencyUtils$$ExternalSyntheticBackportWithForwarding0 {
}
