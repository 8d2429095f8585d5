package com.ibm.oslc.qm.adapter.hpqc.manager.data.permissions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The current user's permissions on an HP ALM entity type. Each operation is
 * "Yes", "No" or "OwnerOnly" (allowed on the entities the user owns).
 * Links are kept in attachments of the entity, so linking needs the right to
 * modify it.
 */
@XmlRootElement(name = "Permissions")
@XmlAccessorType(XmlAccessType.NONE)
public class HPPermissions {

	@XmlElement(name = "Create")
	private String create;

	@XmlElement(name = "Modify")
	private String modify;

	@XmlElement(name = "Delete")
	private String delete;

	public boolean canCreate() {
		return isAllowed(create);
	}

	public boolean canModify() {
		return isAllowed(modify);
	}

	public boolean canDelete() {
		return isAllowed(delete);
	}

	public boolean canLink() {
		return canModify();
	}

	/**
	 * OwnerOnly counts as allowed; No, any other text or a missing element (null) is denied.
	 * Modify OwnerOnly makes both canModify and canLink true.
	 */
	private static boolean isAllowed(String permission) {
		return "Yes".equals(permission) || "OwnerOnly".equals(permission); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
