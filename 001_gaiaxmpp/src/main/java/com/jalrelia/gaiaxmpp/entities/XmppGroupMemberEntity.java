/*
 * Ties one member JID to a group. groupId holds the id of the owning XmppChatGroupsEntity, and
 * ServicesTest checks that on every member row it reads back.
 */
package com.jalrelia.gaiaxmpp.entities;

import com.jalrelia.gaia.biz.entities.GAIAEntity;

/** 群组成员: one member JID of a group. */
public class XmppGroupMemberEntity extends GAIAEntity {
	private static final long serialVersionUID = 1L;
	private int id;
	private int groupId;
	private String groupMember;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getGroupMember() {
		return groupMember;
	}

	public void setGroupMember(String groupMember) {
		this.groupMember = groupMember;
	}
}
