/*
 * Exposes two JSON POST endpoints under /events that hand the raw request body, without parsing,
 * to EVPMessageResource: /app payloads go to sendAppEvents, /indexer payloads to
 * sendIndexerEvents.
 */
package com.lanvebex.evp.messaging.rest.service;

import com.lanvebex.eventpublishing.messaging.common.EVPMessageResource;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;

/**
 * Receives app and indexer event payloads over REST.
 */
@Path("/events")
public class EventsDataResource {

	@POST
	@Path("/app")
	@Consumes(MediaType.APPLICATION_JSON)
	public void receiveAppEvent(String appPayload) {
		// Nothing here checks the payload, and the method returns void, so a successful call
		// answers with no response body.
		EVPMessageResource.sendAppEvents(appPayload);
	}

	@POST
	@Path("/indexer")
	@Consumes(MediaType.APPLICATION_JSON)
	public void receiveIndexerEvent(String indexerPayload) {
		EVPMessageResource.sendIndexerEvents(indexerPayload);
	}
}
