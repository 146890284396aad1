/*
 * REST endpoint for listing, reading, creating, updating and removing chat groups. Each successful
 * create, update or remove queues a GroupChangeNotificationJob with JobsManagement. That job calls
 * the IGroupChangeNotification found under the "group.notification" context attribute, which the
 * group chat listener registers and answers by reloading its group threads. Every handler catches
 * exceptions and reports them through Result's success flag and message.
 */
package com.jalrelia.gaiaxmpp.web.servlet;

import com.jalrelia.gaia.web.servlet.RESTServlet;
import com.jalrelia.gaia.web.servlet.Result;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaiaxmpp.entities.XmppChatGroupsEntity;
import com.jalrelia.gaiaxmpp.services.XmppChatGroupsService;
import com.jalrelia.gaiaxmpp.web.listener.IGroupChangeNotification;
import com.jalrelia.util.jobs.IJob;
import com.jalrelia.util.jobs.JobsManagement;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 群组管理.
 *
 * <p><code>XMPPGroupChatServlet</code>提供群组的查询,创建,更新与删除接口,
 * 群组变更后通知群组聊天监听重新加载群组. </p>
 */
public class XMPPGroupChatServlet extends RESTServlet {

	/** 群组状态变更通知接口.
	 */
	private IGroupChangeNotification groupChangeNotification = null;

	/**
	 * Wraps one notify call as a job for JobsManagement; isDone reports true only after notify has
	 * returned without throwing.
	 */
	class GroupChangeNotificationJob implements IJob {
		private boolean jobDone = false;
		private XmppChatGroupsEntity groupEnt = null;

		public GroupChangeNotificationJob(final XmppChatGroupsEntity groupEnt) {
			this.groupEnt = groupEnt;
		}
		@Override
		public void doJob() throws Exception {
			groupChangeNotification.notify(groupEnt);
			jobDone = true;
		}
		@Override
		public boolean isDone() {
			return jobDone;
		}
	}

	/** 根据servlet属性获取群组通知接口.
	 */
	@Override
	public void init(ServletContext sc) throws Exception {
		super.init(sc);
		// Reads the object the group chat listener stored in contextInitialized, so that listener
		// has to be initialised before this servlet.
		groupChangeNotification = (IGroupChangeNotification)getServletContext().getAttribute("group.notification");
	}

	/** 列出当前用户可以加入的群组.
	 */
	@Override
	protected Result doRESTList(HttpServletRequest request, HttpServletResponse response) {
		if( "listGroupCouldJoin".equalsIgnoreCase(request.getParameter("target")) ) {
			return listGroupCouldJoin(SessionHelper.getCurrentAccount(request));
		}
		return super.doRESTList(request, response);
	}

	@Override
	protected Result doRESTGet(HttpServletRequest request,HttpServletResponse response) {
		// Unlike the other targets, getGroupInfo is matched case-sensitively.
		if( "getGroupInfo".equals(request.getParameter("target")) ) {
			return getGroupInfo(request.getParameter("groupAccount"));
		}
		return super.doRESTGet(request,response);
	}

	/** 根据group account获取group entity.
	 */
	private Result getGroupInfo(final String groupAccount) {
		Result result = new Result();
		try {
			// groupAccount is passed straight to getEntity as the lookup key.
			result.addParams("entity",toJSON(XmppChatGroupsService.getInstance().getEntity(groupAccount)))
				  .setSuccess(true);
		}
		catch(Exception e) {
			logger.error(e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	/** 列出用户可以添加的分组.
	 */
	private Result listGroupCouldJoin(final String userName) {
		Result result = new Result();
		try {
			// The plain session account becomes a full JID before the lookup; for example, u1 on
			// domain d becomes u1@d.
			String fullName = String.format("%s@%s",userName,getSetting().getXmppDomain());
			result.addParams("list",toJSON(XmppChatGroupsService.getInstance().listGroupUserCouldJoin(
				fullName))).setSuccess(true);
		}
		catch(Exception e) {
			logger.error(e);
			result.setSuccess(false);
			result.setMessage(e.getMessage());
		}
		return result;
	}

	@Override
	protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
		if( "createGroup".equalsIgnoreCase(request.getParameter("target")) ) {
			return createGroup(request);
		}
		else if( "updateGroup".equalsIgnoreCase(request.getParameter("target")) ) {
			return updateGroup(request);
		}
		return super.doRESTPut(request, response);
	}

	/** 创建新群组,只有群组账号由系统控制,其它均需要客户端直接提供!
	 */
	private Result createGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			XmppChatGroupsEntity group = (XmppChatGroupsEntity) fromJSON(
					request.getParameter("entity"),XmppChatGroupsEntity.class);
			//generate group account
			group.setGroupAccount(String.format("group-%s",UUID.randomUUID().toString()));
			//update entity
			XmppChatGroupsService.getInstance().updateEntity(group);
			//return updated entity
			result.addParams("entity",toJSON(group))
				  .setSuccess(true);
			//add job to notify group change
			JobsManagement.getInstance().addJob(new GroupChangeNotificationJob(group));
		}
		catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/** 更新群组.
	 */
	private Result updateGroup(HttpServletRequest request) {
		Result result = new Result();
		try {
			XmppChatGroupsEntity group = (XmppChatGroupsEntity) fromJSON(
					request.getParameter("entity"),XmppChatGroupsEntity.class);
			//only the creator updates the group, as with remove
			XmppChatGroupsEntity stored = (XmppChatGroupsEntity) XmppChatGroupsService.getInstance().getEntity(group.getGroupAccount());
			// Refuses the update when no group exists for the account, when the stored id differs
			// from the submitted one, or when the stored creator is not the current user's full
			// JID; otherwise the submitted entity is saved.
			if( stored == null || stored.getId() != group.getId() || !String.format("%s@%s",
					SessionHelper.getCurrentAccount(request),getSetting().getXmppDomain()).equals(stored.getCreator()) ) {
				throw new Exception("只有群组创建者可以更新群组");
			}
			//mark as changed
			group.setDirty(2);
			//update entity
			XmppChatGroupsService.getInstance().updateEntity(group);
			result.setSuccess(true);
			//add notify to xmpp service
			JobsManagement.getInstance().addJob(new GroupChangeNotificationJob(group));
		}
		catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

	/**
	 * The target group comes from the request parameter and the user from the session; removeGroup
	 * turns the user into a full JID.
	 */
	protected Result doRESTRemove(HttpServletRequest request,HttpServletResponse response) {
		return removeGroup(request.getParameter("groupAccount")
				,SessionHelper.getCurrentAccount(request));
	}

	/** 删除群组,创建者必须匹配!
	 */
	private Result removeGroup(final String groupAccount,final String creator) {
		Result result = new Result();
		try {
			//prepare query args
			Map<String,String> queryArgs = new HashMap<String,String>();
			// Both the account and the creator JID are passed to removeEntity as query arguments,
			// so the creator is part of the removal query.
			queryArgs.put("groupAccount" , groupAccount);
			queryArgs.put("creator",String.format("%s@%s",creator,getSetting().getXmppDomain()));
			//remove entity
			XmppChatGroupsService.getInstance().removeEntity(queryArgs);
			// The job carries null because the listener's notify ignores its argument and reloads
			// every group from the database.
			result.setSuccess(true);
			//add notify to xmpp service
			JobsManagement.getInstance().addJob(new GroupChangeNotificationJob(null));
		}
		catch(Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

}
