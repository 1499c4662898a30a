/*
 * Gives each test its own copy of the kernel page and event configuration table in a temporary
 * folder, plus one non-persistent embedded broker shared by the whole class. Setup points the
 * kernel directory property at that copy and rewrites the page's broker URL and destination, so
 * messages from one test never reach another. Helpers build app and indexer JSON payloads, drain
 * the test's queue, and read staged rows straight from the table files the kernel writes.
 */
package com.lanvebex.eventpublishing.messaging;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test on a temporary copy of the shipped kernel data, its page pointing at an embedded broker.
 */
public abstract class KernelAndBrokerTest {

	protected static BrokerService broker;
	protected static String brokerUrl;
	/**
	 * Static, so one counter serves every subclass; the pre-increment at 245 names the first
	 * test's queue EventPublishQueue1, the next EventPublishQueue2, and so on.
	 */
	private static int destinations;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected Path kernel;
	protected String destination;

	@BeforeClass
	public static void startBroker() throws Exception {
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		// Port 0 lets the system pick a free port, so the real connect string exists only after
		// start and is read back at 230.
		broker.addConnector("tcp://localhost:0");
		broker.start();
		brokerUrl = broker.getTransportConnectors().get(0).getPublishableConnectString();
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		broker.stop();
	}

	@Before
	public void copyKernel() throws IOException {
		kernel = folder.getRoot().toPath();
		for (String file : new String[] { "EventPublishConfig.page", "EventConfigTable.table" }) {
			Files.copy(Paths.get("src/main/kernel", file), kernel.resolve(file));
		}
		// Every kernel read from here on uses the temporary copy rather than src/main/kernel,
		// which stays untouched.
		System.setProperty("matrix.kernel.dir", kernel.toString());
		destination = "EventPublishQueue" + ++destinations;
		setting("brokerURL", brokerUrl);
		setting("destination", destination);
	}

	/** Sets EventPublish.config.KEY in the page EventPublishConfig. */
	protected void setting(String key, String value) throws IOException {
		Path page = kernel.resolve("EventPublishConfig.page");
		// Only a line that already starts with the exact key and '=' is rewritten; a key absent
		// from the page is not added, so setting it has no effect.
		List<String> lines = Files.readAllLines(page).stream()
				.map(line -> line.startsWith("EventPublish.config." + key + "=") ? "EventPublish.config." + key + "=" + value : line)
				.collect(Collectors.toList());
		Files.write(page, lines);
	}

	protected static String appPayload(String indexSource, String eventType, String eventTime) {
		// eventTime is pasted in raw, so "100" gives a JSON number and "\"soon\"" a JSON string,
		// while the identifier strips quotes to prd-soon; a null indexSource leaves the key out.
		return "{\"metadata\":{\"serviceId\":\"3dspace\",\"geoId\":\"eu1\"" + (indexSource == null ? "" : ",\"indexSource\":\"" + indexSource + "\"")
				+ "},\"data\":{\"subject\":{\"identifier\":\"prd-" + eventTime.replace("\"", "") + "\"},\"eventClass\":\"Part\",\"eventType\":\"" + eventType
				+ "\",\"eventTime\":" + eventTime + "}}";
	}

	protected static String indexerPayload(String indexingDate, String indexSource) {
		return "{\"indexCompleted\":[{\"IndexingDate\":\"" + indexingDate + "\",\"IndexSource\":\"" + indexSource + "\"}]}";
	}

	/** The messages waiting on this test's destination, taken off it. */
	protected List<TextMessage> received() throws Exception {
		List<TextMessage> messages = new ArrayList<>();
		Connection connection = new ActiveMQConnectionFactory(brokerUrl).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			MessageConsumer consumer = session.createConsumer(session.createQueue(destination));
			// Waits 500 ms for the first message and 200 ms for each later one, stopping at the
			// first empty wait; an empty queue yields an empty list. Auto-acknowledged messages
			// are gone, so a second call sees only newer ones.
			for (TextMessage message = (TextMessage) consumer.receive(500); message != null; message = (TextMessage) consumer.receive(200)) {
				messages.add(message);
			}
		} finally {
			connection.close();
		}
		return messages;
	}

	protected List<String> eventTimes(List<TextMessage> messages) throws Exception {
		List<String> times = new ArrayList<>();
		for (TextMessage message : messages) {
			// Keeps the word characters after "eventTime":, so ...,"eventTime":100}} yields 100; a
			// text without that key is kept whole.
			times.add(message.getText().replaceAll(".*\"eventTime\":(\\w+).*", "$1"));
		}
		return times;
	}

	/** The staged rows as EventTime=..\tIndexSource=.. */
	protected List<String> staged() throws IOException {
		// Drops the leading row id cell and the EventPayload cell, so
		// "id\tEventTime=300\tEventPayload=X\tIndexSource=EV6MTNDB" becomes
		// "EventTime=300\tIndexSource=EV6MTNDB".
		return table("PublishInfoTable").stream().map(row -> row.replaceAll("^\\S+\\t|EventPayload=\\S+\\t", ""))
				.collect(Collectors.toList());
	}

	protected List<String> table(String name) throws IOException {
		Path table = kernel.resolve(name + ".table");
		// A table the kernel has never written reads as no rows.
		return Files.exists(table) ? Files.readAllLines(table) : Collections.emptyList();
	}
}
