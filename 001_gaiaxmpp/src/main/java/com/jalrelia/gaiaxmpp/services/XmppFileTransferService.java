/*
 * Singleton service that loads one offline file record by its numeric id through a named query.
 */
package com.jalrelia.gaiaxmpp.services;

import com.jalrelia.gaiaxmpp.entities.XmppFileTransferEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.Logger;

public class XmppFileTransferService extends GAIAXMPPBizCommonService {
	private static final Logger logger = Logger.getLogger(XmppFileTransferService.class);
	private static class SingletonHolder {
		private static final XmppFileTransferService INSTANCE = new XmppFileTransferService();
	}
	private XmppFileTransferService() {
		super("XmppFileTransferBroker");
	}
	public static XmppFileTransferService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	public XmppFileTransferEntity getUserOfflineFile(int fileId) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			Map<String,String> queryArgs = new HashMap<String,String>();
			// The int id goes into the String map as its decimal text, so 42 becomes "42".
			queryArgs.put("id", String.valueOf(fileId));
			// selectOne returns null when no row matches and throws when more than one row does.
			return session.selectOne("GetUserOfflineFile", queryArgs);
		} catch (Exception ex) {
			logger.error(ex);
			throw ex;
		}finally{
			this.getSessionProvider().closeSqlSession();
		}
	}
}
