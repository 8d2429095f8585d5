/*
 * Builds the OSLC requirements-management service provider document for one project and serves it
 * over JAX-RS at the project's rm/services path. Each GET handler asks getServiceProvider for a
 * freshly built ServiceProvider, wraps it in a Resource and hands it to the inherited XML or JSON
 * writer. getServiceProvider fills in identity, publisher, details and namespace prefixes, then
 * one RM Service. That service holds two selection dialogs, one creation dialog and two query
 * capabilities, all derived from the same domain and project names. Nothing is kept between
 * requests; every call rebuilds the whole document.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.rm;

import com.ibm.oslc.qm.adapter.hpqc.data.IRmConstants;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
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
import java.net.URI;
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
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.JAXBException;

@Path("/domains/{domainName}/projects/{projectName}/rm/services")
public class RMServiceProviderService extends ServiceBase implements IRmConstants {

  @GET
  @Produces ({"application/xml", "text/xml" })

  public Response getServiceProviderXML(
	    @PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName,
	    @Context final HttpServletResponse httpResponse
	    ) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {

	  ServiceProvider provider	=	getServiceProvider(domainName,projectName);
	  Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);

	  // The charset is part of the content-type string given to the inherited XML writer, so plain
	  // XML and RDF/XML share one writer and differ only in this value.
	  return  handleGETXML("application/xml;charset=UTF-8",httpResponse, resource);
  }

  @GET
  @Produces ({"application/rdf+xml"})

  public Response getServiceProviderRDF(
	    @PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName,
	    @Context final HttpServletResponse httpResponse
	    ) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {

	  ServiceProvider provider	=	getServiceProvider(domainName,projectName);
	  Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);

	  // Same path as the XML handler with only the content-type string changed, so RDF/XML output
	  // also goes through the XML writer.
	  return  handleGETXML("application/rdf+xml;charset=UTF-8",httpResponse, resource);
  }

  @GET
  @Produces ({"application/json", "text/json" })

  public Response getServiceProviderJSON(
	    @PathParam("domainName") String domainName,
		@PathParam("projectName") String projectName,
	    @Context final HttpServletResponse httpResponse
	    ) throws ServiceException, ServerException, URISyntaxException, JAXBException, IOException {

	  ServiceProvider provider	=	getServiceProvider(domainName,projectName);
	  Resource<ServiceProvider> resource = new Resource<ServiceProvider>(provider);

	  // The JSON writer takes no content-type argument here, only the response and the wrapped
	  // provider.
	  return  handleGETJSON(httpResponse, resource);
  }

/**
 * Describes the dialog for picking a requirement collection. Its URL comes from the inherited
 * getURI with the requirementCollections path and the selector segment, and one message key
 * supplies both the label and the title.
 */
public Dialog getCollectionSelectionDialog(String domainName, String projectName) throws ServerException, ServiceException {
	Dialog dialog	=	new Dialog();
	String url	=	getURI(new ProjectContext(domainName,projectName),"requirementCollections","selector").toString();
	dialog.setDialog(new Resource<>(url));
	dialog.setResourceType( new Resource<Object>("http://open-services.net/ns/rm#RequirementCollection"));
	dialog.setLabel(Messages.getString("RMServiceProviderService.SelectRequirementCollection"));
	dialog.setTitle(Messages.getString("RMServiceProviderService.SelectRequirementCollection"));

	ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
	usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
    dialog.setUsage(usages);
    // Size hints are CSS length strings that a client may use to size the embedded dialog frame.
    dialog.setHintHeight("400px");
    dialog.setHintWidth("650px");
    return dialog;
}

/**
 * Built the same way as the collection selector, but it points at the creator segment and asks for
 * a taller frame (530px instead of 400px).
 */
public Dialog getCollectionCreationDialog(String domainName, String projectName) throws ServerException, ServiceException {
	Dialog dialog	=	new Dialog();
	String url		=	getURI(new ProjectContext(domainName,projectName),"requirementCollections","creator").toString();

	dialog.setDialog(new Resource<>(url));
	dialog.setResourceType( new Resource<Object>("http://open-services.net/ns/rm#RequirementCollection"));
	dialog.setLabel(Messages.getString("RMServiceProviderService.CreateRequirementCollection"));
	dialog.setTitle(Messages.getString("RMServiceProviderService.CreateRequirementCollection"));

	ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
	usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
    dialog.setUsage(usages);

    dialog.setHintHeight("530px");
    dialog.setHintWidth("650px");
    return dialog;
	}

/**
 * The requirement picker is built like the collection selector but with the Requirement resource
 * type. Unlike the other two dialogs, no usage entry is added, so its usage list is sent empty.
 */
public Dialog getRequirementSelectionDialog(String domainName, String projectName) throws ServerException, ServiceException {
	Dialog dialog	=	new Dialog();
	String url		=	getURI(new ProjectContext(domainName,projectName),"requirements","selector").toString();

	dialog.setDialog(new Resource<>(url));
	dialog.setResourceType( new Resource<Object>("http://open-services.net/ns/rm#Requirement"));
	dialog.setLabel(Messages.getString("RMServiceProviderService.SelectRequirement"));
	dialog.setTitle(Messages.getString("RMServiceProviderService.SelectRequirement"));

	ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
    dialog.setUsage(usages);
    dialog.setHintHeight("520px");
    dialog.setHintWidth("650px");
    return dialog;
	}

/**
 * Assembles the full provider: identity, a publisher and details link taken from the web base URL,
 * one prefix definition per known namespace, and a single RM service. Any ServiceException or
 * ServerException from the URL helpers or the dialog builders propagates unchanged to the GET
 * handler.
 */
public ServiceProvider getServiceProvider(String domainName, String projectName) throws ServiceException, ServerException, URISyntaxException {
	String baseServcesURL				=	getServicesBaseUrl();
	String baseWebURL					=	getWebBaseUrl();
	ServiceProvider ret					=	new ServiceProvider();
	// The about URI names this endpoint itself, built with the rm and services segments for the
	// given domain and project.
	String about						= 	getURI(new ProjectContext(domainName,projectName),"rm","services").toString();
	ret.setAbout(about);
	ret.setTitle(projectName);
	ret.setDescription(Messages.getString("ServiceProvider.Description"));
	ret.setPublisher(new Resource<>(CatalogService.getPublisher(baseWebURL)));
	ret.getDetails().add(new Resource<>(baseWebURL));
    // Each map entry becomes one prefix definition, with the key as the prefix base and the value
    // as the prefix, so the output order follows the map's iteration order.
    Map<String,String> predefinedMappings = RIONsPrefixMapper.getAllNamespaces();

    Set<Map.Entry<String, String>> entries = predefinedMappings.entrySet();
    for (Map.Entry<String, String> prefixMapping:entries) {
        PrefixDefinition prefixDef = new PrefixDefinition();
        prefixDef.setPrefixBase(new Resource<>(prefixMapping.getKey()));
        prefixDef.setPrefix(prefixMapping.getValue());
        ret.getPrefixDefinitions().add(new Resource<PrefixDefinition>(prefixDef));
    }

	Service rmService				=	new Service();
	rmService.setDomain(new Resource<>("http://open-services.net/ns/rm#"));
	Home home							= 	new Home();
	home.setTitle(Messages.getString("Product.Title"));
	home.setWebHome(new Resource<>(baseWebURL));
	rmService.setHome(new Resource<Home>(home));
	ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
	usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
	// Selection dialogs are added in order, the collection selector first and the requirement
	// selector after it. The creation list gets only the collection creator.
	Dialog collectionSelectionDialog	=	getCollectionSelectionDialog(  domainName,  projectName);
	rmService.getSelectionDialogs().add(new Resource<Dialog>(collectionSelectionDialog));
	Dialog collectionCreationDialog		=	getCollectionCreationDialog(  domainName,  projectName);
	rmService.getCreationDialogs().add(new Resource<Dialog>(collectionCreationDialog));
	Dialog requirementSelectionDialog	=	getRequirementSelectionDialog(   domainName,  projectName);
	rmService.getSelectionDialogs().add(new Resource<Dialog>(requirementSelectionDialog));

	QueryCapability reqFolderQuery		=	new QueryCapability();
	reqFolderQuery.setLabel(Messages.getString("RequirementFolder.Query.Title"));
	reqFolderQuery.setTitle(Messages.getString("RequirementFolder.Query.Title"));
	// Query bases are built from the services base URL with UriBuilder rather than through getURI.
	// For domain D and project P this gives
	// servicesBase/domains/D/projects/P/requirementCollections.
	URI reqFolderQueryURI				=	UriBuilder.fromUri(baseServcesURL)
														.path("domains").path(domainName)
														.path("projects").path(projectName)
														.path("requirementCollections").build();

	reqFolderQuery.setQueryBase(new Resource<>(reqFolderQueryURI.toString()));
	reqFolderQuery.setResourceType(new Resource<Object>("http://open-services.net/ns/rm#RequirementCollection"));
	rmService.getQueryCapabilities().add(new Resource<QueryCapability>(reqFolderQuery));

	// This requirement query is marked with the default usage, which the collection query above
	// does not carry.
	QueryCapability reqQuery	=	new QueryCapability();
	reqQuery.setLabel(Messages.getString("Requirement.Query.Title"));
	reqQuery.setTitle(Messages.getString("Requirement.Query.Title"));
	URI reqQueryURI				=	UriBuilder.fromUri(baseServcesURL)
													.path("domains").path(domainName)
													.path("projects").path(projectName)
													.path("requirements").build();

	reqQuery.setQueryBase(new Resource<>(reqQueryURI.toString()));
	reqQuery.setResourceType(new Resource<Object>("http://open-services.net/ns/rm#Requirement"));
	ArrayList<Resource<Object>> reqQueryUsages = new ArrayList<Resource<Object>>();
	reqQueryUsages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
	reqQuery.setUsage(reqQueryUsages);
	rmService.getQueryCapabilities().add(new Resource<QueryCapability>(reqQuery));
	// The service is attached last, once all of its dialogs and queries have been added.
	ret.getServices().add(new Resource<Service>(rmService));
	return ret;
	}
}
