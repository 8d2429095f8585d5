/*
 * Caches HPQCSession objects by OAuth token in one lazily created, process-wide instance, and
 * every method is synchronized on that instance. Sessions are added and fetched by token. They can
 * be removed either by token or, when only the HP session id is known, by matching each session's
 * QC session cookie. Every operation writes a trace log entry with the token and session involved.
 */
package com.ibm.oslc.qm.adapter.hpqc.auth.oauth;

import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.lyo.server.oauth.core.token.LRUCache;

public class OAuthSessionManager {

    
    /**
     * Uses Lyo's LRUCache with a capacity of 200 tokens. Once that many sessions are held, older
     * entries can be evicted, so getSession may return null for a token that was added earlier.
     */
    private LRUCache<String, HPQCSession> sessionMap = new LRUCache<String, HPQCSession>(200);
    
    private static Logger LOGGER = Logger.getLogger(OAuthSessionManager.class);

	
	private static OAuthSessionManager self;
    private OAuthSessionManager() {
	}
	
	public static synchronized OAuthSessionManager getInstance()
	{
		if(OAuthSessionManager.self == null)
		{
			OAuthSessionManager.self = new OAuthSessionManager();
		}
		return OAuthSessionManager.self;
	}
    
    public synchronized void addSession(String token, HPQCSession session) {
    	this.sessionMap.put(token, session);
    	LOGGER.trace("Added new session for token " + token + ", " + session);
    }
    
    public synchronized HPQCSession removeSession(String token) {
    	LOGGER.trace("Removing session for token " + token);
    	HPQCSession session = this.sessionMap.remove(token);
    	LOGGER.trace("Removed session  " + session);
    	return session;
    }
    
    public synchronized HPQCSession getSession(String token) {
    	HPQCSession session = this.sessionMap.get(token);
    	LOGGER.trace("Retrieved session for token " + token + ", " + session);
    	return session;    	
    }
    
    /**
     * Scans the entries one by one and returns right after removing the first match, so the loop
     * never continues over a map it has just changed. Returns null when no session's cookie equals
     * qcSessionId.
     */
    public synchronized HPQCSession removeSessionById(String qcSessionId) {
    	LOGGER.trace("Removing session by id " + qcSessionId);    	
    	Set<Map.Entry<String, HPQCSession>> entries = this.sessionMap.entrySet();
    	
    	for(Map.Entry<String, HPQCSession> entry : entries) {
    		String token = entry.getKey();
    		HPQCSession session = entry.getValue();
    		if (session.getQCSessionCookie().equals(qcSessionId)) {
            	LOGGER.trace("Removed session for token " + token + ", " + session);    	
    			return this.sessionMap.remove(token);
    		}
    	}
    	LOGGER.trace("Session " + qcSessionId + " not found");
    	return null;
    }

}
