/*
 * Lazily created singleton bound to XmppGroupMemberBroker. It adds nothing to the inherited update
 * path.
 */
package com.jalrelia.gaiaxmpp.services;

public class XmppGroupMemberService extends GAIAXMPPBizCommonService {
	private static class SingletonHolder {
		private static final XmppGroupMemberService INSTANCE = new XmppGroupMemberService();
	}

	private XmppGroupMemberService() {
		super("XmppGroupMemberBroker");
	}

	public static XmppGroupMemberService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	
	
}
