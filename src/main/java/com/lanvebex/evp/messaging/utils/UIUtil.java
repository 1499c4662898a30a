package com.lanvebex.evp.messaging.utils;

/**
 * String checks used across event publishing.
 */
public class UIUtil {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotNullAndNotEmpty(String value) {
		return !isNullOrEmpty(value);
	}
}
