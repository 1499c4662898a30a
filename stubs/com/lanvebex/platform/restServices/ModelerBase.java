/*
 * Stand-in for the 3DEXPERIENCE platform's REST modeler base class: a JAX-RS application whose
 * resource classes are its subclass's services.
 */
package com.lanvebex.platform.restServices;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

public abstract class ModelerBase extends Application {

	public abstract Class<?>[] getServices();

	@Override
	public Set<Class<?>> getClasses() {
		return new HashSet<>(Arrays.asList(getServices()));
	}
}
