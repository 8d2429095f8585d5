package com.ibm.oslc.qm.adapter.hpqc.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The version, time stamp and Java version of the adapter's build, read from the build.properties
 * that Maven fills in.
 */
public class BuildProperties {

	private static Logger LOGGER = Logger.getLogger(BuildProperties.class);

	/**
	 * The leading slash makes the lookup start at the class path root rather than at this class's
	 * package.
	 */
	private static final String BUILD_PROPERTIES = "/build.properties"; //$NON-NLS-1$

	private final Properties properties = new Properties();

	/**
	 * A missing file or a failed read is only logged, never thrown; the getters then return null
	 * for every key that was not loaded.
	 */
	public BuildProperties() {
		InputStream in = BuildProperties.class.getResourceAsStream(BUILD_PROPERTIES);
		if (in == null) {
			LOGGER.warn("No " + BUILD_PROPERTIES + " on the class path"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			properties.load(in);
			in.close();
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public String getVersion() {
		return properties.getProperty("build.version"); //$NON-NLS-1$
	}

	public String getTimestamp() {
		return properties.getProperty("build.timestamp"); //$NON-NLS-1$
	}

	public String getBuildJavaVersion() {
		return properties.getProperty("build.java.version"); //$NON-NLS-1$
	}
}
