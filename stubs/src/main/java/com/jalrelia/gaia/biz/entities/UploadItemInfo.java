package com.jalrelia.gaia.biz.entities;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp: an uploaded
 * file, known by the uuid it is stored under in the temp upload folder.
 */
public class UploadItemInfo {
	private String uuid;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
}
