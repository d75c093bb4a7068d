/*
 * Lazily loads fm.properties from the context class loader on the first lookup, and answers later
 * lookups from that cache.
 */
package com.ixneria.fm.csm.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CsmProperties {
	private static final Logger LOG = Logger.getLogger(CsmProperties.class);
	private static Properties properties;

	public static synchronized String getProperty(String key) {
		if (properties == null) {
			properties = new Properties();
			try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("fm.properties")) {
				// A missing file or a failed load leaves the cache empty, and the load is never
				// retried.
				if (in != null)
					properties.load(in);
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return properties.getProperty(key);
	}
}
