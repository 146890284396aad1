/*
 * Describes one offline file kept on the server for its receiver: its original name, size and
 * digest, where it is stored, who sent it to whom, how many days it stays valid, and a remark.
 */
package com.jalrelia.gaiaxmpp.entities;

import com.jalrelia.gaia.biz.entities.GAIAEntity;

/** 离线文件: a file stored on the server for its receiver. */
public class XmppFileTransferEntity extends GAIAEntity {
	private static final long serialVersionUID = 1L;
	private int id;
	private String fileName;
	private long fileSize;
	/**
	 * Lowercase hex MD5 of the uploaded content, as the upload test checks.
	 */
	private String fileHash;
	/**
	 * Name of the stored file inside the receiver's folder; serverPath ends with this name.
	 */
	private String storeName;
	private String serverPath;
	private String sender;
	/**
	 * Receiver's JID, filled from the toUser request parameter; sender comes from fromUser.
	 */
	private String receive;
	/**
	 * Number of days the file stays valid, taken from the validDays request parameter.
	 */
	private int validDays;
	private String remark;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}

	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceive() {
		return receive;
	}

	public void setReceive(String receive) {
		this.receive = receive;
	}

	public int getValidDays() {
		return validDays;
	}

	public void setValidDays(int validDays) {
		this.validDays = validDays;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
