/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.xmlv10.client;

public class Meta {

	private final String value;

	Meta(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}
}
