/*
 * Builds the widget catalog that lists the adapter's OpenSocial gadgets as an OSLC resource, one
 * entry per gadget. getWidgetCatalog creates a catalog at a fixed address and calls one factory
 * method per gadget. Each factory looks up its localized title, description and category through
 * Messages, builds its URIs through UriUtils, and passes everything to buildCatalogEntry.
 * buildCatalogEntry adds the fields every entry has in common. The OSLC4J annotations on the class
 * and its getters let the library write the catalog and its entries out as RDF.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jlip;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.lyo.oslc4j.core.annotation.OslcName;
import org.eclipse.lyo.oslc4j.core.annotation.OslcNamespace;
import org.eclipse.lyo.oslc4j.core.annotation.OslcPropertyDefinition;
import org.eclipse.lyo.oslc4j.core.annotation.OslcResourceShape;
import org.eclipse.lyo.oslc4j.core.model.AbstractResource;

/**
 * OSLC4J reads the namespace, name and shape annotations to describe this class as an RDF resource
 * type. The OslcPropertyDefinition annotations on the getters map title and member to their RDF
 * predicates, so changing an annotation changes the serialized output.
 */
@OslcNamespace("http://jazz.net/ns/wui#")
@OslcName("WidgetCatalog")
@OslcResourceShape(title = "Widget Catalog Resource Shape", describes = "http://jazz.net/ns/wui#WidgetCatalog")
public class WidgetCatalog extends AbstractResource implements IJLIPConstants {
	
	/**
	 * Computed once, when the class loads. Every entry's about URI is this address plus a distinct
	 * fragment, so all gadget identifiers hang off the catalog's own address.
	 */
	private static final URI WIDGET_CATALOG_URI = UriUtils.restURI("jlip", "widget-catalog");
	/**
	 * The single widget type given to every entry by buildCatalogEntry. Because it is built once
	 * and shared, a change here retypes all gadgets together.
	 */
	private static final URI OPEN_SOCIAL_URI = UriUtils.buildPath("http://jazz.net/ns/wui#OpenSocialGadget").build();
	
	private String title;
	/**
	 * Holds the catalog's entries and starts as null. Only setMember assigns it; getWidgetCatalog
	 * does so with a fresh ArrayList.
	 */
	private List<WidgetCatalogEntry> member;
	
	/**
	 * The throws clause comes from the checked exception of the java.net.URI constructor used to
	 * add the type, not from the superclass call.
	 */
	public WidgetCatalog(final URI about) throws URISyntaxException {
		super(about);
		// Adds a second RDF type to the catalog, so it is typed as a container as well as by its
		// resource shape.
		this.addType(new URI("http://www.w3.org/ns/ldp#Container"));
	}
	
	/**
	 * @return the title
	 */
	@OslcPropertyDefinition("http://purl.org/dc/terms/title")
	public String getTitle() {
		return title;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(final String title) {
		this.title = title;
	}
	/**
	 * @return the member
	 */
	@OslcPropertyDefinition("http://www.w3.org/2000/01/rdf-schema#member")
	public List<WidgetCatalogEntry> getMember() {
		// Returns the stored list itself, so a caller that changes the returned list changes the
		// catalog's members directly.
		return member;
	}
	/**
	 * @param member the member to set
	 */
	public void setMember(final List<WidgetCatalogEntry> member) {
		// Keeps the caller's list by reference; later addEntry and addEntries calls write into
		// that same list object, and null is accepted.
		this.member = member;
	}
	
	/**
	 * Requires setMember to have been called first; while member is still null this throws
	 * NullPointerException. No duplicate check is made, so adding the same entry twice lists it
	 * twice.
	 */
	public void addEntry(final WidgetCatalogEntry entry) {
		member.add(entry);
	}
	
	/**
	 * Has the same precondition as addEntry, with member already set. It appends in the order of
	 * the given list, and a null argument makes addAll throw.
	 */
	public void addEntries(final List<WidgetCatalogEntry> entries) {
		member.addAll(entries);
	}
	
	/**
	 * Builds a new catalog and new entries on every call, with no caching. The localized strings
	 * are therefore read at call time, and each caller gets its own objects to change.
	 */
	static public WidgetCatalog getWidgetCatalog() throws URISyntaxException {
		WidgetCatalog catalog = new WidgetCatalog(WIDGET_CATALOG_URI);
		catalog.setTitle("IBM Rational HP ALM Adapter Widget Catalog");
		// The entries are gathered in a local ArrayList and set in one step. This avoids addEntry,
		// which would fail on the still-null member field.
		List<WidgetCatalogEntry> entries = new ArrayList<WidgetCatalogEntry>();
		// Sixteen gadgets are added, one per call, in the fixed order below. The list is built in
		// this order, so a new gadget needs both its factory method and a call here.
		entries.add(getFavoriteDefectsGadget());
		entries.add(getFavoriteRequirementsGadget());
		entries.add(getFavoriteTestCasesGadget());
		entries.add(getFavoriteTestSetsGadget());
		entries.add(getMyDefectsGadget());
		entries.add(getMyTestCasesGadget());
		entries.add(getRecentDefectsGadget());
		entries.add(getRecentRunsGadget());
		entries.add(getRecentTestCasesGadget());
		entries.add(getRecentTestSetsGadget());
		entries.add(getSuspectRequirementsGadget());
		entries.add(getSuspectTestCasesGadget());
		entries.add(getTestCaseGadget());
		entries.add(getTestCaseToReqTraceGadget());
		entries.add(getUnassignedDefectsGadget());
		entries.add(getUnassignedTestCasesGadget());
		
		// Only from here on is member non-null, so addEntry and addEntries on the returned catalog
		// work.
		catalog.setMember(entries);
		return catalog;
	}
	
	/**
	 * Each gadget factory follows the same template: three Messages keys, an about URI made from
	 * the catalog address and a fragment, a definition URI under the gadgets REST path, and three
	 * image paths relative to the base builder. All of them are then handed to buildCatalogEntry.
	 */
	static public WidgetCatalogEntry getFavoriteDefectsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteDefects.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteDefects.Description");
		// Category keys are shared between gadgets. Defect gadgets such as this one and the my,
		// recent and unassigned defect gadgets all use the Defects category, so clients can group
		// them together.
		String category = Messages.getString("OpenSocial.Catalog.Category.Defects");
		// The fragment gives this entry its own identity within the catalog. For example, the
		// catalog address plus the fragment favoriteDefectsGadget becomes this entry's about URI.
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("favoriteDefectsGadget").build();
		// The definition points at the gadget's own resource under the gadgets REST path, named by
		// the second argument.
		URI definition = UriUtils.restURI("gadgets", "favoriteDefects");
		// The icon path is appended to whatever UriUtils.baseBuilder starts from, so icons resolve
		// under the same base as the preview and thumbnail images.
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/defect_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/favoriteDefects/graphics/favorite-defects-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/favoriteDefects/graphics/favorite-defects-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getFavoriteRequirementsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteRequirements.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteRequirements.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.Requirements");
		// Unlike most fragments here, this one has no Gadget suffix. The about URI is whatever
		// this exact string produces, so clients that refer to it must match it as written.
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("favoriteRequirements").build();
		URI definition = UriUtils.restURI("gadgets", "favoriteRequirements");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/requirement_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/favoriteRequirements/graphics/favorite-requirements-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/favoriteRequirements/graphics/favorite-requirements-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getFavoriteTestCasesGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestCases.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("favoriteTestCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "favoriteTestCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/favoriteTestCases/graphics/favorite-test-cases-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/favoriteTestCases/graphics/favorite-test-cases-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getFavoriteTestSetsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestSets.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestSets.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("favoriteTestSetsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "favoriteTestSets");
		// The test set icon sits directly under theme, not in the hpqc-icons folder the other
		// icons use. Moving icon files means updating each path separately.
		URI icon = UriUtils.baseBuilder().path("theme/testSet_16.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/favoriteTestSets/graphics/favorite-test-sets-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/favoriteTestSets/graphics/favorite-test-sets-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
		
	static public WidgetCatalogEntry getMyDefectsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.MyDefects.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.MyDefects.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.Defects");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("myDefectsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "myDefects");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/defect_obj.gif").build();
		// The preview and thumbnail come from the shared baseDefects folder, which the recent and
		// unassigned defect gadgets also use, rather than from a folder named after this gadget.
		URI preview = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/my-defects-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/my-defects-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getMyTestCasesGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.MyTestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.MyTestCases.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("myTestCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "myTestCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/my-test-cases-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/my-test-cases-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getRecentDefectsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.RecentDefects.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.RecentDefects.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.Defects");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("recentDefectsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "recentDefects");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/defect_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/recent-defects-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/recent-defects-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	static public WidgetCatalogEntry getRecentRunsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.RecentRuns.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.RecentRuns.Description");
		// This is the only gadget in the catalog filed under the TestExecution category.
		String category = Messages.getString("OpenSocial.Catalog.Category.TestExecution");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("recentRunsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "recentRuns");
		// This icon is used by no other entry, while the defect and test case icons are shared by
		// several gadgets.
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-result_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/recentRuns/graphics/recent-runs-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/recentRuns/graphics/recent-runs-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	static public WidgetCatalogEntry getRecentTestCasesGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestCases.Title");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("recentTestCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "recentTestCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		// The images come from the shared baseTestCases folder, which the my and unassigned test
		// case gadgets also use.
		URI preview = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/recent-test-cases-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/recent-test-cases-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	static public WidgetCatalogEntry getRecentTestSetsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestSets.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestSets.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("recentTestSetsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "recentTestSets");
		URI icon = UriUtils.baseBuilder().path("theme/testSet_16.gif").build();
		// These images are read from a baseTestSets folder, while the favorite test set gadget
		// uses its own favoriteTestSets folder.
		URI preview = UriUtils.baseBuilder().path("gadgets/baseTestSets/graphics/recent-test-sets-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseTestSets/graphics/recent-test-sets-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}

	static public WidgetCatalogEntry getSuspectRequirementsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.SuspectRequirements.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.SuspectRequirements.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.Requirements");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("suspectRequirementsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "suspectRequirements");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/requirement_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/suspectRequirements/graphics/suspect-requirements-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/suspectRequirements/graphics/suspect-requirements-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	static public WidgetCatalogEntry getSuspectTestCasesGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.SuspectTestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.SuspectTestCases.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("suspectTestCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "suspectTestCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/suspectTestCases/graphics/suspect-test-cases-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/suspectTestCases/graphics/suspect-test-cases-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
	}
	
	/**
	 * Unlike the other factories, this one is private, so within this class only getWidgetCatalog
	 * can reach it.
	 */
	static private WidgetCatalogEntry getTestCaseGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.TestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.TestCases.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("testCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "testCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/testCases/graphics/test-cases-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/testCases/graphics/test-cases-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail); 
		
	}
	
	static public WidgetCatalogEntry getTestCaseToReqTraceGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.TestCaseToRequirements.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.TestCaseToRequirements.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("testCasesToRequirementsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "testCaseToReqirements");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		// The image file names here do not repeat the gadget name the way the other gadgets' files
		// do. They must match these paths exactly.
		URI preview = UriUtils.baseBuilder().path("gadgets/testCaseToRequirements/graphics/validates-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/testCaseToRequirements/graphics/validates-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	static public WidgetCatalogEntry getUnassignedDefectsGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedDefects.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedDefects.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.Defects");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("unassignedDefectsGadget").build();
		URI definition = UriUtils.restURI("gadgets", "unassignedDefects");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/defect_obj.gif").build();
		URI preview = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/unassigned-defects-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseDefects/graphics/unassigned-defects-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	static public WidgetCatalogEntry getUnassignedTestCasesGadget() {
		String title = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedTestCases.Title");
		String description = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedTestCases.Description");
		String category = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		URI about = UriUtils.buildPath(WIDGET_CATALOG_URI).fragment("unassignedTestCasesGadget").build();
		URI definition = UriUtils.restURI("gadgets", "unassignedTestCases");
		URI icon = UriUtils.baseBuilder().path("theme/hpqc-icons/test-case_obj.gif").build();
		// These images come from the shared baseTestCases folder, under file names unrelated to
		// the gadget name.
		URI preview = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/no-designer-preview.png").build();
		URI thumbnail = UriUtils.baseBuilder().path("gadgets/baseTestCases/graphics/no-designer-thumbnail.png").build();
		return buildCatalogEntry(about, title, description, category, definition, icon, preview, thumbnail);
	}
	
	/**
	 * This is the one place that sets fields shared by all entries. A change here, such as to the
	 * creator or the recommended flag, applies to every gadget at once.
	 */
	static private WidgetCatalogEntry buildCatalogEntry( final URI about,
											 final String title,
											 final String description,
											 final String category,
											 final URI definition,
											 final URI icon,
											 final URI preview,
											 final URI thumbnail ) {
		// The entry takes its identity from the about URI given by the caller; every other field
		// is set on the new object below.
		WidgetCatalogEntry entry = new WidgetCatalogEntry(about);
		entry.setTitle(title);
		entry.setDescription(description);
		entry.setCategory(category);
		// The creator is a fixed literal, not a Messages lookup, so unlike title, description and
		// category it is not localized.
		entry.setCreator("IBM Rational Software");
		// All entries get the same shared widget type constant, so no gadget can declare a
		// different type through this method.
		entry.setWidgetType(OPEN_SOCIAL_URI);
		entry.setWidgetDefinition(definition);
		entry.setIcon(icon);
		entry.setPreview(preview);
		entry.setThumbnail(thumbnail);
		// Every entry is marked recommended, because no factory passes a flag and this value is
		// fixed.
		entry.setRecommended(true);
		
		return entry;
	}
}
