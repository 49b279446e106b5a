package com.syviren.utils;

import java.util.UUID;

/**
 * Unique codes: message keys, command codes, session ids and register codes.
 */
public class CodeUtil {

	private static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String getMqCode() {
		return uuid();
	}

	/**
	 * 32 characters; any 18 of them at the start are unique in practice.
	 */
	public static String getCmdCode() {
		return uuid();
	}

	public static String getSessionId() {
		return uuid();
	}

	public static String getRegisterCode() {
		return uuid().toUpperCase();
	}
}
