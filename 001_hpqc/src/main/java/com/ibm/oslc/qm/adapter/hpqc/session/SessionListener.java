/*
 * Reacts to servlet session lifecycle events for the adapter's HPQC sessions, which are stored
 * under one fixed session attribute. Creating a session only produces log output. Destroying a
 * session records the HPQC session as expired with the license manager, removes its OAuth mapping
 * keyed by the QC session cookie, and then clears the attribute.
 */
package com.ibm.oslc.qm.adapter.hpqc.session;

import com.ibm.oslc.qm.adapter.hpqc.auth.oauth.OAuthSessionManager;
import com.ibm.oslc.qm.adapter.hpqc.license.LicenseManager;
import com.ibm.oslc.qm.adapter.hpqc.license.LicensedSession;
import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;

import java.util.Calendar;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.log4j.Logger;

public class SessionListener	implements HttpSessionListener {
	
	/**
	 * Only logs. Nothing is stored or changed when a session is created.
	 */
	public void sessionCreated(HttpSessionEvent sessionEvent) {
		Logger LOGGER = Logger.getLogger(SessionListener.class);
		  HttpSession session = sessionEvent.getSession();
		  LOGGER.debug("HTTP session created "+session.getId());
		  
		    Object obj = session.getAttribute("com.ibm.oslc.qc.client.session");
		    if (obj != null && obj instanceof HPQCSession) {
		    	HPQCSession hpqcSession = (HPQCSession)obj;
		    	LOGGER.debug("Setting up new HPQC session "+hpqcSession.toString());
		    }
	}

	public void sessionDestroyed(HttpSessionEvent sessionEvent) {
		Logger LOGGER = Logger.getLogger(SessionListener.class);
		  HttpSession session = sessionEvent.getSession();
		  LOGGER.debug("HTTP session destroyed "+session.getId()+
		              ", inactive time="+                               
		              session.getMaxInactiveInterval());
 
		    Object obj = session.getAttribute("com.ibm.oslc.qc.client.session");
		    if (obj != null && obj instanceof HPQCSession) {
		    	HPQCSession hpqcSession = (HPQCSession)obj;
		    	LOGGER.debug("Cleaning up HPQC session "+hpqcSession.toString());
		    	
				// The expiry time is the moment of destruction, set before the record is handed to
				// the license manager.
				LicensedSession licSession = new LicensedSession(hpqcSession);
				licSession.setExpired(Calendar.getInstance());
		    	LicenseManager.getInstance().recordExpired(licSession);
		    	
			    LOGGER.debug("Cleaning up OAuth session");
			    // The OAuth map is keyed by the QC session cookie. A null result only means no
			    // mapping existed; it is logged and not treated as an error.
			    HPQCSession mappedSession = OAuthSessionManager.getInstance().removeSessionById(hpqcSession.getQCSessionCookie());
				if(mappedSession == null)
				{
					LOGGER.debug("No session found in session map for the HPQC session cookie");
				}
		    }
		    
	    // This runs for every destroyed session, including sessions that never held an HPQC
	    // session.
	    session.removeAttribute("com.ibm.oslc.qc.client.session");
	}
}
