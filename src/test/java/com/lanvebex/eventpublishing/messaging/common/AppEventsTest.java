/*
 * Drives app events end to end, either over HTTP through the EventModeler JAX-RS application or
 * directly through EVPMessageResource.sendAppEvents. Each test then checks what reached its queue
 * and what is left staged in PublishInfoTable. Together the tests pin down staging against the
 * last indexing date, rejection of invalid payloads, publishing of staged rows on a later indexer
 * report, and the choice of producer from the page settings.
 */
package com.lanvebex.eventpublishing.messaging.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvebex.eventpublishing.messaging.KernelAndBrokerTest;
import com.lanvebex.eventpublishing.messaging.modeler.EventModeler;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.jms.TextMessage;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class AppEventsTest extends KernelAndBrokerTest {

	@Test
	public void postedAppEventIsPublishedWithItsClassAndType() throws Exception {
		// Port 0 again; the real port is read from the connector at 342, after start.
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet("org.glassfish.jersey.servlet.ServletContainer", "/v1/*")
				.setInitParameter("javax.ws.rs.Application", EventModeler.class.getName());
		server.setHandler(context);
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpResponse<String> response = HttpClient.newHttpClient().send(
					HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/v1/events/app"))
							.header("Content-Type", "application/json")
							.POST(HttpRequest.BodyPublishers.ofString(appPayload(null, "created", "100"))).build(),
					HttpResponse.BodyHandlers.ofString());
			// 204 is a success with an empty body; messages are drained only after the server
			// stops, since received talks to the broker alone.
			assertEquals(204, response.statusCode());
		} finally {
			server.stop();
		}
		List<TextMessage> messages = received();
		assertEquals(1, messages.size());
		assertEquals(appPayload(null, "created", "100"), messages.get(0).getText());
		assertEquals("Part", messages.get(0).getStringProperty("eventClass"));
		assertEquals("created", messages.get(0).getStringProperty("eventType"));
	}

	@Test
	public void eventsAfterTheLastIndexingDateAreStagedAndEarlierOnesPublished() throws Exception {
		// No indexing date is recorded for EV6MTNDB yet, so the event counts as later and is
		// staged, not published.
		EVPMessageResource.sendAppEvents(appPayload("EV6MTNDB", "modified", "300"));
		assertEquals(Arrays.asList("EventTime=300\tIndexSource=EV6MTNDB"), staged());

		// Once the report records 200, the event at 250 is later and staged, and the one at 100 is
		// not and goes out; the staged 300 stays because it is past 200.
		EVPMessageResource.sendIndexerEvents(indexerPayload("200", "EV6MTNDB"));
		EVPMessageResource.sendAppEvents(appPayload("EV6MTNDB", "modified", "250"));
		EVPMessageResource.sendAppEvents(appPayload("EV6MTNDB", "modified", "100"));

		assertEquals(Arrays.asList("EventTime=300\tIndexSource=EV6MTNDB", "EventTime=250\tIndexSource=EV6MTNDB"), staged());
		List<TextMessage> messages = received();
		assertEquals(1, messages.size());
		// The published text equals a payload built without indexSource, so the key is removed
		// before sending.
		assertEquals(appPayload(null, "modified", "100"), messages.get(0).getText());
	}

	@Test
	public void invalidPayloadsAreNeitherPublishedNorStaged() throws Exception {
		// Current time in seconds plus 600, ten minutes ahead.
		String future = String.valueOf(System.currentTimeMillis() / 1000 + 600);
		// In order: event type renamed, a string event time, a future event time, no serviceId, no
		// geoId; none may reach the queue or PublishInfoTable.
		for (String payload : new String[] { appPayload("EV6MTNDB", "renamed", "100"), appPayload(null, "created", "\"soon\""),
				appPayload("EV6MTNDB", "created", future),
				appPayload(null, "created", "100").replace("\"serviceId\":\"3dspace\",", ""),
				appPayload(null, "created", "100").replace(",\"geoId\":\"eu1\"", "") }) {
			EVPMessageResource.sendAppEvents(payload);
		}
		assertEquals(Collections.emptyList(), received());
		assertEquals(Collections.emptyList(), staged());
	}

	@Test
	public void eventsStagedWhileTheBrokerIsDownArePublishedByTheNextIndexerReport() throws Exception {
		// Nothing listens on port 1, so the send fails and the event is staged with an empty index
		// source.
		setting("brokerURL", "tcp://localhost:1");
		EVPMessageResource.sendAppEvents(appPayload(null, "created", "100"));
		assertEquals(Arrays.asList("EventTime=100\tIndexSource="), staged());

		EVPMessageResource.sendIndexerEvents(indexerPayload("200", "EV6MTNDB"));
		// With the broker still unreachable the report leaves the row in place.
		assertEquals(Arrays.asList("EventTime=100\tIndexSource="), staged());

		setting("brokerURL", brokerUrl);
		// The same report, now with a reachable broker, publishes the row and deletes it from the
		// table.
		EVPMessageResource.sendIndexerEvents(indexerPayload("200", "EV6MTNDB"));
		assertEquals(Collections.emptyList(), staged());
		assertEquals(Arrays.asList("100"), eventTimes(received()));
	}

	@Test
	public void aCustomBrokerClassNamedInTheSettingsIsUsed() throws Exception {
		// The exact list assert at 406 holds because this is the only test adding to the static
		// sent list; nothing reaches the embedded broker.
		setting("customBroker.ImplClass", RecordingProducerClient.class.getName());
		EVPMessageResource.sendAppEvents(appPayload(null, "created", "100"));
		assertEquals(Arrays.asList(appPayload(null, "created", "100") + " Part created"), RecordingProducerClient.sent);
		assertEquals(Collections.emptyList(), received());
	}

	@Test
	public void aConnectionFactoryIsLookedUpInJndiAndTheBrokerUrlUsedWhenTheLookupFails() throws Exception {
		// The JNDI lookup goes to the live broker while brokerURL points at a dead port, so the
		// event at 100 can only arrive through the looked-up factory.
		setting("connectionFactoryBeanPath", "ConnectionFactory");
		setting("brokerURL", "tcp://localhost:1");
		System.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
		System.setProperty("java.naming.provider.url", brokerUrl);
		try {
			EVPMessageResource.sendAppEvents(appPayload(null, "created", "100"));
		} finally {
			// Cleared in finally so no later send or test finds a JNDI provider.
			System.clearProperty("java.naming.factory.initial");
			System.clearProperty("java.naming.provider.url");
		}
		// Without the naming properties the lookup fails, and the event at 200 arrives through the
		// restored broker URL.
		setting("brokerURL", brokerUrl);
		EVPMessageResource.sendAppEvents(appPayload(null, "created", "200"));
		assertEquals(Arrays.asList("100", "200"), eventTimes(received()));
		assertTrue(staged().isEmpty());
	}

	/**
	 * Its producer is the client itself; sendMessage records payload, eventClass and eventType as
	 * one string and returns List.add's true.
	 */
	public static class RecordingProducerClient implements EventsProducerClient {
		static final List<String> sent = new ArrayList<>();

		@Override
		public Object createProducer() {
			return this;
		}

		@Override
		public boolean sendMessage(Object producer, String messagePayload, String objectIdentifier,
				HashMap<String, String> jmsProperty) {
			return sent.add(messagePayload + " " + jmsProperty.get("eventClass") + " " + jmsProperty.get("eventType"));
		}

		@Override
		public boolean closeProducer(Object producer) {
			return true;
		}
	}
}
