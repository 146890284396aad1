package com.jalrelia.util;

import org.apache.commons.codec.digest.DigestUtils;

/** Stand-in for the maker's utility class, written from its callers in gaiaxmpp. */
public final class EncryptionUtility {
	private EncryptionUtility() {
	}

	/** the MD5 of data as lower-case hex. */
	public static String getMD5Str(byte[] data) {
		return DigestUtils.md5Hex(data);
	}
}
