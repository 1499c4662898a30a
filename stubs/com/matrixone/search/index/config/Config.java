/*
 * Stand-in for the 3DSpace search index configuration: its connections come from the system property
 * search.index.connections, comma-separated host:port (https:// before one for HTTPS), default localhost:19000.
 */
package com.matrixone.search.index.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import matrix.db.Context;

public class Config {

	public static Config getInstance(Context context) {
		return new Config();
	}

	public Collection<Connection> getConnections() {
		List<Connection> connections = new ArrayList<>();
		for (String connection : System.getProperty("search.index.connections", "localhost:19000").split(",")) {
			connections.add(new Connection(connection.trim()));
		}
		return connections;
	}
}
