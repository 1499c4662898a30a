/*
 * Stand-in for the CloudView search API client (com.exalead.searchapi): only what PublishEventStatus
 * calls. SearchClient sends the query parameters over HTTP GET and reads a reply of one hit a line,
 * the hit's metas as name=value cells separated by tabs (the format of com.exalead.cloudview.IndexerServer).
 */
package com.exalead.searchapi.xmlv10.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class SearchClient {

	private final ServerInfos[] servers;

	SearchClient(ServerInfos[] servers) {
		this.servers = servers;
	}

	/** Asks each server in turn until one answers. */
	public SearchAnswer getResults(SearchQuery query) throws SearchClientException {
		StringJoiner parameters = new StringJoiner("&", "?", "");
		for (Map.Entry<String, String> parameter : query.parameters.entrySet()) {
			parameters.add(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8) + "="
					+ URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		SearchClientException failure = new SearchClientException("No search server given", null);
		for (ServerInfos server : servers) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(server.url + parameters.toString()).openConnection();
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				List<Hit> hits = new ArrayList<>();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						hits.add(new Hit(line));
					}
				}
				return new SearchAnswer(hits);
			} catch (IOException | RuntimeException e) {
				failure = new SearchClientException("Search failed on " + server.url + " : " + e.getMessage(), e);
			}
		}
		throw failure;
	}
}
