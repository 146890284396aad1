/*
 * REST endpoint that lets the signed-in user search their own chat history by keyword. A list
 * request with target searchChatHistory is answered here, and any other target falls through to
 * RESTServlet's default list handling.
 */
package com.jalrelia.gaiaxmpp.web.servlet;

import com.jalrelia.gaia.web.servlet.RESTServlet;
import com.jalrelia.gaia.web.servlet.Result;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaiaxmpp.services.XmppChatHistoryService;
import com.jalrelia.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** 聊天历史REST服务.
 */
public class XMPPChatHistoryServlet extends RESTServlet {

	@Override
	protected Result doRESTList(HttpServletRequest request,HttpServletResponse response) {
		if( "searchChatHistory".equalsIgnoreCase(request.getParameter("target")) ) {
			return searchChatHistory(request);
		}
		return super.doRESTList(request,response);
	}

	/** 查询聊天记录.
	 */
	private Result searchChatHistory(HttpServletRequest request) {
		Result result = new Result();
		// Both parameter checks throw, and the catch turns the exception message into an
		// unsuccessful Result.
		try {
			//get query parameters
			String fromJID = request.getParameter("fromJID");
			String keywords = request.getParameter("keywords");
			//check parameters
			if( StringUtil.isNullOrEmpty(fromJID) || StringUtil.isNullOrEmpty(keywords) ) {
				throw new Exception("查询参数不足");
			}
			//only the signed-in user's own history
			if( !fromJID.equals(String.format("%s@%s",SessionHelper.getCurrentAccount(request),getSetting().getXmppDomain())) ) {
				// fromJID must equal the current account joined to the XMPP domain exactly; for
				// example, account u1 on domain d allows only "u1@d", and any other JID is
				// refused.
				throw new Exception("只能查询自己的聊天记录");
			}
			result.addParams("list",toJSON(XmppChatHistoryService.getInstance()
						.searchChatHistory(fromJID,keywords)))
				  .setSuccess(true);
		}
		catch( Exception ex ) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		return result;
	}

}
