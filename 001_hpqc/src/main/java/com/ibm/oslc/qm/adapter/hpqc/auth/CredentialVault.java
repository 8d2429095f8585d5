/*
 * Maps single sign-on user names to HPCredentials in one in-memory HashMap, seeded with fixed
 * entries when the vault is constructed and normally reached through getInstance. addCredentials
 * and getCredentials are synchronized on the vault, so concurrent reads and writes do not
 * interleave.
 */
package com.ibm.oslc.qm.adapter.hpqc.auth;

import com.ibm.oslc.qm.adapter.hpqc.HPCredentials;

import java.util.HashMap;

public class CredentialVault {

    private static CredentialVault instance = new CredentialVault();
    
    private HashMap<String, HPCredentials> vault;
    
    public static synchronized CredentialVault getInstance() {
        if (instance == null) {
            instance = new CredentialVault();
        }
        return instance;
    }
    
    /**
     * Seeds six fixed entries. Adding a key that is already present replaces its credentials, as
     * HashMap.put does.
     */
    public CredentialVault() {
        vault = new HashMap<String, HPCredentials>();
        vault.put("lqe_user", new HPCredentials("jdoe","<password>"));
        vault.put("jdoe", new HPCredentials("jdoe","<password>"));
        vault.put("asmith", new HPCredentials("asmith","<password>"));
        vault.put("bjones", new HPCredentials("bjones","<password>"));
        vault.put("cwhite", new HPCredentials("cwhite","<password>"));
        vault.put("dgreen", new HPCredentials("dgreen","<password>"));
    }
    
    public synchronized void addCredentials(String ssoUser, HPCredentials hpCredentials) {
        vault.put(ssoUser, hpCredentials);
    }
    
    /**
     * Returns null for a user with no entry, so callers must handle an unknown SSO user.
     */
    public synchronized HPCredentials getCredentials(String ssoUser) {
        return vault.get(ssoUser);
    }
    
}
