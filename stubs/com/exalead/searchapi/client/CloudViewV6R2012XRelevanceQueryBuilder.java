/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.client;

import com.exalead.searchapi.xmlv10.client.SearchQuery;

public class CloudViewV6R2012XRelevanceQueryBuilder {

	private final SearchQuery query;

	public CloudViewV6R2012XRelevanceQueryBuilder(SearchQuery query) {
		this.query = query;
	}

	public void addSortBy(String field, boolean ascending) {
		query.setParameter("sort", field + (ascending ? " asc" : " desc"));
	}
}
