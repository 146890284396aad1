/*
 * Names the session provider that the XMPP services look up.
 */
package com.jalrelia.gaiaxmpp.constants;

public class GAIAXMPPBizConstants {
	public static final String PROVIDER_GAIAXMPP_BIZ = "GAIAXMPP.biz";
}
