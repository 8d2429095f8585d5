package com.ibm.oslc.qm.adapter.hpqc.license;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j layout for license events that writes each message on its own line
 */
public class DefaultLayout extends Layout {

	@Override
	public void activateOptions() {
		// no options to activate
	}

	@Override
	public String format(LoggingEvent event) {
		// Writes the bare message and "\n", with no timestamp, level or platform line separator.
		return event.getMessage().toString() + "\n"; //$NON-NLS-1$
	}

	@Override
	public boolean ignoresThrowable() {
		// Returning false tells log4j this layout handles throwables, so appenders do not print
		// stack traces for these records.
		return false;
	}

}
