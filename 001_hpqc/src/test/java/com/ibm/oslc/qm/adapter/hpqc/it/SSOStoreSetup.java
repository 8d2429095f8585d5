package com.ibm.oslc.qm.adapter.hpqc.it;

import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

/**
 * Sets up the store of the integration tests' SSO adapter before it starts (run by the build, execution seed-sso-store):
 * with SSO on, the setup page needs an HP ALM session, which needs the HP ALM URL of the setup.
 * Arguments: the public URI and the HP ALM URL; the store is the folder of com.ibm.oslc.qm.adapter.hpqc.store.
 */
public class SSOStoreSetup {

	/**
	 * With fewer than two arguments this throws before anything is stored. The tests log in as
	 * "admin" when they act as the administrator.
	 */
	public static void main(String[] args) throws Exception {
		HPConfiguration config = HPConfiguration.getInstance();
		config.setBaseURI(args[0]);
		config.setHPServerURL(args[1]);
		config.addAdmin("admin"); //$NON-NLS-1$
	}
}
