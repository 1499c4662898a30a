package com.lanvebex.evp.messaging.utils;

/**
 * Thrown when an MQL command fails in the kernel.
 */
public class EVPMqlException extends Exception {

	private static final long serialVersionUID = 1L;

	public EVPMqlException(String message, Throwable cause) {
		super(message, cause);
	}
}
