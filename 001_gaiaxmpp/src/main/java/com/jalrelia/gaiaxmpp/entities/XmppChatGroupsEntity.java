/*
 * Holds one chat group: a numeric key, the group's own XMPP account, the creator's JID and its
 * member rows. As a GAIAEntity it also carries the dirty flag, which the group service reads to
 * decide what to write.
 */
package com.jalrelia.gaiaxmpp.entities;

import com.jalrelia.gaia.biz.entities.GAIAEntity;

import java.util.List;

/** 群组: its XMPP account and creator, with its members. */
public class XmppChatGroupsEntity extends GAIAEntity {
	private static final long serialVersionUID = 1L;
	private int id;
	private String groupAccount;
	private String creator;
	/**
	 * On update, a null list leaves the stored members as they are, as ServicesTest checks.
	 */
	private List<XmppGroupMemberEntity> members;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getGroupAccount() {
		return groupAccount;
	}

	public void setGroupAccount(String groupAccount) {
		this.groupAccount = groupAccount;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public List<XmppGroupMemberEntity> getMembers() {
		return members;
	}

	public void setMembers(List<XmppGroupMemberEntity> members) {
		this.members = members;
	}
}
