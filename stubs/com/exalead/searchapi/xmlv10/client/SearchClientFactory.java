/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.xmlv10.client;

import java.util.Properties;

public class SearchClientFactory {

	/** Always talks plain java.net HTTP, whatever the properties say. */
	public static SearchClient createSearchClient(ServerInfos[] servers, SearchAPIVersion version, Properties properties) {
		return new SearchClient(servers);
	}
}
