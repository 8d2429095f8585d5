/*
 * A lazily created shared instance turns a list of requirements into a DataSource ready for XML
 * output.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;

import java.util.List;

public class DataService
{
	private static DataService self;
	
	public static DataService getInstance()
	{
		if(self == null)
		{
			self = new DataService();
		}
		return self;
	}
	
	public DataSource exportRequirements(List<Requirement> requirements)
	{
		DataSource export = new DataSource();
		export.setSchemaLocation(DSConstants.XS_REQUIREMENTS_URI);
		// The input order is kept in the output. A null list throws NullPointerException, and an
		// empty one gives results with no entries.
		for(Requirement requirement: requirements)
		{
			RequirementArtifact artifact = new RequirementArtifact(requirement);
			export.addArtifact(artifact);
		}
		return export;
	}
}
