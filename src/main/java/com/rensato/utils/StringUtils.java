package com.rensato.utils;

public class StringUtils {
	public static int countDigits(String str) {
		int result = 0;
		int strLen = str.length();

		for (int i = 0; i < strLen; ++i) {
			char ch = str.charAt(i);
			// isDigit also accepts non-ASCII digits, such as Arabic-Indic ones.
			if (Character.isDigit(ch)) {
				++result;
			}
		}

		return result;
	}


	/**
	 * Copies each character of the string into the buffer, starting at the given offset, as a single byte.
	 */
	public static void  toBytes(byte[] buff, int offset, String str) {
		int len = str.length();
		for (int i = 0; i < len; ++i) {
			// The buffer must hold offset + length bytes. The cast keeps only the low 8 bits of
			// each char.
			buff[offset + i] = (byte) str.charAt(i);
		}
	}
}
