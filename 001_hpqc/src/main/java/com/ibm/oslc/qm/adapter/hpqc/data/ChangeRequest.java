/*
 * Models an OSLC CM change request as an OSLC4J resource whose annotated getters define the
 * properties and their RDF names. Person lists are plain mutable fields, while each link property
 * is kept in a private final list that is reached only through array-based get and set methods and
 * single-item add methods. Most properties use the CM namespace, but severity and priority use
 * cm-x, and the test set and run step links use the HPQC namespace.
 */
package com.ibm.oslc.qm.adapter.hpqc.data;

import com.ibm.oslc.qm.adapter.hpqc.rio.data.Person;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcDescription;
import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRange;
import org.eclipse.lyo.oslc4j.core.annotation.OslcReadOnly;
import org.eclipse.lyo.oslc4j.core.annotation.OslcRepresentation;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.annotation.OslcTitle;
import org.eclipse.lyo.oslc4j.core.annotation.OslcValueType;
import org.eclipse.lyo.oslc4j.core.model.Link;
import org.eclipse.lyo.oslc4j.core.model.Representation;
import org.eclipse.lyo.oslc4j.core.model.ValueType;

/**
 * An OSLC CM change request: an HP ALM defect, or a change request read from a CM provider.
 */
@OslcNamespace(ICmConstants.OSLC_CM_NAMESPACE)
@OslcResourceShape(title = "Change Request", describes = ICmConstants.OSLC_CM_CHANGE_REQUEST)
public class ChangeRequest extends QMResource implements ICmConstants
{
	/**
	 * The contributor and creator lists are stored by reference. Their getters return the live
	 * list, and their setters swap in whatever list is given, including null.
	 */
	private List<Person> contributors = new ArrayList<Person>();
	private List<Person> creators = new ArrayList<Person>();
	/**
	 * The date and the Boolean flags below use wrapper types, so null can mean a value that was
	 * never set, which is distinct from false.
	 */
	private Date closeDate;
	private Boolean approved;
	private Boolean closed;
	private Boolean fixed;
	private Boolean inProgress;
	private Boolean reviewed;
	private Boolean verified;
	private String status;
	private String severity;
	private String priority;
	/**
	 * The link lists are final and never exposed directly. Callers change them only through the
	 * set and add methods, so no outside code holds a reference to them.
	 */
	private final List<Link> relatedChangeRequests = new ArrayList<Link>();
	private final List<Link> tracksChangeSets = new ArrayList<Link>();
	private final List<Link> affectsPlanItems = new ArrayList<Link>();
	private final List<Link> relatedTestCases = new ArrayList<Link>();
	private final List<Link> relatedTestSets = new ArrayList<Link>();
	private final List<Link> relatedTestExecutionRecords = new ArrayList<Link>();
	private final List<Link> affectsTestResults = new ArrayList<Link>();
	private final List<Link> affectsRunSteps = new ArrayList<Link>();
	private final List<Link> affectsRequirements = new ArrayList<Link>();

	/**
	 * Creates a resource with no about URI. The URI constructor below passes it to the superclass
	 * instead.
	 */
	public ChangeRequest()
	{
	}

	public ChangeRequest(final URI about) throws URISyntaxException
	{
		super(about);
	}

	/**
	 * A convenience for the common case of one provider: the URI is wrapped in a one-element array
	 * and passed to setServiceProviders.
	 */
	public void setServiceProvider(final URI serviceProvider)
	{
		setServiceProviders(new URI[] { serviceProvider });
	}

	/**
	 * Inline representation with the LocalResource value type makes each Person part of this
	 * resource's own graph rather than a link to a separate resource.
	 */
	@OslcDescription("The person or persons the change request is assigned to.")
	@OslcName("contributor")
	@OslcPropertyDefinition("http://purl.org/dc/terms/contributor")
	@OslcRange("http://xmlns.com/foaf/0.1/Person")
	@OslcRepresentation(Representation.Inline)
	@OslcTitle("Contributor")
	@OslcValueType(ValueType.LocalResource)
	public List<Person> getContributors()
	{
		return contributors;
	}

	/**
	 * No copy is made, so later changes to the caller's list show up in this resource.
	 */
	public void setContributors(final List<Person> contributors)
	{
		this.contributors = contributors;
	}

	@OslcDescription("The person or persons who created the change request.")
	@OslcName("creator")
	@OslcPropertyDefinition("http://purl.org/dc/terms/creator")
	@OslcRange("http://xmlns.com/foaf/0.1/Person")
	@OslcRepresentation(Representation.Inline)
	@OslcTitle("Creator")
	@OslcValueType(ValueType.LocalResource)
	public List<Person> getCreators()
	{
		return creators;
	}

	public void setCreators(final List<Person> creators)
	{
		this.creators = creators;
	}

	/**
	 * Like the flags below, this is marked read-only. That marking goes into the resource shape,
	 * but this setter still assigns the value freely.
	 */
	@OslcDescription("The date at which the change request was closed.")
	@OslcName("closeDate")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "closeDate")
	@OslcReadOnly
	@OslcTitle("Close Date")
	@OslcValueType(ValueType.DateTime)
	public Date getCloseDate()
	{
		return closeDate;
	}

	public void setCloseDate(final Date closeDate)
	{
		this.closeDate = closeDate;
	}

	/**
	 * Status is a free string and is stored exactly as given, with no check against a set of
	 * allowed values.
	 */
	@OslcDescription("The status of the change request.")
	@OslcName("status")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "status")
	@OslcTitle("Status")
	public String getStatus()
	{
		return status;
	}

	public void setStatus(final String status)
	{
		this.status = status;
	}

	/**
	 * Severity and priority come from the cm-x extension namespace, not the core CM namespace used
	 * by status.
	 */
	@OslcDescription("The severity of the change request.")
	@OslcName("severity")
	@OslcPropertyDefinition(OSLC_CMX_NAMESPACE + "severity")
	@OslcTitle("Severity")
	public String getSeverity()
	{
		return severity;
	}

	public void setSeverity(final String severity)
	{
		this.severity = severity;
	}

	@OslcDescription("The priority of the change request.")
	@OslcName("priority")
	@OslcPropertyDefinition(OSLC_CMX_NAMESPACE + "priority")
	@OslcTitle("Priority")
	public String getPriority()
	{
		return priority;
	}

	public void setPriority(final String priority)
	{
		this.priority = priority;
	}

	/**
	 * The getter is named isApproved yet returns a Boolean wrapper, so it can return null when the
	 * flag was never set.
	 */
	@OslcDescription("Whether or not the change request has been approved.")
	@OslcName("approved")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "approved")
	@OslcReadOnly
	@OslcTitle("Approved")
	public Boolean isApproved()
	{
		return approved;
	}

	public void setApproved(final Boolean approved)
	{
		this.approved = approved;
	}

	@OslcDescription("Whether or not the change request is closed.")
	@OslcName("closed")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "closed")
	@OslcReadOnly
	@OslcTitle("Closed")
	public Boolean isClosed()
	{
		return closed;
	}

	public void setClosed(final Boolean closed)
	{
		this.closed = closed;
	}

	@OslcDescription("Whether or not the change request has been fixed.")
	@OslcName("fixed")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "fixed")
	@OslcReadOnly
	@OslcTitle("Fixed")
	public Boolean isFixed()
	{
		return fixed;
	}

	public void setFixed(final Boolean fixed)
	{
		this.fixed = fixed;
	}

	@OslcDescription("Whether or not the change request is in progress.")
	@OslcName("inProgress")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "inProgress")
	@OslcReadOnly
	@OslcTitle("In Progress")
	public Boolean isInProgress()
	{
		return inProgress;
	}

	public void setInProgress(final Boolean inProgress)
	{
		this.inProgress = inProgress;
	}

	@OslcDescription("Whether or not the change request has been reviewed.")
	@OslcName("reviewed")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "reviewed")
	@OslcReadOnly
	@OslcTitle("Reviewed")
	public Boolean isReviewed()
	{
		return reviewed;
	}

	public void setReviewed(final Boolean reviewed)
	{
		this.reviewed = reviewed;
	}

	@OslcDescription("Whether or not the resolution of the change request has been verified.")
	@OslcName("verified")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "verified")
	@OslcReadOnly
	@OslcTitle("Verified")
	public Boolean isVerified()
	{
		return verified;
	}

	public void setVerified(final Boolean verified)
	{
		this.verified = verified;
	}

	/**
	 * Reference representation with the Resource value type writes each Link as a URI pointing to
	 * another resource rather than inlining that resource.
	 */
	@OslcName("relatedChangeRequest")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "relatedChangeRequest")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Change Requests")
	@OslcValueType(ValueType.Resource)
	public Link[] getRelatedChangeRequests()
	{
		// Each call returns a new array of the current links, so changing the returned array
		// leaves this resource untouched. An empty list gives a zero-length array, not null.
		return relatedChangeRequests.toArray(new Link[relatedChangeRequests.size()]);
	}

	/**
	 * The whole set is replaced: the list is cleared first, then refilled from the array. For
	 * example, setting [a, b] after [c] leaves [a, b].
	 */
	public void setRelatedChangeRequests(final Link[] relatedChangeRequests)
	{
		this.relatedChangeRequests.clear();
		// A null array is treated as "no links" and leaves the list empty rather than failing.
		if (relatedChangeRequests != null)
		{
			this.relatedChangeRequests.addAll(Arrays.asList(relatedChangeRequests));
		}
	}

	/**
	 * The add methods append without any duplicate check, so adding the same Link twice stores it
	 * twice.
	 */
	public void addRelatedChangeRequest(final Link relatedChangeRequest)
	{
		this.relatedChangeRequests.add(relatedChangeRequest);
	}

	/**
	 * The change set, plan item, test case, execution record, test result and requirement links
	 * below follow the same copy-on-get, clear-and-fill pattern.
	 */
	@OslcName("tracksChangeSet")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "tracksChangeSet")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Tracks Change Sets")
	@OslcValueType(ValueType.Resource)
	public Link[] getTracksChangeSets()
	{
		return tracksChangeSets.toArray(new Link[tracksChangeSets.size()]);
	}

	public void setTracksChangeSets(final Link[] tracksChangeSets)
	{
		this.tracksChangeSets.clear();
		if (tracksChangeSets != null)
		{
			this.tracksChangeSets.addAll(Arrays.asList(tracksChangeSets));
		}
	}

	public void addTracksChangeSet(final Link tracksChangeSet)
	{
		this.tracksChangeSets.add(tracksChangeSet);
	}

	@OslcName("affectsPlanItem")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "affectsPlanItem")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Affects Plan Items")
	@OslcValueType(ValueType.Resource)
	public Link[] getAffectsPlanItems()
	{
		return affectsPlanItems.toArray(new Link[affectsPlanItems.size()]);
	}

	public void setAffectsPlanItems(final Link[] affectsPlanItems)
	{
		this.affectsPlanItems.clear();
		if (affectsPlanItems != null)
		{
			this.affectsPlanItems.addAll(Arrays.asList(affectsPlanItems));
		}
	}

	public void addAffectsPlanItem(final Link affectsPlanItem)
	{
		this.affectsPlanItems.add(affectsPlanItem);
	}

	@OslcName("relatedTestCase")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "relatedTestCase")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Test Cases")
	@OslcValueType(ValueType.Resource)
	public Link[] getRelatedTestCases()
	{
		return relatedTestCases.toArray(new Link[relatedTestCases.size()]);
	}

	public void setRelatedTestCases(final Link[] relatedTestCases)
	{
		this.relatedTestCases.clear();
		if (relatedTestCases != null)
		{
			this.relatedTestCases.addAll(Arrays.asList(relatedTestCases));
		}
	}

	public void addRelatedTestCase(final Link relatedTestCase)
	{
		this.relatedTestCases.add(relatedTestCase);
	}

	/**
	 * This property, like affectsRunStep, is defined in the HPQC namespace, so it serializes under
	 * a different prefix from the CM links around it.
	 */
	@OslcName("relatedTestSet")
	@OslcPropertyDefinition(OSLC_HPQC_NAMESPACE + "relatedTestSet")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Test Sets")
	@OslcValueType(ValueType.Resource)
	public Link[] getRelatedTestSets()
	{
		return relatedTestSets.toArray(new Link[relatedTestSets.size()]);
	}

	public void setRelatedTestSets(final Link[] relatedTestSets)
	{
		this.relatedTestSets.clear();
		if (relatedTestSets != null)
		{
			this.relatedTestSets.addAll(Arrays.asList(relatedTestSets));
		}
	}

	public void addRelatedTestSet(final Link relatedTestSet)
	{
		this.relatedTestSets.add(relatedTestSet);
	}

	@OslcName("relatedTestExecutionRecord")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "relatedTestExecutionRecord")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Related Test Execution Records")
	@OslcValueType(ValueType.Resource)
	public Link[] getRelatedTestExecutionRecords()
	{
		return relatedTestExecutionRecords.toArray(new Link[relatedTestExecutionRecords.size()]);
	}

	public void setRelatedTestExecutionRecords(final Link[] relatedTestExecutionRecords)
	{
		this.relatedTestExecutionRecords.clear();
		if (relatedTestExecutionRecords != null)
		{
			this.relatedTestExecutionRecords.addAll(Arrays.asList(relatedTestExecutionRecords));
		}
	}

	public void addRelatedTestExecutionRecord(final Link relatedTestExecutionRecord)
	{
		this.relatedTestExecutionRecords.add(relatedTestExecutionRecord);
	}

	@OslcName("affectsTestResult")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "affectsTestResult")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Affects Test Results")
	@OslcValueType(ValueType.Resource)
	public Link[] getAffectsTestResults()
	{
		return affectsTestResults.toArray(new Link[affectsTestResults.size()]);
	}

	public void setAffectsTestResults(final Link[] affectsTestResults)
	{
		this.affectsTestResults.clear();
		if (affectsTestResults != null)
		{
			this.affectsTestResults.addAll(Arrays.asList(affectsTestResults));
		}
	}

	public void addAffectsTestResult(final Link affectsTestResult)
	{
		this.affectsTestResults.add(affectsTestResult);
	}

	@OslcName("affectsRunStep")
	@OslcPropertyDefinition(OSLC_HPQC_NAMESPACE + "affectsRunStep")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Affects Run Steps")
	@OslcValueType(ValueType.Resource)
	public Link[] getAffectsRunSteps()
	{
		return affectsRunSteps.toArray(new Link[affectsRunSteps.size()]);
	}

	public void setAffectsRunSteps(final Link[] affectsRunSteps)
	{
		this.affectsRunSteps.clear();
		if (affectsRunSteps != null)
		{
			this.affectsRunSteps.addAll(Arrays.asList(affectsRunSteps));
		}
	}

	public void addAffectsRunStep(final Link affectsRunStep)
	{
		this.affectsRunSteps.add(affectsRunStep);
	}

	@OslcName("affectsRequirement")
	@OslcPropertyDefinition(OSLC_CM_NAMESPACE + "affectsRequirement")
	@OslcRepresentation(Representation.Reference)
	@OslcTitle("Affects Requirements")
	@OslcValueType(ValueType.Resource)
	public Link[] getAffectsRequirements()
	{
		return affectsRequirements.toArray(new Link[affectsRequirements.size()]);
	}

	/**
	 * Any null elements inside the array are copied as they are, since only the array reference
	 * itself is checked.
	 */
	public void setAffectsRequirements(final Link[] affectsRequirements)
	{
		this.affectsRequirements.clear();
		if (affectsRequirements != null)
		{
			this.affectsRequirements.addAll(Arrays.asList(affectsRequirements));
		}
	}

	public void addAffectsRequirement(final Link affectsRequirement)
	{
		this.affectsRequirements.add(affectsRequirement);
	}
}
