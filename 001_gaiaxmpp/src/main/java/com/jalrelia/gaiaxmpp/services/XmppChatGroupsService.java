/*
 * Singleton service for chat groups. It lists the groups a user can join, and it rewrites a
 * group's member rows in the same transaction as the group update. When a group is removed, it
 * first clears that group's member rows through the member broker.
 */
package com.jalrelia.gaiaxmpp.services;

import com.jalrelia.gaia.dal.brokers.AbstractBroker;
import com.jalrelia.gaia.dal.brokers.BrokerFactory;
import com.jalrelia.gaia.dal.brokers.DefaultBroker;
import com.jalrelia.gaia.dal.entities.BaseEntity;
import com.jalrelia.gaiaxmpp.entities.XmppChatGroupsEntity;
import com.jalrelia.gaiaxmpp.entities.XmppGroupMemberEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;

public class XmppChatGroupsService extends GAIAXMPPBizCommonService {
	private static class SingletonHolder {
		/**
		 * The holder class makes the single instance get built on the first call to getInstance.
		 */
		private static final XmppChatGroupsService INSTANCE = new XmppChatGroupsService();
	}

	private XmppChatGroupsService() {
		super("XmppChatGroupsBroker");
	}

	public static XmppChatGroupsService getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	
	/**
	 * list user account can be join group
	 *
	 * @param userName
	 * @return
	 * @throws Exception
	 */
	public List<XmppChatGroupsEntity> listGroupUserCouldJoin(String userName) throws Exception {
		SqlSession session = null;
		try {
			session = this.getSessionProvider().getSqlSession();
			// The user name is the only query argument, and the session is closed in finally
			// whether or not the query succeeds.
			return session.selectList("SelectXmppChatGroupsUserCouldJoin", userName);
		} catch (Exception ex) {
			throw ex;
		}finally{
			this.getSessionProvider().closeSqlSession();
		}
	}
	
	/**
	 * process groups members
	 * @param session
	 * @param broker
	 * @param ent
	 * @throws Exception 
	 */
	@Override
	protected void afterUpdateEntity(SqlSession session, AbstractBroker broker, BaseEntity ent) throws Exception {
		XmppChatGroupsEntity groupEnt = (XmppChatGroupsEntity)ent;
		// A null member list leaves the stored members untouched. An empty list still runs the
		// bulk delete and then saves nothing.
		if(groupEnt.getMembers()!=null) {
			DefaultBroker memberBroker = (DefaultBroker)BrokerFactory.getInstance().getBroker(session, "XmppGroupMemberBroker");
			Map<String, String> map = new HashMap<String, String>();
			map.put("groupAccount", groupEnt.getGroupAccount());
			// The bulk delete is keyed only by group account and runs before the per-member loop.
			// Members whose dirty flag is neither 0, 2 nor 9 (for example 1) are therefore not
			// written back in this pass.
			memberBroker.removeEntity("DeleteXmppGroupAllMember", map);
			for(XmppGroupMemberEntity member :groupEnt.getMembers()) {
				// dirty flag 2 or 0: save the member, 9: remove it
				if(member.getDirty()== 2 || member.getDirty()==0) {
					// Each saved member takes its group id from the group entity after the group
					// update. For a group with id 7, every kept member is stored with group id 7.
					member.setGroupId(groupEnt.getId());
					memberBroker.updateEntity(member);
				}else if(member.getDirty()==9) {
					memberBroker.removeEntity(member);
				}
			}
		}
		
	}
	
	/**
	 * clean member relationship
	 * @param session
	 * @param broker
	 * @param obj
	 * @throws Exception 
	 */
	protected void beforeRemoveEntity(SqlSession session, AbstractBroker broker, Object obj) throws Exception {
		DefaultBroker memberBroker = (DefaultBroker)BrokerFactory.getInstance().getBroker(session, "XmppGroupMemberBroker");
		// obj must be a Map of String to String, such as the one built in afterUpdateEntity with a
		// groupAccount key. Anything else fails this cast.
		memberBroker.removeEntity("DeleteXmppGroupAllMember", (Map<String, String>)obj);
	}
	
	
}
