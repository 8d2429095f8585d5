/*
 * CustomizationResource subtype built only from a URI; it adds no members.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import java.net.URI;
import java.net.URISyntaxException;

public class User extends CustomizationResource {
	public User(URI about) throws URISyntaxException {
        super(about);
    }

}
