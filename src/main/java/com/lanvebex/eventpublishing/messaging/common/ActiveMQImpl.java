/*
 * Opens a JMS connection to an ActiveMQ broker and sends text messages through it. createProducer
 * reads the broker URL, destination name and type, and factory path from the EventPublishConfig
 * properties. It then gets a connection factory by JNDI or builds one directly, and opens a
 * started connection, a session and a persistent producer. The connection and session live in
 * instance fields, so sendMessage and closeProducer act on what createProducer last opened. Calls
 * must go createProducer, then sendMessage as often as needed, then closeProducer. Calling
 * sendMessage before createProducer finds no session and returns false.
 */
package com.lanvebex.eventpublishing.messaging.common;

import com.lanvebex.evp.messaging.utils.MessagePublishUtil;

import java.util.HashMap;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveMQImpl implements EventsProducerClient {
	private static final Logger logger = LoggerFactory.getLogger(ActiveMQImpl.class);

	/**
	 * Set by createProducer and overwritten on each call. Every TextMessage in sendMessage is
	 * built from it, and closeProducer closes it.
	 */
	Session session = null;
	Connection momClientConnection = null;

	/**
	 * Create producer for publisher with the configured connectionFactory and destination
	 * 
	 * @return Producer object
	 */
	@Override
	public Object createProducer() {

		MessageProducer producer = null;
		String url = "";
		String destination = "";
		String destinationtype = "";
		String connectionfactorybeanpath = "";
		ConnectionFactory connectionfactory = null;

		MessagePublishUtil publishUtil = new MessagePublishUtil();

		try {

			
			// A failure here is only printed and leaves all four settings as empty strings. A key
			// missing from the loaded properties yields null instead.
			Properties props = publishUtil.loadPropertiesFromPage(publishUtil.getGlobalUser(), "EventPublishConfig");
			
			url = props.getProperty(EventConstants.BROKER_URL);
			destination = props.getProperty(EventConstants.DESTINATION_NAME);
			destinationtype = props.getProperty(EventConstants.DESTINATION_TYPE);
			connectionfactorybeanpath = props.getProperty(EventConstants.CONNECTIONFACTORY_PATH);
			 
			
		} catch (Exception ee) {
			ee.printStackTrace();
		}
		System.out.println("url......." + url + ".....destinationName......" + destination + "....destinationType......"
				+ destinationtype + "....connectionfactorybeanpath......." + connectionfactorybeanpath);
		try {
			try {
				// Prefer a JNDI lookup; fall back to a direct ActiveMQ factory on the broker URL
				if (connectionfactorybeanpath != null && !connectionfactorybeanpath.isEmpty()) {
					try {
						System.out.println("JNDI Lookup for ConnectionFactory");
						InitialContext ctx = new InitialContext();
						connectionfactory = (ConnectionFactory) ctx.lookup(connectionfactorybeanpath);
						ctx.close();
						System.out.println("ConnectionFactory is created");
					} catch (Exception e) {
						// If the JNDI lookup fails, the factory is built from the broker URL
						// instead, so a wrong path still reaches the broker when the URL is set.
						System.out.println("JNDI Lookup couldn't completed");
						connectionfactory = new ActiveMQConnectionFactory(url);
						System.out.println("Successfully created ActiveMQ connectionFactory");
					}
				} else
					connectionfactory = new ActiveMQConnectionFactory(url);
			}

			catch (Exception e) {
				System.out.println("Exception occured in creating connectionfactory " + e);
			}
			System.out.println("The connectionfactory value is intialized as : " + connectionfactory);
			// If no factory could be built, this call throws and the outer catch returns a null
			// producer, so callers must check for null.
			momClientConnection = connectionfactory.createConnection();
			System.out.println("...........Returned from getInstance............");
			momClientConnection.start();
			System.out.println("...........Connection started............");
			session = getSession(momClientConnection);
			System.out.println(".............Session created..........." + session);
			Destination destinationObj = null;
			// Only the value "queue", in any letter case, selects a queue. Any other value,
			// including null when the key is absent, selects a topic.
			if ("queue".equalsIgnoreCase(destinationtype))
				destinationObj = session.createQueue(destination);
			else
				destinationObj = session.createTopic(destination);
			System.out.println("Destination obj ........." + destinationObj);
			producer = session.createProducer(destinationObj);
			System.out.println("Producer...." + producer);
			// Persistent delivery has the broker store each message so that a broker restart
			// before delivery does not lose it.
			producer.setDeliveryMode(DeliveryMode.PERSISTENT);

		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not establish conenction to Message Bus");
			System.out.println("Exception while creating producer....");
		}
		return producer;
	}

	/**
	 * Send message to destination
	 * 
	 * @param producer
	 * @param messagePayload
	 * @param objectIdentifier
	 * @param jmsProperty
	 */
	@Override
	public boolean sendMessage(Object producer, String messagePayload, String objectIdentifier,
			HashMap<String, String> jmsProperty) {
		boolean status = false;
		try {

			// The instance session decides whether a send is attempted, not the producer argument.
			// Without a prior successful createProducer this returns false.
			if (session != null) {
				TextMessage message = session.createTextMessage(messagePayload);
				// Only eventClass and eventType are copied into message properties. A null map
				// throws here and is reported as a false return.
				message.setStringProperty("eventClass", jmsProperty.get("eventClass"));
				message.setStringProperty("eventType", jmsProperty.get("eventType"));

				((MessageProducer) producer).send(message);
				status = true;
				System.out.println("Message Sent Successfully '" + message.getText() + "'");
			} else {
				System.out.println("Session is null...");
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception occured while sending message. Error :" + e.getMessage());
		}
		return status;
	}

	/**
	 * Close the Producer
	 * 
	 * @param producer
	 */
	@Override
	public boolean closeProducer(Object producer) {
		// Closes the session before its connection, and closing the session also closes the
		// producers it created. The producer argument is not used, and with nothing open the
		// method reports success.
		if (null != session || null != momClientConnection) {
			try {
				if (null != session) {
					session.close();
					System.out.println("Session closed");
				}
				if(momClientConnection!=null) {
					momClientConnection.close();
					System.out.println("Connection closed");
				}
			} catch (Exception e) {
				logger.error("Could not close session." + e.getMessage());
				// A failure while closing the session skips closing the connection.
				return false;
			}
		}
		return true;
	}

	private Session getSession(Connection momClientConnection) {
		Session session = null;
		try {
			// The session is non-transacted with auto-acknowledge, so each send takes effect
			// without a commit. On failure null is returned, and the caller's next use of the
			// session throws.
			session = momClientConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		} catch (JMSException e) {
			e.printStackTrace();
		}
		System.out.println(".............Session created...........");
		return session;
	}
}
