/*
 * Builds and serves the OSLC QM service provider document for one domain and project pair. Three
 * GET handlers, picked by content negotiation among XML, RDF/XML and JSON, each call
 * getServiceProvider, wrap the result in a Resource and pass it to an inherited serializer.
 * getServiceProvider builds one Service that holds a home page, two creation dialogs, two
 * selection dialogs, one test plan creation factory and three query capabilities. Every URL in it
 * comes from getURI applied to a new ProjectContext. The dialog builders are public and can also
 * be called on their own.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.qm;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.CreationFactory;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Dialog;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Home;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.PrefixDefinition;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.QueryCapability;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Resource;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.Service;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceException;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServiceProvider;
import com.ibm.oslc.qm.adapter.hpqc.services.ServiceBase;
import com.ibm.oslc.qm.adapter.hpqc.services.discovery.CatalogService;
import com.ibm.oslc.qm.adapter.hpqc.utils.RIONsPrefixMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

/**
 * Both path parameters come straight from the request URL, e.g. /domains/QA/projects/Web/services
 * gives domainName QA and projectName Web, and they reach getServiceProvider without any check in
 * this class.
 */
@Path("/domains/{domainName}/projects/{projectName}/services")
public class QMServiceProviderService extends ServiceBase  implements IQmConstants  {

    /**
     * This handler also accepts text/xml, but the content type it passes to handleGETXML is
     * application/xml with UTF-8 in either case.
     */
    @GET
    @Produces({"application/xml", "text/xml"})
    public Response getServiceProviderXML(@PathParam("domainName") String domainName, @PathParam("projectName") String projectName, @Context HttpServletResponse httpResponse)
            throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {
        ServiceProvider provider = getServiceProvider(domainName, projectName);
        Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);
        return handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
    }


    /**
     * Handler for requests of RDF format for the response from server.
     */
    @GET
    @Produces({ "application/rdf+xml" })
    public Response getServiceProviderRDF(@PathParam("domainName") String domainName, @PathParam("projectName") String projectName, @Context HttpServletResponse httpResponse)
            throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {
        // Builds the provider the same way as the XML handler. Only the content type differs:
        // concatenation gives application/rdf+xml;charset=UTF-8.
        ServiceProvider provider = getServiceProvider(domainName, projectName);
        Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);
        return handleGETXML("application/rdf+xml" + ";charset=UTF-8", httpResponse, resource);

    }

    /**
     * Handler for requests of JSON format for the response from server.
     */
    @GET
    @Produces({"application/json", "text/json"})
    public Response getServiceProviderJSON(@PathParam("domainName") String domainName, @PathParam("projectName") String projectName, @Context HttpServletResponse httpResponse)
            throws ServiceException, ServerException, URISyntaxException, JAXBException, IOException {
        ServiceProvider provider = getServiceProvider(domainName, projectName);
        Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);
        // handleGETJSON takes no content type argument, so the charset is left to that helper.
        return handleGETJSON(httpResponse, resource);
    }


    /**
     * Builds the test plan creation dialog. Its URL comes from getURI with the segments testPlans
     * and creator, its type is qm#TestPlan, and it asks for a 650x400 pixel window.
     */
    public Dialog getTestPlanCreationDialog(String domainName, String projectName) throws ServerException, ServiceException {
        Dialog	cDialog = new Dialog();
        String url = getURI( new ProjectContext(domainName, projectName), "testPlans", "creator" ).toString();
        cDialog.setDialog(new Resource<>(url));
        cDialog.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestPlan"));
        cDialog.setLabel(Messages.getString("TestPlan.Creator.Label")); //$NON-NLS-1$
        cDialog.setTitle(Messages.getString("TestPlan.Creator.Title")); //$NON-NLS-1$
        // Each dialog gets its own usages list whose single entry is core#default, which marks it
        // as the default dialog of its kind.
        ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
        usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
        cDialog.setUsage(usages);
        cDialog.setHintHeight("400px"); //$NON-NLS-1$
        cDialog.setHintWidth("650px"); //$NON-NLS-1$
        return cDialog;
    }

    /**
     * Same shape as the test plan creator, but it points at testCases/creator, is typed
     * qm#TestCase and asks for a taller 530px window.
     */
    public Dialog getTestCaseCreationDialog(String domainName, String projectName) throws ServerException, ServiceException {
        Dialog	cDialog = new Dialog();
        String url = getURI( new ProjectContext(domainName, projectName), "testCases", "creator" ).toString();
        cDialog.setDialog(new Resource<>(url));
        cDialog.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestCase"));
        cDialog.setLabel(Messages.getString("TestCase.Creator.Label")); //$NON-NLS-1$
        cDialog.setTitle(Messages.getString("TestCase.Creator.Title")); //$NON-NLS-1$
        ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
        usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
        cDialog.setUsage(usages);
        cDialog.setHintHeight("530px"); //$NON-NLS-1$
        cDialog.setHintWidth("650px"); //$NON-NLS-1$
        return cDialog;
    }

    /**
     * Picker counterpart for test cases, served from testCases/selector, with a 520px height hint.
     */
    public Dialog getTestCaseSelectionDialog(String domainName, String projectName) throws ServerException, ServiceException {
        Dialog	cDialog = new Dialog();
        String url = getURI( new ProjectContext(domainName, projectName), "testCases", "selector" ).toString();
        cDialog.setDialog(new Resource<>(url));
        cDialog.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestCase"));
        cDialog.setLabel(Messages.getString("TestCase.Selector.Label")); //$NON-NLS-1$
        cDialog.setTitle(Messages.getString("TestCase.Selector.Title")); //$NON-NLS-1$
        ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
        usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
        cDialog.setUsage(usages);
        cDialog.setHintHeight("520px"); //$NON-NLS-1$
        cDialog.setHintWidth("650px"); //$NON-NLS-1$
        return cDialog;
    }

    /**
     * Every call builds a new object graph, since nothing in this class caches it. Each GET
     * therefore rebuilds all URLs and reads the localized strings again, and exceptions from
     * getURI or the dialog builders go up to the GET handler.
     */
    public ServiceProvider getServiceProvider(String domainName, String projectName) throws ServiceException, ServerException, URISyntaxException {

		// The one base URL is used three times below: to derive the publisher, as the details link
		// and as the home page address.
		String baseWebURL = getWebBaseUrl();

		ServiceProvider ret = new ServiceProvider();
		// about is the project's services URI from getURI. The title is the raw projectName, not a
		// localized string.
		String about = getURI( new ProjectContext(domainName, projectName), "services" ).toString();
		ret.setAbout(about);
		ret.setTitle(projectName);
		ret.setDescription(Messages.getString("ServiceProvider.Description")); //$NON-NLS-1$
		// CatalogService's static helper resolves the publisher from the same base URL.
		ret.setPublisher(new Resource<> (CatalogService.getPublisher(baseWebURL)));
		// Add details
		ret.getDetails().add(new Resource<>(baseWebURL));

		// Prefix mapping
		Map<String, String> predefinedMappings = RIONsPrefixMapper.getAllNamespaces();
		// Each entry from RIONsPrefixMapper becomes one PrefixDefinition. The map key is stored as
		// the prefix base and the value as the prefix, so the map has to be keyed by namespace.
		// The output order follows the map's iteration order.
		Set<Map.Entry<String,String>> entries = predefinedMappings.entrySet();
		for(Map.Entry<String, String> prefixMapping: entries) {
			PrefixDefinition prefixDef = new PrefixDefinition();
			prefixDef.setPrefixBase(new Resource<>(prefixMapping.getKey()));
			prefixDef.setPrefix(prefixMapping.getValue());
			ret.getPrefixDefinitions().add(new Resource<PrefixDefinition>(prefixDef));
		}

		// All capabilities go into this single Service, whose domain is the OSLC QM namespace.
		Service service = new Service();
		service.setDomain(new Resource<>("http://open-services.net/ns/qm#"));
		// Specify the home page.
		Home home = new Home();
		home.setTitle(Messages.getString("Product.Title")); //$NON-NLS-1$
		home.setWebHome(new Resource<>(baseWebURL));
		service.setHome(new Resource<Home>(home));

		// TestPlan creation dialog
		Dialog cDialog = getTestPlanCreationDialog(domainName, projectName);
		// Creation dialogs are added test plan first and then test case, and selection dialogs
		// follow the same order, so each list has a fixed order for every request.
		service.getCreationDialogs().add(new Resource<Dialog>(cDialog));

		// TestPlan selection dialog
		Dialog sDialog = getTestPlanSelectionDialog(domainName, projectName);
		service.getSelectionDialogs().add(new Resource<Dialog>(sDialog));

		// TestCase creation dialog
		Dialog cTestCaseDialog = getTestCaseCreationDialog(domainName, projectName);
		service.getCreationDialogs().add(new Resource<Dialog>(cTestCaseDialog));

		// TestCase selection dialog
		Dialog sTestCaseDialog = getTestCaseSelectionDialog(domainName, projectName);
		service.getSelectionDialogs().add(new Resource<Dialog>(sTestCaseDialog));

		// TestPlan Creation Factory. Allows test plans to be created.
		CreationFactory factory;
		// The creation factory and the test plan query capability both use the plain testPlans
		// URI, so one URL both takes new test plans and answers queries for them.
		factory = new CreationFactory();
		String creationFactoryURL = getURI( new ProjectContext(domainName, projectName), "testPlans" ).toString();
		factory.setCreation(new Resource<>(creationFactoryURL));
		factory.setLabel(Messages.getString("TestPlan.Creation.Label")); //$NON-NLS-1$
		factory.setTitle(Messages.getString("TestPlan.Creation.Title")); //$NON-NLS-1$
		factory.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestPlan"));
		// This usages list is shared: the factory and all three query capabilities below get the
		// same instance, so changing it later would change every one of them.
		ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
		usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
		factory.setUsage(usages);
		service.getCreationFactories().add(new Resource<CreationFactory>(factory));

		// A QueryCapability for TestPlans
		QueryCapability query = new QueryCapability();
		query.setLabel(Messages.getString("TestPlan.Query.Label")); //$NON-NLS-1$
		query.setTitle(Messages.getString("TestPlan.Query.Title")); //$NON-NLS-1$
		String queryBaseURL = getURI( new ProjectContext(domainName, projectName), "testPlans" ).toString();
		query.setQueryBase(new Resource<>(queryBaseURL));
		query.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestPlan"));
		query.setUsage(usages);
		service.getQueryCapabilities().add(new Resource<QueryCapability>(query));

		// A QueryCapability for TestCases
		query = new QueryCapability();
		query.setLabel(Messages.getString("TestCase.Query.Label")); //$NON-NLS-1$
		query.setTitle(Messages.getString("TestCase.Query.Title")); //$NON-NLS-1$
		queryBaseURL = getURI( new ProjectContext(domainName, projectName), "testCases" ).toString();
		query.setQueryBase(new Resource<>(queryBaseURL));
		query.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestCase"));
		query.setUsage(usages);
		service.getQueryCapabilities().add(new Resource<QueryCapability>(query));

		// A QueryCapability for TestSets
		query = new QueryCapability();
		query.setLabel(Messages.getString("TestSet.Query.Label")); //$NON-NLS-1$
		query.setTitle(Messages.getString("TestSet.Query.Title")); //$NON-NLS-1$
		// Test sets get a query capability only, with no dialog or creation factory, under the
		// testSets URI.
		queryBaseURL = getURI( new ProjectContext(domainName, projectName), "testSets" ).toString();
		query.setQueryBase(new Resource<>(queryBaseURL));
		// Unlike the qm# types above, test sets use a resource type from the jazz.net hpqm
		// namespace.
		query.setResourceType(new Resource<>("https://jazz.net/ns/hpqm#test-set"));
		query.setUsage(usages);
		service.getQueryCapabilities().add(new Resource<QueryCapability>(query));

		// Add it to the ServiceProvider.
		ret.getServices().add(new Resource<Service>(service));

        return ret;
    }



    /**
     * Test plan picker at testPlans/selector, with the same 650x400 hint as the creator. It is
     * declared after getServiceProvider but is called from it.
     */
    public Dialog getTestPlanSelectionDialog(String domainName, String projectName) throws ServiceException, ServerException {
        Dialog	sDialog = new Dialog();
        String url = getURI( new ProjectContext(domainName, projectName), "testPlans", "selector" ).toString();
        sDialog.setDialog(new Resource<>(url));
        sDialog.setResourceType(new Resource<>("http://open-services.net/ns/qm#TestPlan"));
        sDialog.setLabel(Messages.getString("TestPlan.Selector.Label")); //$NON-NLS-1$
        sDialog.setTitle(Messages.getString("TestPlan.Selector.Title")); //$NON-NLS-1$
        ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
        usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
        sDialog.setUsage(usages);
        sDialog.setHintHeight("400px"); //$NON-NLS-1$
        sDialog.setHintWidth("650px"); //$NON-NLS-1$
        return sDialog;
    }
}
