/*
 * Looks up texts by key in one bundle, loaded once when the class initialises. A missing key does
 * not throw; it comes back between exclamation marks, so "key" gives "!key!".
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The HP ALM client's user-visible texts, from the bundle com/ibm/oslc/qm/adapter/hpqc/manager/messages.properties.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.ibm.oslc.qm.adapter.hpqc.manager.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
