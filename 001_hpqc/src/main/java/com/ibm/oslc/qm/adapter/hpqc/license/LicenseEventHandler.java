/*
 * Base class for license event handlers that observe session changes and send each event to one of
 * three abstract hooks. update accepts only LicenseEvent objects and calls onLogin, onLogout or
 * onExpired according to the event type. If a hook throws, the error is logged along with the
 * event's CSV details, so the record still reaches the log. The static helpers let subclasses
 * strip cookie names from session ids, format dates, and express a session duration as hours,
 * minutes, seconds and milliseconds.
 */
package com.ibm.oslc.qm.adapter.hpqc.license;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * The license event handler. Concrete handlers are registered with the {@link LicenseManager}.
 */
public abstract class LicenseEventHandler implements Observer  {

    private static Logger LOGGER = Logger.getLogger(LicenseEventHandler.class);
    

    /**
     * Handle a login event
     * @param event
     * @throws Exception
     */
    public abstract void onLogin(LicenseEvent event) throws Exception;
    
    /**
     * Handle a logout event
     * @param event
     * @throws Exception
     */
    public abstract void onLogout(LicenseEvent event) throws Exception;
    
    /**
     * Handle an expired event
     * @param event
     * @throws Exception
     */
    public abstract void onExpired(LicenseEvent event) throws Exception;
    
    /**
     * Handle an "update" on a session. In reality this is only logins, logouts and expired
     */
    @Override
	public void update(Observable observable, Object obj) {
    	
    	LicenseEvent event = null;
    	// Any other notification object is logged as an error and no hook is called.
    	if (obj instanceof LicenseEvent) {
    		event = (LicenseEvent)obj;
    		
    		LicenseEvent.Type type = event.getType();
	    	try {
		    	if (type.equals(LicenseEvent.Type.EXPIRED)) {
		    	   onExpired(event);
		    	} else if (type.equals(LicenseEvent.Type.LOGIN)) {
			       onLogin(event);
		    	} else if (type.equals(LicenseEvent.Type.LOGOUT)) {
			       onLogout(event);
		    	}
	    	} catch (Exception e) {
	    		LOGGER.error("Error handling license event", e);
	    		if (event != null) {
	    			LOGGER.info(getEventString(event));
	    		}
	    	}
    	
    	} else {
    		LOGGER.error("Object is not a valid license event " + obj);
    	}
    }


	/**
	 * Strips the cookie name prefix and the path suffix, so "LWSSO_COOKIE_KEY=abc;Path=/" becomes
	 * "abc".
	 */
	protected static String getHTTPSessionId(LicenseEvent event) {
		String id = event.getSession().getHTTPSessionCookie();
		id = id.replaceAll("LWSSO_COOKIE_KEY=", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return id.replaceAll(";Path=/", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	protected static String getLWSSOSessionId(LicenseEvent event) {
		String id = event.getSession().getLWSSOSessionCookie();
		id = id.replaceAll("LWSSO_COOKIE_KEY=", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return id.replaceAll(";Path=/", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	/**
	 * Same stripping as above, but for the QCSession cookie name.
	 */
	protected static String getQCSessionId(LicenseEvent event) {
		String id = event.getSession().getHPQCSessionCookie();
		id = id.replaceAll("QCSession=", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return id.replaceAll(";Path=/", ""); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	protected static String getLoginDate(LicenseEvent event) {
		return getDateTime(event.getSession().getLogin().getTime());
	}
	
	
	protected static String getLogoutDate(LicenseEvent event) {
		return getDateTime(event.getSession().getLogout().getTime());
	}
	

	protected static String getExpiredDate(LicenseEvent event) {
		return getDateTime(event.getSession().getExpired().getTime());

	}
	
	protected static String getDurationTime(LicenseEvent event) {
		long duration = event.getSession().getDuration();
		// A duration of -1 gives an empty string. Otherwise, 3,725,500 ms gives hrs 1, total mins
		// 62 (shown as 2), secs (3,725,500 - 3,720,000)/1000 = 5 and msecs 500, which formats as
		// "01:02:05 500".
		if (duration != -1L) {
	        long hrs = (duration) / (3600 * 1000);
	        long mins = (duration) / (60 * 1000);
	        long secs = ((duration) - mins * 60 * 1000) / 1000;
	        long msecs = duration % 1000;
	        return String.format(LicenseConstants.EVENT_DURATION_FORMAT , hrs, mins % 60, secs, msecs);
		}
		return ""; //$NON-NLS-1$
	}

    private static String getDateTime(Date date) {
        // A new formatter is made on each call because SimpleDateFormat instances are not
        // thread-safe; it uses the JVM default time zone.
        SimpleDateFormat format = new SimpleDateFormat(LicenseConstants.EVENT_DATE_TIME_FORMAT);
        return format.format(date);
    }
    
    
    private String getEventString(LicenseEvent event) {
    	return DefaultHandler.getEventDetails(event);
    }
}
