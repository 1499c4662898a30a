/*
 * Property keys for reading broker URL, destination name and type, and JNDI factory path from the
 * event publishing configuration.
 */
package com.lanvebex.eventpublishing.messaging.common;

/**
 * Configuration keys and values used for event publishing.
 * 
 */
public interface EventConstants {

	public static final String TenantId = "onPremise";

	public static final String BROKER_URL = "EventPublish.config.brokerURL";
	public static final String BROKER_CLASS = "EventPublish.config.customBroker.ImplClass";

	public static final String DESTINATION_NAME = "EventPublish.config.destination";
	public static final String DESTINATION_TYPE = "EventPublish.config.destinationType";
	/**
	 * A non-empty value here makes ActiveMQImpl try a JNDI lookup before building a factory from
	 * BROKER_URL.
	 */
	public static final String CONNECTIONFACTORY_PATH = "EventPublish.config.connectionFactoryBeanPath";
}
