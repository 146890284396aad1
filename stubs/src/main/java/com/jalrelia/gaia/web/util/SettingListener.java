package com.jalrelia.gaia.web.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/** Stand-in for the maker's framework listener, written from its callers in gaiaxmpp: puts the
 * Setting read from setting.properties on the classpath into context attribute app.setting.
 * Declare it before the listeners that read the setting.
 */
public class SettingListener implements ServletContextListener {

	@Override
	public void contextInitialized(ServletContextEvent ev) {
		Properties properties = new Properties();
		try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("setting.properties")) {
			if (in == null) {
				throw new IllegalStateException("setting.properties is not on the classpath");
			}
			properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		ev.getServletContext().setAttribute("app.setting", new Setting(properties));
	}

	@Override
	public void contextDestroyed(ServletContextEvent ev) {
	}
}
