/*
 * Shared string constants for describing containers and widget catalog entries in RDF, plus
 * display labels and URL path segments. Each full type or property URI is built by appending its
 * short term to a namespace, so the term and the URI stay in step. Extending the toolkit's JLIP
 * constants lets code reach both sets through this one interface.
 */
package com.ibm.oslc.qm.adapter.hpqc.data.jlip;

import com.ibm.team.integration.sdk.toolkit.core.constants.JLIPConstants;

public interface IJLIPConstants extends JLIPConstants {

	/**
	 * The namespace ends in '#', so appending a term gives a fragment URI, e.g. the namespace plus
	 * "Container" ends in "ldp#Container".
	 */
	public static final String LDP_NAMESPACE = "http://www.w3.org/ns/ldp#";
	public static final String LDP_NAMESPACE_PREFIX = "ldp";
	public static final String LDP_TERM_TYPE_CONTAINER = "Container";
	public static final String LDP_TYPE_CONTAINER = LDP_NAMESPACE + LDP_TERM_TYPE_CONTAINER;

	public static final String WUI_TERM_TYPE_WIDGET_CATALOG_ENTRY = "WidgetCatalogEntry";
	/**
	 * The wui namespace literal is written out in every wui URI below, so changing it means
	 * editing each line together.
	 */
	public static final String WUI_TYPE_WIDGET_CATALOG_ENTRY = "http://jazz.net/ns/wui#" + WUI_TERM_TYPE_WIDGET_CATALOG_ENTRY;
	
	/**
	 * Unlike the TERM_TYPE constants, which name RDF types, this term and the ones after it name
	 * properties.
	 */
	public static final String WUI_TERM_WIDGET_CATALOG_ENTRY = "entries";
	public static final String WUI_WIDGET_CATALOG_ENTRY = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_CATALOG_ENTRY;
	
	public static final String WUI_TERM_TYPE_OPEN_SOCIAL_GADGET = "OpenSocialGadget";
	public static final String WUI_TYPE_OPEN_SOCIAL_GADGET = "http://jazz.net/ns/wui#" + WUI_TERM_TYPE_OPEN_SOCIAL_GADGET;
	
	public static final String WUI_TERM_WIDGET_TYPE = "widgetType";
	public static final String WUI_WIDGET_TYPE = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_TYPE;
	
	public static final String WUI_TERM_WIDGET_DEFINITION = "widgetDefinition";
	public static final String WUI_WIDGET_DEFINITION = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_DEFINITION;
	
	public static final String WUI_TERM_WIDGET_CATEGORY = "category";
	public static final String WUI_WIDGET_CATEGORY = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_CATEGORY;
	
	public static final String WUI_TERM_WIDGET_ICON = "icon";
	public static final String WUI_WIDGET_ICON = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_ICON;
	
	public static final String WUI_TERM_WIDGET_PREVIEW = "preview";
	public static final String WUI_WIDGET_PREVIEW = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_PREVIEW;
	
	public static final String WUI_TERM_WIDGET_THUMBNAIL = "thumbnail";
	public static final String WUI_WIDGET_THUMBNAIL = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_THUMBNAIL;
	
	public static final String WUI_TERM_WIDGET_RECOMMENDED = "recommended";
	public static final String WUI_WIDGET_RECOMMENDED = "http://jazz.net/ns/wui#" + WUI_TERM_WIDGET_RECOMMENDED;
	
	/**
	 * Path segments are bare names with no slashes.
	 */
	public static final String PATH_JLIP = "jlip";

	public static final String PATH_WIDGET_CATALOG = "widget-catalog";
	public static final String WIDGET_CATALOG = "Widget Catalog";
	public static final String WIDGET_CATALOG_MEMBER = "Widget Catalog Member Entry";
	public static final String HP_ALM = "IBM Rational HP ALM Adapter";
	/**
	 * Joins the adapter label and the catalog label with a single space.
	 */
	public static final String HP_ALM_WIDGET_CATALOG = HP_ALM + " " + WIDGET_CATALOG;
	public static final String IBM_RATIONAL = "IBM Rational Software"; 
	
}
