/*
 * Serves searches of the HP server for one domain and project, passing terms and scope to
 * HPQCOSLCManager.search. The domain and project come from the request path, and each request
 * builds its own ProjectContext from them. The HTML handler redirects a purely numeric term to
 * that resource's page, and otherwise renders results through searchResults.jsp with a page title
 * and an icon chosen by scope. The JSON handler returns each result as a uri and label pair. Both
 * handlers rethrow UnauthorizedException and turn any other failure into an error page or a 500
 * response.
 */
package com.ibm.oslc.qm.adapter.hpqc.services;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.QMResource;
import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.UnauthorizedException;
import com.ibm.oslc.qm.adapter.hpqc.model.ErrorViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.SearchResultsViewModel;
import com.ibm.oslc.qm.adapter.hpqc.model.Viewable;
import com.ibm.oslc.qm.adapter.hpqc.rio.data.ServerException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

@Path("/domains/{domainName}/projects/{projectName}/search")
public class SearchService extends ServiceBase {
	
	private static Logger LOGGER = Logger.getLogger(SearchService.class);
	
	/**
	 * Maps scope names to icon paths. A scope that is not a key here falls back to the testCases
	 * icon in getSearchPage.
	 */
	private static final Map<String, String> TYPE_TO_ICON = new HashMap <String,String>();
	
	static {
		TYPE_TO_ICON.put("requirements", "theme/hpqc-icons/requirement_obj.gif");
		TYPE_TO_ICON.put("testPlans", "theme/hpqc-icons/test-folder_obj.gif");
		TYPE_TO_ICON.put("testCases", "theme/hpqc-icons/test-case_obj.gif");
		TYPE_TO_ICON.put("testSets", "theme/testSet_16.gif");
		TYPE_TO_ICON.put("testInstances", "theme/hpqc-icons/test-record_obj.gif");
		TYPE_TO_ICON.put("testRuns", "theme/hpqc-icons/test-result_obj.gif");
		TYPE_TO_ICON.put("defects", "theme/hpqc-icons/defect_obj.gif");
	}
	
	/**
	 * Injected by JAX-RS from the class-level path template on each request, and used to build the
	 * ProjectContext passed to the manager.
	 */
	@PathParam("domainName") private String domainName;
	@PathParam("projectName") private String projectName;
	
	@GET
	@Produces(MediaType.TEXT_HTML)
	public Response getSearchPage(@QueryParam("terms") @DefaultValue("") String terms,
			@QueryParam("scope") @DefaultValue("testCases") String scope)  throws ServletException, IOException, URISyntaxException, ServerException {

		try {
			// Only a string of one or more digits matches: "42" redirects, while "42a" and the
			// default empty string fall through to a real search.
			if (terms.matches("^\\d+$")) {
				// If search phrase represents the id in the hp server - then redirect to the delegated ui
				URI resourceURI = uriInfo.getRequestUriBuilder().replaceQuery("").path("..").path(scope).path(terms).build().normalize();
				// Answers with 303 See Other, so the browser issues a GET to the resource URI.
				return Response.seeOther(resourceURI).build();
			}
			
			HPQCOSLCManager manager = getHPQCOSLCManager();
			ProjectContext context = new ProjectContext(domainName, projectName);

			// The search runs before any model is built, so a failure here goes straight to the
			// generic catch and the error page.
			HPQCOSLCManager.SearchResults searchResults = manager.search(context, terms, scope);
			
			SearchResultsViewModel model = new SearchResultsViewModel();			
			
			ProjectContext projectContext = new ProjectContext(domainName, projectName);
			
			String pageTitle = null;
			// Empty terms get the plain results title. Otherwise the terms are formatted into the
			// message, e.g. "foo" plus project P gives the formatted text followed by " - P". The
			// title set two lines below always uses the plain text.
			if ("".equals(terms)) {
				pageTitle = Messages.getString("SearchService.SearchResults") + " - " + projectContext.getProject();
			} else {
				pageTitle = MessageFormat.format(Messages.getString("SearchService.SearchResultsForTerms"), terms) + " - " + projectContext.getProject();
			}
			initProjectContextViewModel (model, projectContext, pageTitle);
			setTitle(Messages.getString("SearchService.SearchResults") + " - " + projectContext.getProject());
			model.setSearchScope(scope);
			model.setSearchTerms(terms);
			model.setResults(searchResults);
			
			String icon = TYPE_TO_ICON.get(scope);
			if (icon == null) {
				icon = TYPE_TO_ICON.get("testCases");
			}
			
			model.setIcon(icon);
			
			return new Viewable("/search/searchResults.jsp", model)
					.getResponse(httpRequest, httpResponse);
		} catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
			// Any other failure is logged with its stack trace, and the user sees only the generic
			// search-failed message on notFound.jsp.
			ErrorViewModel errorViewModel = new ErrorViewModel();
			initViewModelBase(errorViewModel);
        	String message = Messages.getString("Common.SearchFailed");
        	LOGGER.error(message, e);
            errorViewModel.setMessage(message);
            Viewable page = new Viewable("/notFound.jsp", errorViewModel);
            return page.getResponse(httpRequest, httpResponse);
        }
	}
	
	/**
	 * Uses the same path and GET verb as getSearchPage but produces JSON, so the Accept header
	 * decides which handler runs. terms has no default and may be null when passed to the manager.
	 * myAssignments defaults to false.
	 */
	@GET
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public Response fullTextSearch(@QueryParam("terms") String terms,
			@QueryParam("scope") @DefaultValue("testCases") String scope,
			@QueryParam("myAssignments") @DefaultValue("false") boolean myAssignmentsOnly) {
		try {
			HPQCOSLCManager manager = getHPQCOSLCManager();
			
			HPQCOSLCManager.SearchResults searchResults = manager.search(
					new ProjectContext(domainName, projectName),
					terms,
					scope,
					myAssignmentsOnly);
			
			// The output shape is {"results":[{"uri":...,"label":...}, ...]}, and the array is
			// empty when nothing matches.
			JSONObject response = new JSONObject();
			JSONArray resourcesArray = new JSONArray();
			response.put("results", resourcesArray);
			
			for (QMResource resource : searchResults.getResources()) {
				
				JSONObject o = new JSONObject();
				o.put("uri", resource.getAbout().toString());
				// The label joins identifier and title, e.g. identifier 42 and title "Login" give
				// "42: Login".
				o.put("label", resource.getIdentifier() + ": " + resource.getTitle());
				resourcesArray.add(o);					
			}
				
			return Response.ok(response.write()).build();
        } catch (WebApplicationException e) {
        	// Delegates to the base-class handler with the search-failed message.
        	String message = Messages.getString("Common.SearchFailed");
            return handleWebApplicationException(message, e);
        } catch (UnauthorizedException e) {
            throw e;
        } catch (Exception e) {
        	String message = Messages.getString("Common.SearchFailed");
        	LOGGER.error(message, e);
            // Answers 500 with the exception's own message as the body, and logs the full error.
            return Response.status(500).entity(e.getMessage()).build();
        }
	}
}
