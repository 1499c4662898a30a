/*
 * Stand-in for a CloudView indexer's search API (not the real server): an HTTP server on this machine
 * that answers every search on /search-api/search with a hit for each mxindexingdate its index holds,
 * in the reply format of the search API client stand-in (com.exalead.searchapi).
 *
 *   java -cp target/classes com.exalead.cloudview.IndexerServer PORT MXINDEXINGDATE...
 */
package com.exalead.cloudview;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class IndexerServer {

	public static HttpServer start(int port, String... indexingDates) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/search-api/search", exchange -> {
			StringBuilder hits = new StringBuilder();
			for (String indexingDate : indexingDates) {
				hits.append("mxindexingdate=").append(indexingDate).append('\n');
			}
			byte[] reply = hits.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(reply);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		String[] indexingDates = java.util.Arrays.copyOfRange(args, 1, args.length);
		start(Integer.parseInt(args[0]), indexingDates);
		System.out.println("Indexer stand-in on port " + args[0] + " holds mxindexingdate " + String.join(", ", indexingDates));
	}
}
