package com.garbebex.kms.kmsi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings read from ikms.properties on the classpath. A missing file or key gives the caller's
 * default.
 */
public class Configuration {

	private Logger log = Logger.getLogger(Configuration.class);

	private Properties properties = new Properties();

	public Configuration() {
		InputStream in = Configuration.class.getResourceAsStream("/ikms.properties");
		// With no ikms.properties on the classpath the properties stay empty, so every getValue
		// returns its default.
		if (in == null) {
			return;
		}
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			log.error("read ikms.properties error", e);
		}
	}

	/**
	 * A key that is missing gives defaultValue, which may itself be null.
	 */
	public String getValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
