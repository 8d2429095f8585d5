package com.ibm.oslc.qm.adapter.hpqc.license;

import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * Singleton manger that controls the loging and logging out of users from the QC system. This
 * manager records session and provided an implementation of the {@link Observable} pattern to
 * notify subscribes of changes in session
 */
public class LicenseManager extends Observable {

	/**
	 * Observers receive a LicenseEvent for each recorded login, logout or expiry.
	 */
	private static Logger LOGGER = Logger.getLogger(LicenseManager.class);
	private static LicenseManager self;

	// sessions keyed by user name
	private Map<String, LinkedList<LicensedSession>> userSessions;

	private LicenseManager() {
		// create a thread safe user session map
		userSessions = Collections.synchronizedMap(new Hashtable<String, LinkedList<LicensedSession>>());
		LOGGER.debug("Adding license handler " + DefaultHandler.class.getName()); //$NON-NLS-1$
		// DefaultHandler is always registered, so every recorded event is logged as CSV.
		addObserver(new DefaultHandler());
	}

	/**
	 * Get the the singleton instance
	 *
	 * @return the the singleton instance
	 */
	public static LicenseManager getInstance() {
		// Created lazily on the first call.
		if (self == null) {
			self = new LicenseManager();
		}
		return self;
	}

	/**
	 * Record a login for a {@link LicensedSession} and generate a corresponding {@link LicenseEvent}
	 *
	 * @param session
	 *            the new session
	 */
	public void recordLogin(LicensedSession session) {

		String userSessionStr = session.getUser() + " " + session.getHPQCSessionCookie(); //$NON-NLS-1$
		// OAuth and SSO sessions are never stored or announced. Logout and expiry skip them the
		// same way, so no event appears for an unrecorded session.
		if (session.isOAuth() || session.isSSO()) {
				LOGGER.debug("Skipping recording of session login " + userSessionStr); //$NON-NLS-1$
		} else {
		LOGGER.debug("Recording session login " + userSessionStr); //$NON-NLS-1$
		// Stored before the event is built, so the counts include this session.
		addUserSession(session);
		LicenseEvent event = new LicenseEvent(LicenseEvent.Type.LOGIN, session);
		onLicenseEvent(event);
	}
	}

	/**
	 * Record a logout for a {@link LicensedSession} and generate a corresponding {@link LicenseEvent}
	 *
	 * @param session
	 *            the existing session
	 */
	public void recordLogout(LicensedSession session) {

		String userSessionStr = session.getUser() + " " + session.getHPQCSessionCookie(); //$NON-NLS-1$
		if (session.isOAuth() || session.isSSO()) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Skipping recording of session logout " //$NON-NLS-1$
							+ userSessionStr);
		} else {
				//first find the existing session
				LicensedSession loggedInSession = getUserSession(session);
				if (loggedInSession != null) {
					loggedInSession.setLogout(session.getLogout());
					if (LOGGER.isDebugEnabled())
						LOGGER.debug("Recording session logout " + userSessionStr); //$NON-NLS-1$
					// Removed before notifying, so the counts no longer include this session.
					deleteUserSession(loggedInSession);
					LicenseEvent event = new LicenseEvent(
							LicenseEvent.Type.LOGOUT, loggedInSession);
					onLicenseEvent(event);
				} else {
					// An unknown session produces no event, only this log line.
					LOGGER.error("No existing sessions to logout"); //$NON-NLS-1$
				}
			}
		}

	/**
	 * Record a session of a user has expired and generate a corresponding {@link LicenseEvent}
	 *
	 * @param session
	 *            the expired session
	 */
	public void recordExpired(LicensedSession session) {

		String userSessionStr = session.getUser() + " " + session.getHPQCSessionCookie(); //$NON-NLS-1$
		if (session.isOAuth() || session.isSSO()) {
				LOGGER.debug("Skipping recording of expired session " + userSessionStr); //$NON-NLS-1$
		} else {
				//first find the existing session
				LicensedSession loggedInSession = getUserSession(session);
				if (loggedInSession != null) {
					// As with logout, the expiry time is copied onto the stored session, which is
					// removed before the event is sent.
					loggedInSession.setExpired(session.getExpired());
					LOGGER.debug("Recording session expired " + userSessionStr); //$NON-NLS-1$
					deleteUserSession(loggedInSession);
					LicenseEvent event = new LicenseEvent(LicenseEvent.Type.EXPIRED, loggedInSession);
					onLicenseEvent(event);
				} else {
					LOGGER.error("No existing sessions to expire"); //$NON-NLS-1$
				}
			}
		}
	
	
	/**
	 * Handle a login, logout or expire session. This method sets the session counts on the
	 * {@link LicenseEvent event} and notifies all {@link LicenseEventHandler event handlers}
	 * 
	 * @param event
	 *            the event
	 */
	private void onLicenseEvent(LicenseEvent event) {
		// Without setChanged, notifyObservers does nothing.
		setChanged();
		LinkedList<LicensedSession> sessions;
		int numUserSessions = 0;
		sessions = userSessions.get(event.getSession().getUser());
		if (sessions != null) {
			numUserSessions = sessions.size();
		}
		event.setUserSessionCount(numUserSessions);
		// This counts users with open sessions, not sessions. For example, two users holding three
		// sessions give 2.
		event.setTotalSessionCount(userSessions.size());
		notifyObservers(event);
	}

	/**
	 * Add a session to the set of recorded user sessions
	 * 
	 * @param session
	 */
	private void addUserSession(LicensedSession session) {
		String user = session.getUser();
		LinkedList<LicensedSession> sessions = userSessions.get(user);
		if (sessions == null) {
			sessions = new LinkedList<LicensedSession>();
        }
		// The put is needed for a newly created list. Nothing prevents the same session from being
		// added twice.
		sessions.add(session);
		userSessions.put(user, sessions);
    }

	
	/**
	 * Remove a logged out or expired session from the set of recorded user sessions
	 * 
	 * @param session
	 */
	private void deleteUserSession(LicensedSession session) {
		String user = session.getUser();
		List<LicensedSession> sessions = userSessions.get(user);
		if (sessions != null) {
			// remove drops only the first element equal to the session.
			sessions.remove(session);
        }
		// clean up map if no user sessions
		if (sessions.size() == 0) {
			// Users left without sessions are dropped, so the map holds only users with open
			// sessions.
			userSessions.remove(user);
		}
	}

	
	/**
	 * Returns true if there is a session recorded for a user
	 * 
	 * @param session
	 * @return true if this user has an open session
	 */
    private boolean userLoggedIn(LicensedSession session) {
		String user = session.getUser();
		if (userSessions.containsKey(user)) {
			LinkedList<LicensedSession> sessions = userSessions.get(user);
			return (sessions != null && sessions.size() > 0);
        }
		return false;
	}

	/**
	 * Get the session for the given user
	 * 
	 * @param session
	 * @return the session for the given user
	 */
	private LicensedSession getUserSession(LicensedSession session) {
		if (userLoggedIn(session)) {
			LinkedList<LicensedSession> sessions = userSessions.get(session.getUser());
			for (LicensedSession sess : sessions) {
				// The first stored session equal to the argument is returned.
				if (sess.equals(session))
					return sess;
			}
		}
		return null;
	}

}
