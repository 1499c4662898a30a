/*
 * Covers the indexer-report path: staged rows of a source are published in event time order once a
 * report brings an indexing date past them, and PublishEventStatus asks search servers for that
 * date. Two local HTTP indexers, started once for the class, answer every search with fixed
 * mxindexingdate hits, 400 from one and 500 and 200 from the other.
 */
package com.lanvebex.eventpublishing.messaging.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.exalead.cloudview.IndexerServer;
import com.lanvebex.eventpublishing.messaging.KernelAndBrokerTest;
import com.lanvebex.eventpublishing.messaging.common.EVPMessageResource;
import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collections;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IndexerEventsTest extends KernelAndBrokerTest {

	// search ports are the base ports 29000 and 29100 plus 10; the second indexer holds two records, one earlier
	private static HttpServer laterIndexer;
	private static HttpServer earlierIndexer;

	@BeforeClass
	public static void startIndexers() throws Exception {
		// The lowest date across both, 200, is what the main test expects recorded.
		laterIndexer = IndexerServer.start(29010, "400");
		earlierIndexer = IndexerServer.start(29110, "500", "200");
	}

	@AfterClass
	public static void stopIndexers() {
		laterIndexer.stop(0);
		earlierIndexer.stop(0);
	}

	private void stageAt(String... eventTimes) {
		for (String eventTime : eventTimes) {
			EVPMessageResource.sendAppEvents(appPayload("EV6MTNDB", "modified", eventTime));
		}
	}

	@Test
	public void indexerReportPublishesTheSourcesEarlierRowsInEventTimeOrder() throws Exception {
		stageAt("300", "100");
		// the raw cut of a staged payload whose event type closes its object
		EVPMessageResource.sendAppEvents(appPayload("EV6MTNDB", "modified", "150").replace(",\"eventType\":\"modified\",\"eventTime\":150}", ",\"eventTime\":150,\"eventType\":\"modified\"}"));
		EVPMessageResource.sendIndexerEvents(indexerPayload("200", "EV6MTNDB"));
		// Staged as 300, 100, 150; the report at 200 publishes 100 then 150 in ascending order and
		// keeps 300.
		assertEquals(Arrays.asList("100", "150"), eventTimes(received()));
		assertEquals(Arrays.asList("EventTime=300\tIndexSource=EV6MTNDB"), staged());
	}

	@Test
	public void aFutureIndexingDateOrAQuotedSourcePublishesNothing() throws Exception {
		stageAt("100");
		EVPMessageResource.sendAppEvents(appPayload("EV6'MTNDB", "modified", "100"));
		// A date ten minutes ahead, and then a source containing a quote whose indexing date never
		// gets queried or recorded.
		EVPMessageResource.sendIndexerEvents(indexerPayload(String.valueOf(System.currentTimeMillis() / 1000 + 600), "EV6MTNDB"));
		EVPMessageResource.sendIndexerEvents(indexerPayload("200", "EV6'MTNDB"));
		assertEquals(Collections.emptyList(), received());
		assertEquals(Arrays.asList("EventTime=100\tIndexSource=EV6MTNDB", "EventTime=100\tIndexSource=EV6'MTNDB"), staged());
		// Neither report wrote a row, so both staged rows wait.
		assertEquals(Collections.emptyList(), table("IndexInfoTable"));
	}

	@Test
	public void mainReportsTheLowestIndexingDateOfAllIndexers() throws Throwable {
		stageAt("100", "300");
		// Given the two base URLs, main records 200 with tenant OnPremise, publishes 100 and keeps
		// 300; split drops the row id cell.
		PublishEventStatus.main(new String[] { "http://localhost:29000", "http://localhost:29100" });
		assertEquals(Arrays.asList("100"), eventTimes(received()));
		assertEquals(Arrays.asList("EventTime=300\tIndexSource=EV6MTNDB"), staged());
		assertEquals("IndexSource=EV6MTNDB\tIndexingDate=200\tTenant=OnPremise", table("IndexInfoTable").get(0).split("\t", 2)[1]);

		// With no server URLs no date can be read, and main throws.
		MatrixException noIndexer = assertThrows(MatrixException.class, () -> PublishEventStatus.main(new String[0]));
		assertEquals("Failed to get indexing timestamp", noIndexer.getMessage());
	}

	@Test
	public void mxMainAsksTheConfiguredConnections() throws Throwable {
		stageAt("100", "300");
		// Config builds its connections from this property; it is cleared in finally so other
		// tests keep the default.
		System.setProperty("search.index.connections", "localhost:29000,localhost:29100");
		try {
			PublishEventStatus.mxMain(new Context(), new String[0]);
		} finally {
			System.clearProperty("search.index.connections");
		}
		assertEquals(Arrays.asList("100"), eventTimes(received()));
		assertEquals(Arrays.asList("EventTime=300\tIndexSource=EV6MTNDB"), staged());
	}
}
