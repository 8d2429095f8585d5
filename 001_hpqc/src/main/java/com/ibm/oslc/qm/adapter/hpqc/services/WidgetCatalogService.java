/*
 * Serves a catalog of sixteen OpenSocial gadget entries over HTTP GET, as plain XML or as RDF/XML
 * depending on the media type the client asks for. Both GET handlers create a fresh Resource, fill
 * the list it exposes through getAny by calling buildRootCatalog, and pass the resource and a
 * content type string to handleGETXML from the base class. buildRootCatalog calls one private
 * builder per gadget. Each builder looks up a category, title and description through Messages,
 * creates a WidgetCatalogEntry with a fixed literal id, and sets four addresses. The gadget
 * address starts from the services base URL plus a gadgets segment, while the icon, preview and
 * thumbnail addresses start from the web base URL; nothing is kept between requests, so every call
 * rebuilds the whole catalog.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.WidgetCatalogEntry;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

/**
 * Widget catalog for the adapter. Lists the available OpenSocial gadgets
 * together with their icons, previews and thumbnails.
 */
@Path("/widgetCatalog")
public class WidgetCatalogService extends ServiceBase
{
	
	/**
	 * JAX-RS picks this handler when the client accepts application/xml or text/xml. The string
	 * passed to handleGETXML names application/xml with UTF-8 in both cases, even when text/xml
	 * was the type that matched.
	 */
	@GET
	@Produces({ "application/xml", "text/xml" })
	public Response getRootCatalogXML(@Context HttpServletResponse httpResponse) throws JAXBException,
	IOException, URISyntaxException, RESTException, ServerException, ServiceException {

		// A new resource is made on every request rather than held in a field, so each call starts
		// from its own catalog and the service needs no shared state.
		Resource<WidgetCatalogEntry> rdfRootResource = new Resource<WidgetCatalogEntry>();
		// The gadgets are added to the list that the resource itself returns. handleGETXML
		// receives only the resource, not this list, so buildRootCatalog has to finish before that
		// call for the entries to be in place.
		List<WidgetCatalogEntry> entryList = rdfRootResource.getAny();
		buildRootCatalog(entryList);
		
		// Checked exceptions from building or from handleGETXML are not caught here. They leave
		// the method as declared, and no partial catalog is returned.
		return handleGETXML("application/xml;charset=UTF-8", httpResponse, rdfRootResource);
	}
	
	
    @GET
    @Produces("application/rdf+xml")
    public Response getRootCatalogRDF(@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException,
                                                                                   URISyntaxException, ServerException, RESTException {
    	
		Resource<WidgetCatalogEntry> rdfRootResource = new Resource<WidgetCatalogEntry>();
		List<WidgetCatalogEntry> entryList = rdfRootResource.getAny();
		buildRootCatalog(entryList);
		
		// Same resource construction as the XML handler. Only the media type handed to
		// handleGETXML changes.
		return handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, rdfRootResource);
    }
    
    /**
     * Appends the entries in a fixed order, and that call order alone decides the order of the
     * list. Categories are therefore interleaved: a Requirements entry sits between Defects
     * entries. The sixteen calls yield nine Test Planning, four Defects, two Requirements and one
     * Test Execution entry. Nothing checks for duplicate ids, so each builder must keep a distinct
     * literal id. If any builder throws, the exception leaves this method with the list only
     * partly filled.
     */
    private void buildRootCatalog(List<WidgetCatalogEntry> entryList) throws URISyntaxException {
    	entryList.add(buildTestCaseGadget());
    	entryList.add(buildSuspectTestCaseGadget());
    	entryList.add(buildTestCaseToReqTraceGadget());
    	entryList.add(buildMyDefectsGadget());
    	entryList.add(buildUnassignedDefectsGadget());
    	entryList.add(buildRecentDefectsGadget());
    	entryList.add(buildFavoriteRequirementsGadget());
    	entryList.add(buildFavoriteDefectsGadget());
    	entryList.add(buildFavoriteTestCasesGadget());
    	entryList.add(buildFavoriteTestSetsGadget());
    	entryList.add(buildRecentTestCasesGadget());
    	entryList.add(buildMyTestCasesGadget());
    	entryList.add(buildUnassignedTestCasesGadget());
    	entryList.add(buildRecentTestSetsGadget());
    	entryList.add(buildRecentRunsGadget());
    	entryList.add(buildSuspectRequirementsGadget());
    }

    /**
     * Builds the test cases entry. Every builder below follows the same steps: three Messages
     * lookups, a constructor taking id, category, title and description, then the widget URI,
     * icon, preview and thumbnail, set in that order. For example, with a services base ending in
     * /services, the widget builder ends at /services/gadgets/testCases. The icon becomes the web
     * base followed by /theme/hpqc-icons/test-case_obj.gif.
     */
    private WidgetCatalogEntry buildTestCaseGadget() throws URISyntaxException {

		// The three text values are looked up again on every request, so the catalog shows
		// whatever Messages returns for these keys at call time.
		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.TestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.TestCases.Description");
    	WidgetCatalogEntry testCaseGadget = new WidgetCatalogEntry("testCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	// getGadgetBaseUriBuilder returns a new builder on each call. Appending testCases here
    	// therefore cannot change the base used by the next entry.
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("testCases");
    	// The widget address is handed over as the builder itself, not as a built string like the
    	// three image addresses below. Each entry gets its own builder instance.
    	testCaseGadget.setWidgetURI(gadgetUriBuilder);
    	
    	// Each image address starts from its own builder over the web base, because
    	// UriBuilder.path appends to the builder in place. Reusing one builder would chain the
    	// icon, preview and thumbnail paths into a single address.
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	// build() is called with no template values. This works because the literal paths contain
    	// no {name} templates; adding one would make build throw IllegalArgumentException.
    	testCaseGadget.setIcon(iconUriBuilder.build().toString());
    	
    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/testCases/graphics/test-cases-preview.png");
    	testCaseGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/testCases/graphics/test-cases-thumbnail.png");
    	testCaseGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return testCaseGadget;
    }
    
    /**
     * Test Planning entry that reuses the test case icon but takes its preview and thumbnail from
     * its own suspectTestCases directory. The widget segment and the image directory match here,
     * though the code never requires them to.
     */
    private WidgetCatalogEntry buildSuspectTestCaseGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.SuspectTestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.SuspectTestCases.Description");
    	WidgetCatalogEntry suspectTestCasesGadget = new WidgetCatalogEntry("suspectTestCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	// The segment appended here is the only part of the widget address that differs between
    	// gadgets. The entry's id is a separate literal and is not derived from it.
    	gadgetUriBuilder.path("suspectTestCases");
    	suspectTestCasesGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	suspectTestCasesGadget.setIcon(iconUriBuilder.build().toString());
    	
    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/suspectTestCases/graphics/suspect-test-cases-preview.png");
    	suspectTestCasesGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/suspectTestCases/graphics/suspect-test-cases-thumbnail.png");
    	suspectTestCasesGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return suspectTestCasesGadget;
    }

    /**
     * Test Planning entry with id testCasesToRequirementsGadget. The widget segment and the image
     * directory are independent literals. Changing one does not move the other, so each must be
     * kept in line with what is actually served at that location.
     */
    private WidgetCatalogEntry buildTestCaseToReqTraceGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.TestCaseToRequirements.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.TestCaseToRequirements.Description");
    	WidgetCatalogEntry testCaseGadget = new WidgetCatalogEntry("testCasesToRequirementsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	// The segment is used exactly as written. The widget address is the gadget base followed
    	// by this text, with no mapping from the id or the image directory.
    	gadgetUriBuilder.path("testCaseToReqirements");
    	testCaseGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	testCaseGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	// The images use the validates- prefix rather than one derived from the id or the widget
    	// segment.
    	previewUriBuilder.path("gadgets/testCaseToRequirements/graphics/validates-preview.png");
    	testCaseGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/testCaseToRequirements/graphics/validates-thumbnail.png");
    	testCaseGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return testCaseGadget;
    }
    
    /**
     * First of four Defects entries, all sharing defect_obj.gif as their icon. Its images come
     * from the shared baseDefects directory, not a directory named after the myDefects segment.
     */
    private WidgetCatalogEntry buildMyDefectsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Defects");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.MyDefects.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.MyDefects.Description");
    	WidgetCatalogEntry myDefectsGadget = new WidgetCatalogEntry("myDefectsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("myDefects");
    	myDefectsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/defect_obj.gif");
    	myDefectsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	// The baseDefects directory holds the preview and thumbnail for my, unassigned and recent
    	// defects. Only the file name prefix tells them apart.
    	previewUriBuilder.path("gadgets/baseDefects/graphics/my-defects-preview.png");
    	myDefectsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseDefects/graphics/my-defects-thumbnail.png");
    	myDefectsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myDefectsGadget;
    }
    
    /**
     * Defects entry whose widget segment is unassignedDefects. Like my defects, it takes its
     * images from baseDefects, under the unassigned-defects prefix.
     */
    private WidgetCatalogEntry buildUnassignedDefectsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Defects");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedDefects.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedDefects.Description");
    	WidgetCatalogEntry unassignedDefectsGadget = new WidgetCatalogEntry("unassignedDefectsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("unassignedDefects");
    	unassignedDefectsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/defect_obj.gif");
    	unassignedDefectsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/baseDefects/graphics/unassigned-defects-preview.png");
    	unassignedDefectsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseDefects/graphics/unassigned-defects-thumbnail.png");
    	unassignedDefectsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return unassignedDefectsGadget;
    }
    
    /**
     * Defects entry for recent defects. The local variable keeps the name myDefectsGadget, but the
     * entry holds the recentDefectsGadget id and recentDefects segment, so go by the literals and
     * not the variable name.
     */
    private WidgetCatalogEntry buildRecentDefectsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Defects");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.RecentDefects.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.RecentDefects.Description");
    	WidgetCatalogEntry myDefectsGadget = new WidgetCatalogEntry("recentDefectsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("recentDefects");
    	myDefectsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/defect_obj.gif");
    	myDefectsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	// Images for this entry also come from baseDefects, under the recent-defects prefix.
    	previewUriBuilder.path("gadgets/baseDefects/graphics/recent-defects-preview.png");
    	myDefectsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseDefects/graphics/recent-defects-thumbnail.png");
    	myDefectsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myDefectsGadget;
    }
    
    /**
     * Unlike the other three Defects entries, this one takes its images from its own
     * favoriteDefects directory rather than baseDefects.
     */
    private WidgetCatalogEntry buildFavoriteDefectsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Defects");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteDefects.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteDefects.Description");
    	WidgetCatalogEntry favoriteDefectsGadget = new WidgetCatalogEntry("favoriteDefectsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("favoriteDefects");
    	favoriteDefectsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/defect_obj.gif");
    	favoriteDefectsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/favoriteDefects/graphics/favorite-defects-preview.png");
    	favoriteDefectsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/favoriteDefects/graphics/favorite-defects-thumbnail.png");
    	favoriteDefectsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return favoriteDefectsGadget;
    }
    
    /**
     * Test Planning entry for favorite test cases. The variable name myTestCasesGadget is reused
     * across several builders and says nothing about which gadget is built. The images come from a
     * favoriteTestCases directory matching the segment.
     */
    private WidgetCatalogEntry buildFavoriteTestCasesGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestCases.Description");
    	WidgetCatalogEntry myTestCasesGadget = new WidgetCatalogEntry("favoriteTestCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("favoriteTestCases");
    	myTestCasesGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	myTestCasesGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/favoriteTestCases/graphics/favorite-test-cases-preview.png");
    	myTestCasesGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/favoriteTestCases/graphics/favorite-test-cases-thumbnail.png");
    	myTestCasesGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestCasesGadget;
    }
    
    /**
     * Test Planning entry whose images come from the shared baseTestCases directory. The recent,
     * my and unassigned test case entries all draw from that directory.
     */
    private WidgetCatalogEntry buildRecentTestCasesGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestCases.Description");
    	WidgetCatalogEntry myTestCasesGadget = new WidgetCatalogEntry("recentTestCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("recentTestCases");
    	myTestCasesGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	myTestCasesGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	// Only the recent-test-cases file prefix separates these images from the other
    	// baseTestCases entries.
    	previewUriBuilder.path("gadgets/baseTestCases/graphics/recent-test-cases-preview.png");
    	myTestCasesGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseTestCases/graphics/recent-test-cases-thumbnail.png");
    	myTestCasesGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestCasesGadget;
    }
    
    /**
     * Test Planning entry with segment myTestCases. Like the recent entry, its images come from
     * baseTestCases, under the my-test-cases prefix.
     */
    private WidgetCatalogEntry buildMyTestCasesGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.MyTestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.MyTestCases.Description");
    	WidgetCatalogEntry myTestCasesGadget = new WidgetCatalogEntry("myTestCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("myTestCases");
    	myTestCasesGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	myTestCasesGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/baseTestCases/graphics/my-test-cases-preview.png");
    	myTestCasesGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseTestCases/graphics/my-test-cases-thumbnail.png");
    	myTestCasesGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestCasesGadget;
    }
    
    /**
     * Test Planning entry with segment unassignedTestCases. Its images in baseTestCases use the
     * no-designer prefix, which matches neither the id nor the segment.
     */
    private WidgetCatalogEntry buildUnassignedTestCasesGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedTestCases.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.UnassignedTestCases.Description");
    	WidgetCatalogEntry myTestCasesGadget = new WidgetCatalogEntry("unassignedTestCasesGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("unassignedTestCases");
    	myTestCasesGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-case_obj.gif");
    	myTestCasesGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/baseTestCases/graphics/no-designer-preview.png");
    	myTestCasesGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseTestCases/graphics/no-designer-thumbnail.png");
    	myTestCasesGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestCasesGadget;
    }
    
    /**
     * Test Planning entry for favorite test sets. Its icon is theme/testSet_16.gif, which sits
     * directly under theme rather than in the hpqc-icons directory used by the other entries.
     */
    private WidgetCatalogEntry buildFavoriteTestSetsGadget() throws URISyntaxException {
    	
		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestSets.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteTestSets.Description");
    	WidgetCatalogEntry myTestSetsGadget = new WidgetCatalogEntry("favoriteTestSetsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("favoriteTestSets");
    	myTestSetsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	// Both test set entries share this icon path. Moving it means changing both builders.
    	iconUriBuilder.path("theme/testSet_16.gif");
    	myTestSetsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/favoriteTestSets/graphics/favorite-test-sets-preview.png");
    	myTestSetsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/favoriteTestSets/graphics/favorite-test-sets-thumbnail.png");
    	myTestSetsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestSetsGadget;
    }
    
    /**
     * Test Planning entry for recent test sets. It shares the testSet_16.gif icon with favorite
     * test sets but takes its images from the shared baseTestSets directory.
     */
    private WidgetCatalogEntry buildRecentTestSetsGadget() throws URISyntaxException {
    	
		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestPlanning");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestSets.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.RecentTestSets.Description");
    	WidgetCatalogEntry recentTestSetsGadget = new WidgetCatalogEntry("recentTestSetsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("recentTestSets");
    	recentTestSetsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/testSet_16.gif");
    	recentTestSetsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/baseTestSets/graphics/recent-test-sets-preview.png");
    	recentTestSetsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/baseTestSets/graphics/recent-test-sets-thumbnail.png");
    	recentTestSetsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return recentTestSetsGadget;
    }
    
    /**
     * The only entry in the Test Execution category. It uses test-result_obj.gif as its icon, and
     * its images come from a recentRuns directory matching the segment.
     */
    private WidgetCatalogEntry buildRecentRunsGadget() throws URISyntaxException {
    	
		String categoryName = Messages.getString("OpenSocial.Catalog.Category.TestExecution");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.RecentRuns.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.RecentRuns.Description");
    	WidgetCatalogEntry recentRunsGadget = new WidgetCatalogEntry("recentRunsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("recentRuns");
    	recentRunsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/test-result_obj.gif");
    	recentRunsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/recentRuns/graphics/recent-runs-preview.png");
    	recentRunsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/recentRuns/graphics/recent-runs-thumbnail.png");
    	recentRunsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return recentRunsGadget;
    }
    
    /**
     * First of two Requirements entries, both using requirement_obj.gif. Its id is
     * favoriteRequirements, the same text as its widget segment, without the Gadget suffix the
     * other ids carry. The local variable name myTestSetsGadget does not reflect what is built.
     */
    private WidgetCatalogEntry buildFavoriteRequirementsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Requirements");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteRequirements.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.FavoriteRequirements.Description");
    	// The id literal is written out here and is not derived from the segment, so changing one
    	// leaves the other unchanged.
    	WidgetCatalogEntry myTestSetsGadget = new WidgetCatalogEntry("favoriteRequirements", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("favoriteRequirements");
    	myTestSetsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/requirement_obj.gif");
    	myTestSetsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/favoriteRequirements/graphics/favorite-requirements-preview.png");
    	myTestSetsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/favoriteRequirements/graphics/favorite-requirements-thumbnail.png");
    	myTestSetsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return myTestSetsGadget;
    }

    /**
     * Second Requirements entry, added last by buildRootCatalog. Its images come from a
     * suspectRequirements directory matching the segment.
     */
    private WidgetCatalogEntry buildSuspectRequirementsGadget() throws URISyntaxException {

		String categoryName = Messages.getString("OpenSocial.Catalog.Category.Requirements");
		String gadgetTitle = Messages.getString("OpenSocial.Catalog.Gadget.SuspectRequirements.Title");
		String gadgetDescription = Messages.getString("OpenSocial.Catalog.Gadget.SuspectRequirements.Description");
    	WidgetCatalogEntry suspectRequirementsGadget = new WidgetCatalogEntry("suspectRequirementsGadget", categoryName, gadgetTitle, gadgetDescription);
    	
    	UriBuilder gadgetUriBuilder = getGadgetBaseUriBuilder();
    	gadgetUriBuilder.path("suspectRequirements");
    	suspectRequirementsGadget.setWidgetURI(gadgetUriBuilder);
    	
    	UriBuilder iconUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	iconUriBuilder.path("theme/hpqc-icons/requirement_obj.gif");
    	suspectRequirementsGadget.setIcon(iconUriBuilder.build().toString());

    	UriBuilder previewUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	previewUriBuilder.path("gadgets/suspectRequirements/graphics/suspect-requirements-preview.png");
    	suspectRequirementsGadget.setPreview(previewUriBuilder.build().toString());

    	UriBuilder thumbnailUriBuilder = UriBuilder.fromUri(getWebBaseUrl());
    	thumbnailUriBuilder.path("gadgets/suspectRequirements/graphics/suspect-requirements-thumbnail.png");
    	suspectRequirementsGadget.setThumbnail(thumbnailUriBuilder.build().toString());
    	
    	return suspectRequirementsGadget;
    }

    /**
     * Starts a new builder from the services base URL and appends the gadgets segment; each caller
     * then appends its own gadget segment. Because path changes the builder it is called on,
     * handing out a fresh builder per entry keeps one gadget's segment out of the next address.
     * For example, a base ending in /services gives /services/gadgets, and the recent runs builder
     * then makes it /services/gadgets/recentRuns. UriBuilder.fromUri throws
     * IllegalArgumentException if the base string is not a valid URI.
     */
    private UriBuilder getGadgetBaseUriBuilder() {
    	UriBuilder gadgetBaseUriBuilder = UriBuilder.fromUri(getServicesBaseUrl());
    	gadgetBaseUriBuilder.path("gadgets");
    	return gadgetBaseUriBuilder;
    }
    
}
