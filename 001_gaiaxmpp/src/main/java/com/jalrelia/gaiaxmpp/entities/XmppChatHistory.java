/*
 * Carries one archived chat message: sender and receiver JIDs, the text body and its send time. It
 * does not extend GAIAEntity, so it carries no dirty flag.
 */
package com.jalrelia.gaiaxmpp.entities;

import java.util.Date;

/** 聊天记录: one archived message. */
public class XmppChatHistory {
	private String from;
	private String to;
	private String body;
	private Date time;

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}
}
