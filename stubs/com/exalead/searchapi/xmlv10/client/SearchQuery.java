/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.xmlv10.client;

import java.util.LinkedHashMap;
import java.util.Map;

public class SearchQuery {

	final Map<String, String> parameters = new LinkedHashMap<>();

	public void setQuery(String query) {
		setParameter("q", query);
	}

	public String getQuery() {
		return parameters.get("q");
	}

	public void setLanguage(String language) {
		setParameter("lang", language);
	}

	public void setResultsSetStart(int start) {
		setParameter("start", String.valueOf(start));
	}

	public void setResultsSetLength(int length) {
		setParameter("length", String.valueOf(length));
	}

	public void setSearchLogic(String searchLogic) {
		setParameter("logic", searchLogic);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
}
