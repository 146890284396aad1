package com.jalrelia.util;

/** Stand-in for the maker's utility class, written from its callers in gaiaxmpp. */
public final class StringUtil {
	private StringUtil() {
	}

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
