/*
 * Singleton that serves Tracked Resource Set data built with Eclipse Lyo types. start reads
 * credentials from system properties and launches TRSInitialization in the background, which later
 * stores the HPQC manager here through setManager. getTRSBase and getTRSChangeLog fetch a numbered
 * page of persisted base resources or change events from TRSQuery. They convert that page into a
 * Lyo Page or ChangeLog, linked to the following page number or to rdf:nil. getTRS wraps change
 * log page 1 in a TrackedResourceSet.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;
import com.ibm.oslc.qm.adapter.hpqc.persist.ModelPersistenceException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.core.UriBuilder;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.log4j.Logger;
import org.eclipse.lyo.core.trs.Base;
import org.eclipse.lyo.core.trs.ChangeEvent;
import org.eclipse.lyo.core.trs.ChangeLog;
import org.eclipse.lyo.core.trs.Creation;
import org.eclipse.lyo.core.trs.Deletion;
import org.eclipse.lyo.core.trs.EmptyChangeLog;
import org.eclipse.lyo.core.trs.Modification;
import org.eclipse.lyo.core.trs.Page;
import org.eclipse.lyo.core.trs.TrackedResourceSet;
import org.eclipse.lyo.oslc4j.core.exception.OslcCoreApplicationException;

public class TRSManager implements TRSConsts {

	private final static Logger LOGGER = Logger.getLogger(TRSManager.class);
	
	/**
	 * Created on the first call to getInstance and reused afterwards.
	 */
	private static TRSManager self;
	
	/**
	 * Set only through setManager, so it stays null until TRSInitialization has created a manager.
	 */
	private HPQCOSLCManager manager;

	/**
	 * Returns as soon as the initialization thread is launched; it does not wait for
	 * initialization to finish.
	 */
	public void start()
	{
		String trsId   = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.trs.user_id");
		String trsPwd  = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.trs.user_pwd");
		
		// Both properties must be set; if either is missing, no initialization thread is started.
		if (trsId == null | trsPwd == null) {
			LOGGER.error("No TRS user credentials supplied, TRS collection services will not start");
		}
		else
		{
			TRSInitialization init = new TRSInitialization(trsId, trsPwd);
			Thread initThread = new Thread(init);
			initThread.start();
		}
	}
	
	private TRSManager() {
	}
	
	public static TRSManager getInstance() {
		if (self == null)
			self = new TRSManager();
		return self;
	}

	public HPQCOSLCManager getManager()
	{
		return manager;
	}

	public void setManager(HPQCOSLCManager manager)
	{
		this.manager = manager;
	}

	public TrackedResourceSet getTRS() throws RESTException, URISyntaxException, IOException, ModelPersistenceException, IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException
	{
		return toTRS(getTRSChangeLog(1));
	}
	
	public Page getTRSBase(int page) throws RESTException, URISyntaxException, IOException, IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException, ModelPersistenceException
	{
		// Each base resource in the query result contributes only its about URI to the page's
		// members.
		TRSQueryResult result  = TRSQuery.queryAllBaseResources(page);
		
		List<URI> uris 			= new ArrayList<URI>();
		List<TRSBaseResource> baseResources = (List<TRSBaseResource>) result.getResults();
		
		for (TRSBaseResource baseResource : baseResources) {
			uris.add(baseResource.getAbout());
		}
	
		// The cutoff may be null when the collector has not recorded one yet; toTRSBase handles
		// that case.
		URI cutoffEvent = TRSBaseResourceCollector.getCutoffEvent();
		
		return toTRSBase(uris, cutoffEvent, page, result.hasMoreResults());
	}
	
	public ChangeLog getTRSChangeLog(int page) throws RESTException, URISyntaxException, IOException, ModelPersistenceException, IllegalArgumentException, SecurityException, DatatypeConfigurationException, IllegalAccessException, InstantiationException, InvocationTargetException, OslcCoreApplicationException, NoSuchMethodException
	{
		TRSQueryResult result   	= TRSQuery.queryAllChangeEvents(page);
		List<ChangeEvent> eventResults 	= (List<ChangeEvent>) result.getResults();
		List<ChangeEvent> events 	= new ArrayList<ChangeEvent>();
		
		// Types are checked in the order creation, deletion, modification, so an event carrying
		// several types becomes the first match. Events with none of them are logged and dropped,
		// so a page may list fewer events than the query returned.
		for (ChangeEvent event : eventResults) {
			
			Collection<URI> eventTypes = event.getTypes();
			
			if (eventTypes.contains(TRS_CREATION)) {
				Creation c = new Creation(event.getAbout(), event.getChanged(), event.getOrder());
				events.add(c);
			}
			else if (eventTypes.contains(TRS_DELETION)) {
				Deletion d = new Deletion(event.getAbout(), event.getChanged(), event.getOrder());
				events.add(d);
			}
			else if (eventTypes.contains(TRS_MODIFICATION)) {
				Modification m = new Modification(event.getAbout(), event.getChanged(), event.getOrder());
				events.add(m);
			}
			else {
				LOGGER.error("Cannot add persisted change to change log, unknown change event for " + event.getAbout());
			}
		}
				
		return toTRSChangeLog(events, page, result.hasMoreResults());
	}
	
	private TrackedResourceSet toTRS(ChangeLog changeLog) throws URISyntaxException
	{
		LOGGER.debug("Formatting TRS");
		TrackedResourceSet trs = new TrackedResourceSet();

		// The about and base URIs come from the TRSConsts constants, so each call produces a set
		// pointing at the same fixed locations.
		trs.addType(new URI("http://open-services.net/ns/core/trs#TrackedResourceSet"));
		trs.setAbout(TRS_URI);
		trs.setBase(TRS_BASE_URI);
		
		if (changeLog.getChange().size() > 0)
		{
			trs.setChangeLog(changeLog);
			LOGGER.debug("TRS change log has " + changeLog.getChange().size() + " events");
		}
		else
		{
			LOGGER.debug("TRS change log is empty");
			EmptyChangeLog emptyLog = new EmptyChangeLog();
			trs.setChangeLog(changeLog);
		}

		return trs;
	}

	private Page toTRSBase(List<URI> uris, URI cutoff, int page, boolean hasNextPage) throws URISyntaxException {
		LOGGER.debug("Formatting TRS base with " + uris.size() + " resources");
		
		Base base = new Base();
		
		base.setAbout(TRS_BASE_URI);
		base.setMembers(uris);
		
		// Only page 1 carries a cutoff event; when no cutoff is known, it is set to rdf:nil.
		if (page == 1) {
			if (cutoff == null) {
				// no cutoff event known yet, set to rdf:nil
				base.setCutoffEvent(new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil"));
			} else {
				base.setCutoffEvent(cutoff);
			}
		}
		
		Page thisPage = new Page();
		// The page URI is the base URI plus the page number, for example TRS_BASE_URI/2 for page
		// 2.
		thisPage.setAbout(UriBuilder.fromUri(TRS_BASE_URI).path("" + page).build());
		thisPage.setPageOf(base);
		
		// next page is TRS_BASE/+1 or rdf:nil
		if (hasNextPage) {			
			// The pre-increment makes page 2 with more results link to TRS_BASE_URI/3.
			thisPage.setNextPage(new URI(TRS_BASE_URI.toString() + "/" + ++page));
		}
		else {
			thisPage.setNextPage(new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil"));
		}

		// The base and the page refer to each other: the page names the base it belongs to, and
		// the base's next page is this page.
		base.setNextPage(thisPage);
		
		return thisPage;
	}
	
	private ChangeLog toTRSChangeLog(List<ChangeEvent> events, int page, boolean hasNextPage) throws URISyntaxException {
		LOGGER.debug("Formatting TRS change log with " + events.size() + " events");
		ChangeLog changeLog = new ChangeLog();
		
		// For page 1 the change log is TRS_CHANGELOG_URI/1; when more results exist, its previous
		// link points to TRS_CHANGELOG_URI/2, the next higher page number.
		changeLog.setAbout(new URI(TRS_CHANGELOG_URI.toString() + "/" + page));
		changeLog.setChange(events);
		
		// previous page is TRS_CHANGELOG/+1 or rdf:nil
		if (hasNextPage) {
			changeLog.setPrevious(new URI(TRS_CHANGELOG_URI.toString() + "/" + ++page));
		}
		else {
			changeLog.setPrevious(new URI("http://www.w3.org/1999/02/22-rdf-syntax-ns#nil"));
		}
		
		return changeLog;
	}
}
