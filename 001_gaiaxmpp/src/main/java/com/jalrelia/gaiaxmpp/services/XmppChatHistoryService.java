/*
 * Singleton service that reads chat history through named queries. It offers a paged listing
 * between two JIDs and a keyword search for one sender.
 */
package com.jalrelia.gaiaxmpp.services;

import com.jalrelia.gaiaxmpp.entities.XmppChatHistory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class XmppChatHistoryService extends GAIAXMPPBizCommonService {
	private static final Logger logger = Logger.getLogger(XmppChatHistoryService.class);
	private static class SingletonHolder {
		private static final XmppChatHistoryService INSTANCE = new XmppChatHistoryService();
	}

	private XmppChatHistoryService() {
		// The service is built on AnonymousBroker, and the methods here query the session directly
		// instead.
		super("AnonymousBroker");
	}

	public static XmppChatHistoryService getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * get chat history
	 *
	 * @param fromJID
	 * @param toJID
	 * @param rowBounds
	 * @return
	 * @throws Exception
	 */
	public List<XmppChatHistory> listUserChatHistory(String fromJID, String toJID, RowBounds rowBounds) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String,String> queryArgs = new HashMap<String,String>();
			queryArgs.put("fromJID", fromJID);
			queryArgs.put("toJID", toJID);
			// Without paging, RowBounds(0, 50) skips no rows and returns at most the first 50.
			if(rowBounds==null) {
				rowBounds = new RowBounds(0, 50);
			}
			return session.selectList("ListChatHistory", queryArgs,rowBounds);
		} catch (Exception ex) {
			// The error is logged here and then rethrown, so the caller still receives it.
			logger.error(ex);
			throw ex;
		}finally{
			this.getSessionProvider().closeSqlSession();
		}
	}

	/**
	 * get chat history
	 * by keywords
	 *
	 * @param fromJID
	 * @param keywords
	 * @return
	 * @throws Exception
	 */
	public List<XmppChatHistory> searchChatHistory(String fromJID, String keywords) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String,String> queryArgs = new HashMap<String,String>();
			queryArgs.put("fromJID", fromJID);
			// The keywords are wrapped in percent signs, so "hi" becomes "%hi%". A null keyword
			// becomes "%null%" through String.format. This query takes no row bounds.
			queryArgs.put("keywords", String.format("%%%s%%", keywords));
			return session.selectList("SearchChatHistory", queryArgs);
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}finally{
			this.getSessionProvider().closeSqlSession();
		}
	}
}
