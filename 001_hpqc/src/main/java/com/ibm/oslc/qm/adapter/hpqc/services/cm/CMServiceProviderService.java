/*
 * Builds and serves an OSLC change-management service provider description for one project, named
 * by the domain and project path segments. Three GET handlers, picked by the requested media type,
 * each call getServiceProvider and wrap the result in a Resource before passing it to the
 * inherited XML or JSON writer. getServiceProvider puts the document together: its own about URI,
 * title, publisher, one prefix definition per mapped namespace, and a single Service holding the
 * defect selection dialog from getDefectSelectionDialog and a defect query capability. Nothing is
 * cached, so each request builds a fresh provider.
 */
package com.ibm.oslc.qm.adapter.hpqc.services.cm;

import com.ibm.oslc.qm.adapter.hpqc.data.IQmConstants;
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
 * 
 * This class returns the service provider for change management.
 */
@Path("/domains/{domainName}/projects/{projectName}/cm/services")
public class CMServiceProviderService extends ServiceBase implements IQmConstants {

	/**
	 * Answers both application/xml and text/xml, but the content type handed on is always
	 * application/xml with UTF-8, whichever of the two was asked for.
	 */
	@GET
	@Produces(value = { "application/xml", "text/xml" })
	public Response getServiceProviderXML(	@PathParam("domainName") String domainName,
											@PathParam("projectName") String projectName, 
											@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {
		
		ServiceProvider provider = getServiceProvider(domainName, projectName);
		Resource<ServiceProvider> resource =
				new Resource<ServiceProvider>(provider);
		Response result = handleGETXML("application/xml;charset=UTF-8", httpResponse, resource);
		return result;
	}

	/**
	 * Builds the same provider as the XML handler; only the content type given to handleGETXML
	 * differs, so RDF output comes from the same XML path.
	 */
	@GET
	@Produces(value = { "application/rdf+xml" })
	public Response getServiceProviderRDF(	@PathParam("domainName") String domainName,
											@PathParam("projectName") String projectName, 
											@Context HttpServletResponse httpResponse) throws ServiceException, JAXBException, IOException, URISyntaxException, ServerException {
		
		ServiceProvider provider = getServiceProvider(domainName, projectName);
		Resource<ServiceProvider> resource =
				new Resource<ServiceProvider>(provider);
		Response result = handleGETXML("application/rdf+xml;charset=UTF-8", httpResponse, resource);
		return result;
	}

	/**
	 * No content type string is passed here, so handleGETJSON alone sets how the JSON response is
	 * labelled.
	 */
	@GET
	@Produces(value = { "application/json", "text/json" })
	public Response getServiceProviderJSON(@PathParam("domainName") String domainName,
									@PathParam("projectName") String projectName, 
									@Context HttpServletResponse httpResponse) throws ServiceException, ServerException, URISyntaxException, JAXBException, IOException {
		
		ServiceProvider provider = getServiceProvider(domainName, projectName);
		Resource<ServiceProvider> resource =
				new Resource<ServiceProvider>(provider);
		return handleGETJSON(httpResponse, resource);
	}
	
	/**
	 * Returns a dialog descriptor that points at the project's defect selector, declares change
	 * requests as its resource type and carries the default and defect usages.
	 */
	public Dialog getDefectSelectionDialog(String domainName,
			String projectName) throws ServerException, ServiceException {

		Dialog dialog = new Dialog();

		// The "defects" and "selector" segments passed to getURI pick the selector endpoint within
		// this project's address space.
		String url = getURI(new ProjectContext(domainName, projectName), "defects", "selector").toString();
		
		dialog.setDialog(new Resource<Object>(url));
		dialog.setResourceType(new Resource<Object>("http://open-services.net/ns/cm#ChangeRequest"));
		dialog.setLabel(Messages.getString("CMServiceProviderService.SelectDefect"));
		dialog.setTitle(Messages.getString("CMServiceProviderService.SelectDefect"));

		ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
		usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
		usages.add(new Resource<Object>("http://open-services.net/ns/cm#defect"));
		dialog.setUsage(usages);

		// Size hints are plain strings with px units, passed to the client as they are.
		dialog.setHintHeight("400px");
		dialog.setHintWidth("650px");

		return dialog;
	}
	
	public ServiceProvider getServiceProvider(String domainName, String projectName) throws ServiceException, ServerException, URISyntaxException {
		ProjectContext pContext = new ProjectContext(domainName, projectName);
		
		String baseWebURL = getWebBaseUrl();
		ServiceProvider ret = new ServiceProvider();

		// Uses the same cm/services segments this class is mapped to, so the provider's about URI
		// names the document itself.
		String about = getURI(pContext, "cm", "services").toString();
		ret.setAbout(about);
		ret.setTitle(projectName);
		ret.setDescription(Messages.getString("ServiceProvider.Description"));
		ret.setPublisher(new Resource<>(CatalogService.getPublisher(baseWebURL)));
		ret.getDetails().add(new Resource<Object>(baseWebURL));
		// For each namespace mapping, the key becomes the prefix base URI and the value the prefix
		// text; output order follows the map's iteration order.
		Map<String, String> predefinedMappings = RIONsPrefixMapper.getAllNamespaces();
		
		Set<Map.Entry<String, String>> entries = predefinedMappings.entrySet();
		for(Map.Entry<String, String> prefixMapping : entries){
			PrefixDefinition prefixDef = new PrefixDefinition();
			prefixDef.setPrefixBase(new Resource<Object>(prefixMapping.getKey()));
			prefixDef.setPrefix(prefixMapping.getValue());
			ret.getPrefixDefinitions().add(new Resource<>(prefixDef));
		}

		// Define Service. 
		Service service = new Service();
		service.setDomain(new Resource<Object>("http://open-services.net/ns/cm#"));
		
		Home home = new Home();
		home.setTitle(Messages.getString("Product.Title"));
		home.setWebHome(new Resource<Object>(baseWebURL));
		service.setHome(new Resource<>(home));

		// A single list instance is attached to both the dialog and the query capability below, so
		// any later change to it shows up in both.
		ArrayList<Resource<Object>> usages = new ArrayList<Resource<Object>>();
		usages.add(new Resource<Object>("http://open-services.net/ns/core#default"));
		usages.add(new Resource<Object>("http://open-services.net/ns/cm#defect"));

		Dialog sDialog = getDefectSelectionDialog(domainName, projectName);
		// Replaces the usage list getDefectSelectionDialog already set with this shared list of
		// the same two entries.
		sDialog.setUsage(usages);
		service.getSelectionDialogs().add(new Resource<>(sDialog));


		QueryCapability query = new QueryCapability();

		query.setLabel(Messages.getString("CMServiceProviderService.QueryDefects"));
		query.setTitle(Messages.getString("CMServiceProviderService.QueryDefects"));

		// The "defects" and "query" segments give the base URI that clients send defect queries
		// to.
		String queryBaseURL = getURI(pContext, "defects", "query").toString();
		query.setQueryBase(new Resource<Object>(queryBaseURL));
		query.setResourceType(new Resource<Object>("http://open-services.net/ns/cm#ChangeRequest"));
		query.setUsage(usages);
		service.getQueryCapabilities().add(new Resource<>(query));
		ret.getServices().add(new Resource<>(service));
		return ret;
	}
}
