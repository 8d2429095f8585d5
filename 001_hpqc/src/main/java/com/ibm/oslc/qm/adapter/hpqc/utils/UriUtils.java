package com.ibm.oslc.qm.adapter.hpqc.utils;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * Builds the adapter's own URIs from its configured public URI (base URIs for the web resources,
 * rest URIs for the REST services) and the HP ALM URIs from the configured HP ALM server URL.
 */
public class UriUtils {

	/**
	 * @return a builder on the adapter's public URI
	 */
	public static UriBuilder baseBuilder() {
		// The configuration is read on every call, so a changed base URI applies to every URI
		// built afterwards.
		return UriBuilder.fromUri(HPConfiguration.getInstance().getBaseURI());
	}

	public static URI baseURI(String... segments) {
		// segment() encodes each string as one path segment, so a '/' inside a value becomes %2F
		// rather than a new level.
		return baseBuilder().segment(segments).build();
	}

	/**
	 * @return a builder on the adapter's REST services URI (public URI + "rest") and the segments
	 */
	public static UriBuilder restBuilder(String... segments) {
		return baseBuilder().path("rest").segment(segments); //$NON-NLS-1$
	}

	/**
	 * @return a builder on the REST URI of the HP ALM project in the adapter and the segments
	 */
	public static UriBuilder restBuilder(ProjectContext context, String... segments) {
		// For example, domain DEFAULT, project demo and segments "testCases", "3" give {public
		// URI}/rest/domains/DEFAULT/projects/demo/testCases/3.
		return restBuilder("domains", context.getDomain(), "projects", context.getProject()).segment(segments); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static URI restURI(String... segments) {
		return restBuilder(segments).build();
	}

	public static URI restURI(ProjectContext context, String... segments) {
		return restBuilder(context, segments).build();
	}

	public static URI buildURI(ProjectContext context, String... segments) {
		return restURI(context, segments);
	}

	public static UriBuilder buildPath(String uri) {
		return UriBuilder.fromUri(uri);
	}

	public static UriBuilder buildPath(URI uri) {
		return UriBuilder.fromUri(uri);
	}

	/**
	 * @return a builder on the REST URI of the project in HP ALM and the segments
	 */
	public static UriBuilder hpBuilder(ProjectContext context, String... segments) {
		return UriBuilder.fromUri(HPConfiguration.getInstance().getHPServerURL()).path("rest") //$NON-NLS-1$
				.segment("domains", context.getDomain(), "projects", context.getProject()).segment(segments); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static URI hpURI(ProjectContext context, String... segments) {
		return hpBuilder(context, segments).build();
	}

	/**
	 * Maps the adapter URI of an HP ALM entity (…/rest/domains/{d}/projects/{p}/{context}/{id}…) to its
	 * URI in HP ALM (…/rest/domains/{d}/projects/{p}/{HP ALM type}/{id}…).
	 */
	public static URI fromAdapterToHP(URI adapterURI) {
		String path = adapterURI.getRawPath();
		// The path from "domains" onwards is split on '/'. For domains/D/projects/P/testCases/3,
		// indexes 0 to 3 are domains, D, projects and P, and index 4 is the OSLC context. A
		// context missing from OSLC_CONTEXT_TO_TYPE throws NullPointerException.
		String[] segments = path.substring(path.indexOf("/domains/") + 1).split("/"); //$NON-NLS-1$ //$NON-NLS-2$
		segments[4] = HPQCOSLCManager.OSLC_CONTEXT_TO_TYPE.get(segments[4]).types;
		// The raw path keeps percent-encoded characters encoded. The query and fragment of the
		// adapter URI are dropped.
		return URI.create(HPConfiguration.getInstance().getHPServerURL() + "/rest/" + String.join("/", segments)); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
