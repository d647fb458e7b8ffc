/*
 * Validates server certificate chains in order. It checks that the chain is non-empty, that the
 * auth type names RSA, and that every platform default trust manager accepts the chain. It then
 * checks that some certificate matches a known server domain and that some certificate's RSA
 * modulus equals one of the listed values. The first failed step throws, which aborts the
 * handshake.
 */
package com.qualeto.android.mimi.app;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;

public class PinningTrustManager implements X509TrustManager {

	private TrustManager[] delegates;

	public PinningTrustManager() {
		TrustManagerFactory factory;
		try {
			factory = TrustManagerFactory.getInstance("X509");
			// A null KeyStore makes the factory use the platform's default trust store.
			factory.init((KeyStore) null);
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		} catch (KeyStoreException ex) {
			throw new RuntimeException(ex);
		}
		delegates = factory.getTrustManagers();
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// do nothing
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Null or empty chains raise IllegalArgumentException rather than CertificateException.
		if (chain == null) {
			throw new IllegalArgumentException("X509Certificate array is null");
		}
		if (chain.length == 0) {
			throw new IllegalArgumentException("X509Certificate array is empty");
		}
		// Case-insensitive substring match: "ECDHE_RSA" passes, "ECDHE_ECDSA" throws, and a null
		// authType also throws.
		if (!StringUtils.containsIgnoreCase(authType, "RSA")) {
			throw new CertificateException("AuthType is not RSA:" + authType);
		}

		// Each delegate is cast to X509TrustManager and must accept the chain; the first rejection
		// propagates out.
		for (TrustManager manager : delegates) {
			((X509TrustManager) manager).checkServerTrusted(chain, authType);
		}

		if (!checkDomain(chain)) {
			throw new CertificateException("Domain not match!");
		}
		if (!checkPublicKey(chain)) {
			throw new CertificateException("PublicKey not match!");
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}

	private boolean checkDomain(X509Certificate[] chain) {
		// Any certificate in the chain can satisfy the match, not only the leaf.
		boolean matched = false;
		for (X509Certificate cert : chain) {
			if (ServerHostnameVerifier.instance.matchesServerCertificate(cert)) {
				matched = true;
				break;
			}
		}
		return matched;
	}

	private boolean checkPublicKey(X509Certificate[] chain) {
		for (X509Certificate cert : chain) {
			// compare the RSA modulus as a hex string against the pinned keys
			RSAPublicKey key = (RSAPublicKey) cert.getPublicKey();
			BigInteger modulus = key.getModulus();
			// BigInteger.toString(16) gives a positive modulus as hex with no leading zeros or
			// sign, which is the form these constants must be in to compare equal.
			String hex = modulus.toString(16);
			if ("d323d08b6e0760ceccd6c9ee4d36a1342197c7c3b5f6c34b51943a2372db809874d99f3de4a13c0463390533fe038d6ed98803ef20ccc662e31f33b2ec9a6109a4fe0150d094049f2d042f3dc86ccd24d8d8c12bf151f991ba02cf3c1362b19f504ac5dc8048b3a99e8cd7275cbfa6aed7027156fbb702f5fbca1307d97b773a57bb116fe1162f217d946aa4301c34df4a566b3ac98047b7f849c82a1874be88967ec960715443aa87ffc6f60c80a1c98a7877c4d0557397813493f5b77b308e6e1e48863f9ff68a187ba7e8af0736aa5c448441ff0974f0ec1259db5a80e39255d36f2659b7261f441705962148e0a64a1ae7472d480f01f4bf52441ba1ecd7".equalsIgnoreCase(hex)) {
				return true;
			}
			if ("ece2b82320badd1d988b02424345e55a6a36bd7c0250457412744d5dc0f0b31cb34bd71097ca261a43646175539a0b8bd983e3e231b902400f6cefbba2bbcfd9bb496d57958abb0c44efdaefc8b2c73c6058090f98499c27b723c5418533da92d8536996beec46f11eebc9cbce398b6248b2c841054f3257dc68dd7305e5a6d6c1a90dacf35b67629c27c1a76383edd9807a59db1852aa1ad5ef88947fa50e0d45165966e7b1c6bfdd04ca9eb0dc1d9fdd98815a179765dc7bab9c2625f1738b55960b84b3d6858805fb55f38236b62ef3a2ae8235cab204244f070b606ac54410a16d818f982de1e4c9a4244453a81475e93bc49c173bc5d7cec520bfbb4571".equalsIgnoreCase(hex)) {
				return true;
			}
			if ("b6e91fe37cbd8ec0a2954fed6ca52e5359894b3b367879865ee1f42fd9ca7ae36fae2d4862c2c7dc1be2a25b57cc479ee13681af44ea01ac40b356ea91d77dfe5831b4f67817c0bbb8a6b5734d3a1f099e93583ba55ef30010d9617a60aa9676a976cfa1d7cbb20c486c4f74ae9be5640d3b050c08364cb6f374e3667b3c84bb".equalsIgnoreCase(hex)) {
				return true;
			}
		}
		// Reached only when no certificate's modulus equals any listed value.
		return false;
	}

}
