/*
 * Lists the kinds of entity an activity object can be, tying each to the manager's resource type,
 * a short name and a display label. getQualifiedName appends the short name after a fixed
 * namespace and "#", so TEST_CASES yields an object type ending in #test-case.
 */
package com.ibm.oslc.qm.adapter.hpqc.actstream;

import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCManager;

public enum ActivityResourceType
{

	DEFECTS(HPQCManager.Type.DEFECTS, "defect", "Defects"),
	REQUIREMENTS(HPQCManager.Type.REQUIREMENTS, "requirement", "Requirement"),
	TEST_CASES(HPQCManager.Type.TEST_CASES, "test-case", "Test Case"),
	/**
	 * Folders are backed by the manager's TEST_PLANS type.
	 */
	TEST_FOLDERS(HPQCManager.Type.TEST_PLANS, "test-folder", "Test Folder"),
	TEST_INSTANCES(HPQCManager.Type.TEST_INSTANCES, "test-instance", "Test Instance"),
	TEST_RUNS(HPQCManager.Type.TEST_RUNS, "test-run", "Test Run"),
	TEST_SETS(HPQCManager.Type.TEST_SETS, "test-set", "Test Set");

	private HPQCManager.Type	type;
	private String				name;
	private String				displayName;

	private ActivityResourceType(HPQCManager.Type type, String name, String displayName)
	{
		this.type = type;
		this.name = name;
		this.displayName = displayName;
	}

	public HPQCManager.Type getType()
	{
		return this.type;
	}

	public String getName()
	{
		return this.name;
	}

	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getQualifiedName()
	{
		return "https://jazz.net/ns/hpqm#" + this.name;
	}

}
