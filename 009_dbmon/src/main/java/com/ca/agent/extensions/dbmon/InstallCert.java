/*
 * Loads the key store at the given path, or starts an empty one when no file exists there. It then
 * opens a TLS connection whose trust manager only captures the chain the server presents, and adds
 * each certificate of that chain that the store lacks. The file is written only when at least one
 * entry was added.
 */
package com.ca.agent.extensions.dbmon;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static com.ca.agent.extensions.dbmon.DBMonMetricsContext.DBMON_MODULE;

/**
 * Adds the TLS certificate chain that a database host presents to a Java cacerts key store, so
 * the JDBC driver (Snowflake's) trusts that host. A certificate already in the store is not added
 * again; a failure is logged and leaves the store as it was.
 */
public final class InstallCert {

	private static final char[] kDefaultStorePassword = "changeit".toCharArray();

	private InstallCert() {
	}

	public static void installCertificate(IModuleFeedbackChannel logger, String host, int port, String keyStorePath) {
		try {
			File keyStoreFile = new File(keyStorePath);
			KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			if (keyStoreFile.isFile()) {
				InputStream in = new FileInputStream(keyStoreFile);
				try {
					keyStore.load(in, kDefaultStorePassword);
				} finally {
					in.close();
				}
			} else {
				// When there is no file, load(null) gives an empty store, so the later store()
				// creates the file holding only the new entries.
				keyStore.load(null, kDefaultStorePassword);
			}

			// A one-slot array is used because the anonymous trust manager can only write through
			// an effectively final variable. It stays null if the handshake never reaches
			// checkServerTrusted.
			final X509Certificate[][] chain = new X509Certificate[1][];
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}

				public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
					throw new CertificateException("client certificates are not checked here");
				}

				public void checkServerTrusted(X509Certificate[] certs, String authType) {
					// only records the chain the server presents
					chain[0] = certs;
				}
			} }, null);
			SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
			try {
				// Reads during the handshake fail after 10 seconds with an exception, and the
				// outer catch logs it.
				socket.setSoTimeout(10000);
				socket.startHandshake();
			} finally {
				socket.close();
			}
			if (chain[0] == null) {
				logger.warn(DBMON_MODULE, "No certificate received from " + host + ":" + port);
				return;
			}

			boolean added = false;
			for (int i = 0; i < chain[0].length; i++) {
				// getCertificateAlias finds a matching certificate under any alias, so a second
				// run adds nothing and writes nothing. Aliases count from 1: for host db1, a
				// three-certificate chain gives db1-1, db1-2 and db1-3.
				if (keyStore.getCertificateAlias(chain[0][i]) == null) {
					keyStore.setCertificateEntry(host + "-" + (i + 1), chain[0][i]);
					added = true;
				}
			}
			if (added) {
				OutputStream out = new FileOutputStream(keyStoreFile);
				try {
					keyStore.store(out, kDefaultStorePassword);
				} finally {
					out.close();
				}
				logger.info(DBMON_MODULE, "Added the certificate of " + host + ":" + port + " to " + keyStorePath);
			}
		} catch (Exception e) {
			logger.warn(DBMON_MODULE, "Unable to install the certificate of " + host + ":" + port + " into " + keyStorePath + ": " + e);
		}
	}
}
