/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.xmlv10.client;

import java.util.HashMap;
import java.util.Map;

public class Hit {

	private final Map<String, Meta> metas = new HashMap<>();

	/** A hit from one reply line of name=value cells. */
	Hit(String line) {
		for (String cell : line.split("\t")) {
			int equals = cell.indexOf('=');
			if (equals <= 0) {
				throw new IllegalArgumentException("not a meta : " + cell);
			}
			metas.put(cell.substring(0, equals), new Meta(cell.substring(equals + 1)));
		}
	}

	public Meta getMeta(String name) {
		return metas.get(name);
	}
}
