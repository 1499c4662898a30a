/*
 * Stand-in for a connection of the 3DSpace search index configuration (see Config).
 */
package com.matrixone.search.index.config;

public class Connection {

	private final String connection;

	Connection(String connection) {
		this.connection = connection;
	}

	public boolean isHttps() {
		return connection.startsWith("https://");
	}

	public String getBaseUrl() {
		return connection.replaceFirst("^https?://", "");
	}
}
