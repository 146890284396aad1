package com.jalrelia.gaiaxmpp.web.listener;

import com.jalrelia.gaiaxmpp.entities.XmppChatGroupsEntity;

/** 群组变更通知接口.
 *
 * <p>通知监听线程重新监听群组聊天信息.</p>
 */
public interface IGroupChangeNotification {
	/** 群组发生变更时调用.
	 */
	public void notify(XmppChatGroupsEntity groupEnt);
}
