/*
 * Holds two process-wide lookup tables behind one eagerly created instance. One maps an
 * authenticated JSA principal to its HPQCSession. The other maps an OAuth token string to the JSA
 * access token it stands for. Every accessor is synchronized on that instance, so adds, lookups
 * and removals on either map never interleave. Looking up an unmapped key returns null, and
 * removing one has no effect.
 */
package com.ibm.oslc.qm.adapter.hpqc.auth;

import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;
import com.ibm.team.integration.sdk.toolkit.sso.datatype.interfaces.IAccessToken;

import java.security.Principal;
import java.util.HashMap;

/**
 * This class is used to represent an SSO token vault, used to store or
 * retrieve Tokens based on Token creation/validation requests.
 *
 */
public class SSOTokenVault {
    
    private final static SSOTokenVault instance = new SSOTokenVault();
    
    private SSOTokenVault(){};
    
    /**
     * Keyed by Principal, so lookups depend on that principal type's equals and hashCode.
     */
    private HashMap<Principal, HPQCSession> jsaToHPTokenMap = new HashMap<Principal, HPQCSession>();
    
    private HashMap<String, IAccessToken> oauthToJSATokenMap = new HashMap<String, IAccessToken>();
    
    public static synchronized SSOTokenVault getInstance() {
        return instance;
    }
    
    public synchronized void addJSAToHPMapping(Principal jsaUser, HPQCSession hpToken) {
        jsaToHPTokenMap.put(jsaUser, hpToken);
    }

    public synchronized HPQCSession getHPSessionFromJSAToken(Principal jsaUser) {
        return jsaToHPTokenMap.get(jsaUser);
    }
    
    public synchronized void removeJSAToHPMapping(Principal jsaUser) {
        jsaToHPTokenMap.remove(jsaUser);
    }

    public synchronized void addOAuthToJSAMapping(String oauthToken, IAccessToken jsaToken) {
        oauthToJSATokenMap.put(oauthToken, jsaToken);
    }

    public synchronized IAccessToken getJSATokenFromOAuthToken(String oauthToken) {
        return oauthToJSATokenMap.get(oauthToken);
    }
    
    public synchronized void removeOAuthToJSAMapping(String oauthToken) {
        oauthToJSATokenMap.remove(oauthToken);
    }
    
    
}
