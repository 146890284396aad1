package com.jalrelia.gaia.web.util;

import java.util.Properties;

/** Stand-in for the maker's framework class, written from its callers in gaiaxmpp: the web
 * app's settings, read from a properties file by SettingListener.
 */
public class Setting {
	private final Properties properties;

	public Setting(Properties properties) {
		this.properties = properties;
	}

	public Properties getAllProperties() {
		return properties;
	}

	public String getXmppDomain() {
		return properties.getProperty("xmpp.domain");
	}

	public String getOfflineFileUploadPath() {
		return properties.getProperty("offline.file.upload.path");
	}

	/** ends with a separator: callers append the file's uuid. */
	public String getTempUploadPath() {
		return properties.getProperty("temp.upload.path");
	}

	public String getUploadPath() {
		return properties.getProperty("upload.path");
	}
}
