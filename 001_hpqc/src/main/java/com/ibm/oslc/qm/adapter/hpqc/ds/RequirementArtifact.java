/*
 * Builds an artifact from a Requirement by copying its fields into properties in a fixed order.
 * That order becomes the order of the child elements when marshalled. The two RRC link properties
 * are added only when the requirement has those links.
 */
package com.ibm.oslc.qm.adapter.hpqc.ds;

import com.ibm.oslc.qm.adapter.hpqc.data.rm.Requirement;
import com.ibm.oslc.qm.adapter.hpqc.data.rm.RequirementFieldLink;

public class RequirementArtifact extends Artifact
{
	private Requirement requirement;
	
	protected RequirementArtifact(Requirement requirement)
	{
		this.requirement = requirement;
		
		// Adding to the list directly skips setProperty's lookup. Each name here becomes an XML
		// element name.
		properties.add(new ArtifactProperty("ID", requirement.getIdentifier()));
		properties.add(new ArtifactProperty("Parent_ID", requirement.getParentId()));
		// getAbout must not return null, otherwise toString throws and construction fails.
		properties.add(new ArtifactProperty("URI", requirement.getAbout().toString()));
		properties.add(new ArtifactProperty("Type", requirement.getType()));
		properties.add(new ArtifactProperty("Title", requirement.getTitle()));
		properties.add(new ArtifactProperty("Status", requirement.getStatus()));
		properties.add(new ArtifactProperty("Priority", requirement.getPriority()));
		properties.add(new ArtifactProperty("Target_Release", requirement.getTargetRel()));
		properties.add(new ArtifactProperty("Target_Cycle", requirement.getTargetCycle()));
		
		// If a link is missing, its property is left out entirely rather than written as an empty
		// element.
		RequirementFieldLink rrcID = requirement.getFieldLink("RRC ID");
		if(rrcID != null)
		{
			properties.add(new ArtifactProperty("RRC_Req_ID", rrcID.getValue()));
		}
		
		RequirementFieldLink rrcURI = requirement.getFieldLink("RRC URI");
		if(rrcURI != null)
		{
			properties.add(new ArtifactProperty("RRC_Req_URI", rrcURI.getValue()));
		}
	}

	/**
	 * @return the requirement
	 */
	public Requirement getRequirement() {
		return requirement;
	}

	/**
	 * @param requirement the requirement to set
	 */
	public void setRequirement(Requirement requirement) {
		this.requirement = requirement;
	}
	
}
