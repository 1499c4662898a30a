package com.lanvebex.eventpublishing.messaging.common;

import java.util.HashMap;

/**
 * ActiveMQImpl expects sendMessage and closeProducer to get the object its createProducer
 * returned, which is null on failure.
 */
public interface EventsProducerClient {
	/**
	 * Create producer for publisher with the configured connectionFactory and destination
	 * 
	 * @return Producer object
	 */
	public Object createProducer();

	/**
	 * Send message to destination
	 * 
	 * @param producer
	 * @param messagePayload
	 * @param objectIdentifier
	 * @param jmsProperty
	 */
	public boolean sendMessage(Object producer, String messagePayload, String objectIdentifier,
			HashMap<String, String> jmsProperty);

	/**
	 * Close the Producer
	 * 
	 * @param producer
	 */
	public boolean closeProducer(Object producer);
}
