/*
 * Matches a certificate against the domains in ServerManager's server list rather than against the
 * requested hostname. One shared instance serves both as a HostnameVerifier and as the domain
 * check inside PinningTrustManager.
 */
package com.qualeto.android.mimi.app;

import com.qualeto.android.mimi.network.server.Server;
import com.qualeto.android.mimi.network.server.ServerManager;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerHostnameVerifier implements HostnameVerifier {
	
	private static final Logger logger = LoggerFactory.getLogger(ServerHostnameVerifier.class);
	
	public static final ServerHostnameVerifier instance = new ServerHostnameVerifier();
	
	private ServerHostnameVerifier() {}
	
	@Override
	public boolean verify(String hostname, SSLSession session) {
		boolean ok = false;
		try {
			// Only the first peer certificate is checked; the hostname is used only in the log
			// message. A peer-unverified failure is an SSLException and yields false.
			X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
			ok = matchesServerCertificate(cert);
		} catch (SSLException ex) {
			logger.error(hostname + " not match!", ex);
		}
		return ok;
	}

	// true if the certificate is valid for any of the known server domains
	public boolean matchesServerCertificate(X509Certificate cert) {
		// Servers are tried in list order, and an empty list yields false.
		for (Server server : ServerManager.getInstance().getServers()) {
			if (com.squareup.okhttp.internal.tls.OkHostnameVerifier.INSTANCE.verify(server.getDomain(), cert)) {
				return true;
			}
		}
		return false;
	}
}
