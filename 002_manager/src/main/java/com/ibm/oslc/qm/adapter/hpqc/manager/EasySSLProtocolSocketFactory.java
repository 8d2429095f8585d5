/*
 * Makes https sockets for commons-httpclient 3 from one SSLContext, which is built from
 * SSLContextUtil's trust manager on first use and then reused. Every createSocket overload hands
 * off to that context's socket factory; only the overload that takes HttpConnectionParams applies
 * a connect timeout itself.
 */
package com.ibm.oslc.qm.adapter.hpqc.manager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * A commons-httpclient 3 socket factory for https that accepts self-signed
 * certificates, trusting every server as {@link SSLContextUtil} does.
 */
public class EasySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private SSLContext sslContext;

	public static TrustManager getTrustManager() {
		return SSLContextUtil.getTrustManager();
	}

	/**
	 * Synchronized so that calls racing on first use build the context only once; all later calls
	 * return the cached one.
	 */
	private synchronized SSLContext getSSLContext() {
		if (sslContext == null) {
			sslContext = SSLContextUtil.createSSLContext(getTrustManager());
		}
		return sslContext;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		// A connection timeout of 0 means no limit, so the plain overload is used. Otherwise an
		// unconnected socket is bound to the local address and connected with that many
		// milliseconds, so 5000 gives up after five seconds.
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
