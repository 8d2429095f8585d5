/*
 * Runs on its own thread to bring up TRS collection. It builds an HPQCOSLCManager from the given
 * credentials and registers it with the TRSManager singleton. It then fills a map with one
 * TRSProject for each project of each domain that the manager reports, and starts a base-resource
 * collector thread over those projects. initProjects must come before initCollectors, because the
 * collector gets its projects from that map. Any exception in this sequence is logged, and the
 * whole sequence is retried after a pause, up to a fixed number of attempts.
 */
package com.ibm.oslc.qm.adapter.hpqc.trs;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;
import com.ibm.oslc.qm.adapter.hpqc.data.Domain;
import com.ibm.oslc.qm.adapter.hpqc.data.Project;
import com.ibm.oslc.qm.adapter.hpqc.manager.ProjectContext;
import com.ibm.oslc.qm.adapter.hpqc.manager.exception.RESTException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TRSInitialization implements Runnable, TRSConsts {

	private final static Logger LOGGER = Logger.getLogger(TRSInitialization.class);	

	/**
	 * With the 60000 ms SLEEP_INTERVAL, 60 attempts mean roughly an hour of waiting before giving
	 * up.
	 */
	private final static int MAX_RETRIES 		= 60;
	
	private final static int SLEEP_INTERVAL 	= 60000; 		// millis
	
	// fields
	private String trsId;
	private String trsPwd;

	/**
	 * Filled by initProjects and read by getProjects; it is not cleared between attempts, so
	 * entries from a failed attempt remain.
	 */
	private Map<ProjectContext, TRSProject> trsProjects;
	
	private HPQCOSLCManager manager;
	
	public TRSInitialization(String trsId, String trsPwd) {
		this.trsId = trsId;
		this.trsPwd = trsPwd;
		this.trsProjects = new HashMap<ProjectContext, TRSProject>();
	}
	
	@Override
	public void run() {
		
		int tries = 0;
		
		// A successful pass leaves through break with tries still below MAX_RETRIES, so the fatal
		// message after the loop is skipped.
		while (tries < MAX_RETRIES)
		{
			try
			{
				LOGGER.debug("Initializing TRS collection services with user credentials " + trsId + "/********");
				manager = new HPQCOSLCManager(trsId, trsPwd);
				// The manager is handed to TRSManager before projects load, so TRSManager keeps
				// the newest manager even if a later step throws.
				TRSManager.getInstance().setManager(manager);
				
				initProjects();
				initCollectors();
				break;
			}
			catch (Exception e)
			{
				LOGGER.error(e);
				LOGGER.error("Encountered error during TRS manager initialization, will retry in " + (SLEEP_INTERVAL / 1000) + " seconds");
				
				try
				{
					Thread.sleep(SLEEP_INTERVAL);
				}
				catch (InterruptedException e1)
				{
					LOGGER.fatal(e);
					LOGGER.fatal("Exiting TRS manager initialization process");
				}
				
				tries++;
			}
		}
		
		if (tries == MAX_RETRIES)
		{
			LOGGER.fatal("Reached TRS manager initialization max retries, exiting process");
		}
	}
	
	/**
	 * Returns a new list of the map's values in HashMap iteration order.
	 */
	private List<TRSProject> getProjects() 
	{
		List<TRSProject> list = new ArrayList<TRSProject>();
		Arrays.sort(list.toArray());
		list.addAll(trsProjects.values());
		return list;
	}

	private void initProjects() throws RESTException
	{
		LOGGER.debug("Initializing TRS projects");
		
		List<Domain> domains = manager.getAllDomains();
		for (Domain domain : domains)
		{
			List<Project> projects = manager.getAllProjects(domain.getIdentifier());
			for (Project project : projects) 
			{	
				ProjectContext context = new ProjectContext(domain.getIdentifier(), project.getIdentifier());
				
				TRSProject trsProject = new TRSProject(manager, context);
				
				LOGGER.debug("Adding TRS project " + trsProject);
				trsProjects.put(context, trsProject);
			}
		}
	}
	
	private void initCollectors() 
	{
		// The collector receives a separate list, so later changes to the map do not reach it.
		TRSBaseResourceCollector baseCollector = new TRSBaseResourceCollector(getProjects());
		Thread baseCollectorThread = new Thread(baseCollector);
		baseCollectorThread.start();
	}
}
