package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoder that encodes spaces as '%20' instead of '+'.
 */
public class HP_URLEncoder {
	public static String encode(String s, String enc) throws UnsupportedEncodingException {
		String encoded = URLEncoder.encode(s, enc);
		// URLEncoder already turns a literal '+' into %2B, so only the '+' that came from spaces
		// is replaced. For example, "a b+c" becomes "a%20b%2Bc".
		return encoded.replaceAll("\\+", "%20");		// Replace + with URL-encoded space character
	}
	
	public static String encode(String s) throws UnsupportedEncodingException {
		return encode(s, "UTF-8");		//$NON-NLS-1$
	}

	/**
	 * Substitutes '*' for any run of the characters '<', '>', ';', '(' or ')'
	 * and collapses consecutive '*' characters. For example, the filter value
	 * '<Current Milestone;?>' will turn into '*Current Milestone*?*'
	 * @param value filter value to perform substitution on
	 * @return string with invalid characters replaced with '*' character
	 */
	public static String removeIllegalCharactersFromFilterValue(String value) {
		// The second pass also merges stars already in the input, so "a<*>b" becomes "a***b" and
		// then "a*b". A null value throws NullPointerException.
		return value.replaceAll("[<>;\\(\\)]+", "*").replaceAll("\\*+", "*");  //$NON-NLS-1$ //$NON-NLS-2$		
	}
	
}
