/*
 * Reads a classpath resource whole as one UTF-8 string; the \A delimiter makes the stream one
 * token, and an empty resource returns "".
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.io.InputStream;
import java.util.Scanner;

public class Utils {
	public static String readFileContents(String fileName) {
		InputStream is = Utils.class.getResourceAsStream(fileName);
		Scanner s = new Scanner(is, "UTF-8"); //$NON-NLS-1$
		s.useDelimiter("\\A"); //$NON-NLS-1$
		return s.hasNext() ? s.next() : ""; //$NON-NLS-1$
	}
}
