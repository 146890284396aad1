package com.jalrelia.gaia.web.util;

import javax.servlet.http.HttpServletRequest;

/** Stand-in for the maker's sign-in helper, written from its callers in gaiaxmpp: the signed-in
 * account is the user the container's login gives.
 */
public final class SessionHelper {
	private SessionHelper() {
	}

	public static String getCurrentAccount(HttpServletRequest request) {
		return request.getRemoteUser();
	}
}
