/*
 * Project-context page model for a search results page, carrying the search terms, an icon file
 * name and the SearchResults object from HPQCOSLCManager, each stored and returned exactly as set.
 */
package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.HPQCOSLCManager;

public class SearchResultsViewModel extends ProjectContextViewModel
{
	private String								searchTerms;
	private String								icon;
	private HPQCOSLCManager.SearchResults		results;

	public SearchResultsViewModel()
	{
	}

	public String getSearchTerms()
	{
		return searchTerms;
	}

	public void setSearchTerms(String searchTerms)
	{
		this.searchTerms = searchTerms;
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String iconFile)
	{
		this.icon = iconFile;
	}

	public HPQCOSLCManager.SearchResults getResults()
	{
		return results;
	}

	public void setResults(HPQCOSLCManager.SearchResults results)
	{
		this.results = results;
	}
}
