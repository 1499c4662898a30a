/*
 * Registers the REST application under the /v1 path, with EventsDataResource as its only service
 * class.
 */
package com.lanvebex.eventpublishing.messaging.modeler;

import com.lanvebex.evp.messaging.rest.service.EventsDataResource;
import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

@ApplicationPath("/v1")
public class EventModeler extends ModelerBase {

	@Override
	public Class<?>[] getServices() {

        return new Class<?>[] {EventsDataResource.class};
    
	}

}
