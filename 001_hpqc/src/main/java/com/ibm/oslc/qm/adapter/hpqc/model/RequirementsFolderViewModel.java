/*
 * Page model for a requirement folder, holding the folder, its parent collection and an RM service
 * URI, with the folder given to the constructor or set through setRequirementFolder.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementCollection;

public class RequirementsFolderViewModel extends ProjectViewModel {
	private RequirementCollection requirementsFolder;
	private RequirementCollection parent;
	private String rmServiceURI;

	public RequirementsFolderViewModel(RequirementCollection folder) {
		this.requirementsFolder = folder;
	}

	public RequirementsFolderViewModel() {

	}

	public RequirementCollection getRequirementFolder() {
		return requirementsFolder;
	}

	public void setRequirementFolder(RequirementCollection folder) {
		this.requirementsFolder = folder;
	}

	public RequirementCollection getParent() {
		return parent;
	}

	public void setParent(RequirementCollection parent) {
		this.parent = parent;
	}

	public String getRmServiceURI() {
		return rmServiceURI;
	}

	public void setRmServiceURI(String rmServiceURI) {
		this.rmServiceURI = rmServiceURI;
	}

	/**
	 * Reads the JVM system property com.ibm.oslc.qm.adapter.hpqc.skipUpdateOverwriteConfirm on
	 * every call; Boolean.getBoolean gives true only when it is set to true, ignoring case, and
	 * false when it is absent.
	 */
	public boolean isSkipUpdateOverwriteConfirm() {
		return Boolean
				.getBoolean("com.ibm.oslc.qm.adapter.hpqc.skipUpdateOverwriteConfirm");
	}

}
