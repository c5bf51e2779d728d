/*
 * Builds two key strings from literal pieces; TripleDesCipher joins the primary and secondary
 * results into its cipher key.
 */
package com.smart.device;

public class KeyProvider {
	public static final String getPrimaryKey() {
		String key = "KEY_PLACEHOLDER";
		key += "_2";
		String value = "KEY_PLACEHOLDER";
		value += "_1";
		return concat(key, value);
	}
	
	/**
	 * Returns its arguments in swapped order.
	 */
	private static final String concat(String v1, String v2) {
		return v2 + v1;
	}
	
	public static final String getSecondaryKey() {
		String key = "KEY_PLACEHOLDER";
		key += "_4";
		String value = "KEY_PLACEHOLDER";
		value += "_3";
		return concat(key, value);
	}
}
