/*
 * Builds SSLContext objects for client connections by trying protocol names in order until
 * SSLContext.getInstance accepts one. The adapter path tries a protocol from a system property,
 * then SSL_TLS, then falls back to the slack path. The slack path tries TLS, then SSL, and throws
 * when neither works. Unless a trust manager is passed, contexts use one that accepts any
 * certificate.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Utilities for configuring SSLContext necessary for working with self-signed certs.
 */
public class SSLContextUtil {

	private static Logger LOGGER = Logger.getLogger(SSLContextUtil.class);
	
	public final static String SSL_TLS = "SSL_TLS"; //$NON-NLS-1$
	public final static String TLS = "TLS"; //$NON-NLS-1$
	public final static String SSL = "SSL"; //$NON-NLS-1$ 

	/**
	 * Each holds the context most recently returned by its create method; both are static and
	 * shared by all callers.
	 */
	private static SSLContext adapterContext=null;
	private static SSLContext slackContext=null;
	
	/**
	 * Delegates to the adapter sequence with no key managers.
	 */
	public static SSLContext createSSLContext(TrustManager trustManager) {
		return createAdapterSSLContext(null, trustManager);
	}
	
	public static SSLContext createSlackSSLContext(TrustManager trustManager) {
		return createSlackSSLContext(null, trustManager);
	}
	
	public static SSLContext createAdapterSSLContext(KeyManager[] keyManagers, TrustManager trustManager) {
		String overrideProtocol = System.getProperty("com.ibm.oslc.qm.adapter.hpqc.transport.client.protocol"); //$NON-NLS-1$
		
		SSLContext context = null;
		// A protocol name in the property that getInstance rejects falls through to SSL_TLS.
		if (overrideProtocol != null) {
			LOGGER.trace("Attempting to create protocol context using system property: " + overrideProtocol); //$NON-NLS-1$
			context = createSSLContext(overrideProtocol, keyManagers, trustManager);
		}
		if (context == null) {
			LOGGER.trace("Attempting to create SSL_TLS context"); //$NON-NLS-1$
			context = createSSLContext(SSL_TLS, keyManagers, trustManager);
		}
		if (context == null) {
			LOGGER.trace("Unable to create SSL_TLS context, trying TLS"); //$NON-NLS-1$
			context = createSlackSSLContext(keyManagers, trustManager);
		}
		adapterContext = context;
		return adapterContext;
	}
	
	public static SSLContext createSlackSSLContext(KeyManager[] keyManagers, TrustManager trustManager) {
		SSLContext context = null;
		
		context = createSSLContext(TLS, keyManagers, trustManager);
		if (context == null) {
			LOGGER.trace("Unable to create TLS context, trying SSL"); //$NON-NLS-1$
			context = createSSLContext(SSL, keyManagers, trustManager);
		}
		if (context == null) {
			// Reached when getInstance knows neither TLS nor SSL, so the adapter path throws here
			// too.
			throw new RuntimeException("No acceptable encryption algorithm found");
		}
		slackContext = context;
		return slackContext;
	}
	
	/**
	 * Only a protocol name that getInstance rejects leaves the result null, and a null result is
	 * what makes the callers try the next name. The caught exceptions are logged only at trace
	 * level.
	 */
	private static SSLContext createSSLContext(String algorithm, KeyManager[] keyManagers, TrustManager trustManager) {
		if (trustManager == null) {
			trustManager = getTrustManager();
		}

		SSLContext context=null;
		try {
			context = SSLContext.getInstance(algorithm);
			context.init(keyManagers, new TrustManager[]{trustManager},null);
			// verify socket can be created
			Socket s = context.getSocketFactory().createSocket();
			s.close();
		} catch (KeyManagementException e) {
			LOGGER.trace(e);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.trace(e);
		} catch (IOException e) {
			LOGGER.trace(e);
		}
		return context;
	}

	/**
	 * Returns a new manager whose check methods return without throwing, so any certificate chain
	 * passes, and whose accepted-issuer list is null.
	 */
	public static TrustManager getTrustManager() {
		return new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() { return null; }
			public void checkClientTrusted(final X509Certificate[] certs,final String authType) {/*noop*/}
			public void checkServerTrusted(final X509Certificate[] certs,final String authType) {/*noop*/}
		};
	}

}
