package com.ibm.oslc.qm.adapter.hpqc.model;

import com.ibm.oslc.qm.adapter.hpqc.l10n.Messages;
import com.ibm.oslc.qm.adapter.hpqc.persistence.HPConfiguration;
import com.ibm.oslc.qm.adapter.hpqc.utils.BuildProperties;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

/**
 * Read-only values for the About page, taken from build properties, the running JVM and the
 * adapter configuration.
 */
public class AboutViewModel extends ViewModelBase
{
	private final BuildProperties buildProperties = new BuildProperties();
	
	/**
	 * Resolved once when the class loads. It is returned when the java.version property is absent.
	 */
	private static final String UNKNOWN = Messages.getString("AboutViewModel.UnknownValue");
	
	/**
	 * @return The version of the adapter.
	 */
	public String getVersion()
	{
		return buildProperties.getVersion();
	}
	
	/**
	 * @return The time stamp of the build of the adapter.
	 */
	public String getTimestamp()
	{
		return buildProperties.getTimestamp();
	}
	
	/**
	 * @return The runtime Java version used on the adapter
	 */
	public String getRuntimeJavaVersion()
	{
		return System.getProperty("java.version", UNKNOWN); //$NON-NLS-1$
	}

	/**
	 * @return The Java version used to build the adapter
	 */
	public String getBuildJavaVersion()
	{
		return buildProperties.getBuildJavaVersion();
	}

	/**
	 * @return The URL of the server's root services document
	 */
	public String getRootservicesURL()
	{
		// Returns null when no base URI is configured. Otherwise a rootservices path segment is
		// appended and dot segments are normalized away.
		String baseURL = HPConfiguration.getInstance().getBaseURI();
		if (baseURL == null)
			return null;
		else
		{
			URI uri = UriBuilder.fromUri(baseURL).path("rootservices").build(); //$NON-NLS-1$
			return uri.normalize().toString();
		}
	}
	
	/**
	 * @return The adapter's public URI
	 */
	public String getPublicURI()
	{
		return HPConfiguration.getInstance().getBaseURI();
	}

	/**
	 * @return The configured HP Quality Center server URL
	 */
	public String getHpServerURL()
	{
		return HPConfiguration.getInstance().getHPServerURL();
	}
}
