/*
 * Publishes one message through a broker client chosen at run time. The destination name and
 * broker class name come from the "EventPublishConfig" properties page of the global user. The
 * named class is loaded reflectively; when no class name is configured, ActiveMQImpl is used
 * instead. The client then creates a producer, sends the message with the caller's headers, and
 * closes the producer in a finally block. Failures are printed rather than thrown.
 */
package com.lanvebex.eventpublishing.messaging.common;

import com.lanvebex.evp.messaging.utils.MessagePublishUtil;
import com.lanvebex.evp.messaging.utils.UIUtil;

import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagePublisher {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(MessagePublisher.class);

	// Headers
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json";

	/**
	 * Returns false when the client cannot be built or sending throws. Every exception is caught
	 * and printed, never rethrown.
	 */
	public boolean sendMessage(String messageToPublish,
			HashMap<String, String> headers) {
		MessagePublishUtil util = new MessagePublishUtil();
		System.out
				.println("...........INSIDE sendMessage......messageToPublish....."
						+ messageToPublish);
		// These empty defaults survive if the config page cannot be read, so an unreadable config
		// falls through to ActiveMQImpl with an empty destination.
		String dest = "";
		String className = "";
		EventsProducerClient producerClient = null;
		boolean status=false;
		try {
			Properties props = util.loadPropertiesFromPage(
					util.getGlobalUser(), "EventPublishConfig");
			dest = props
					.getProperty(EventConstants.DESTINATION_NAME);
			className = props.getProperty(EventConstants.BROKER_CLASS);

		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println(".....destinationName......" + dest
				+ "....className......" + className);
		Object producer = null;
		// The configured class must implement EventsProducerClient and have a public no-arg
		// constructor. Otherwise the caught exception leaves producerClient null and nothing is
		// sent.
		if (UIUtil.isNotNullAndNotEmpty(className)) {
			System.out.println("Broker selected : " + className);
			try {
				producerClient = (EventsProducerClient) Class.forName(className)
						.newInstance();

			} catch (Exception e) {
				System.out.println("Exception while getting class.");
				e.printStackTrace();
			}
		} else {
			System.out.println("OOTB>>>>>>>>>>>>>");
			producerClient = new ActiveMQImpl();
		}
		if (producerClient != null) {
			try {
				producer = producerClient.createProducer();
				System.out.println("Destination........"+dest);
				status=producerClient.sendMessage(producer, messageToPublish, dest,
						headers);
			} catch (Exception e) {
				LOGGER.error("Message could not be sent to : " + dest
						+ ". Error --->" + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					// This runs even when createProducer threw, so producer may still be null
					// here.
					producerClient.closeProducer(producer);
					System.out.println("Messaging producer client shut down.");
				} catch (Exception e) {
					System.out
							.println("Exception in closing client connections. Message :"
									+ e.getMessage());
					e.printStackTrace();
				}
			}
		} else {
			System.out.println("Client could not be initialized.");
		}
		return status;
	}

}
