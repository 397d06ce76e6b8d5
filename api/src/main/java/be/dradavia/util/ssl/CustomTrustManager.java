/*
 * Builds an in-memory keystore from the given certificates and lets the platform's default
 * TrustManagerFactory create a trust manager over it. Every check is forwarded to that manager, so
 * trust rests only on these certificates and not on the JVM's default trust store.
 */
package be.dradavia.util.ssl;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts a server whose chain is signed by, or is, one of the given certificates.
 */
public class CustomTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;

	public CustomTrustManager(final Collection<Certificate> certificates) throws Exception {
		final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream and password creates an empty store; entries cannot be set
		// before load is called.
		keyStore.load(null, null);
		int count = 0;
		for (final Certificate certificate : certificates) {
			// The aliases cert0, cert1 and so on keep entries distinct, because a repeated alias
			// would replace an earlier entry.
			keyStore.setCertificateEntry("cert" + count++, certificate);
		}
		final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore);
		X509TrustManager found = null;
		for (final TrustManager trustManager : factory.getTrustManagers()) {
			// If the factory returns several X509 managers, the last one wins.
			if (trustManager instanceof X509TrustManager) {
				found = (X509TrustManager) trustManager;
			}
		}
		delegate = found;
	}

	@Override
	public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
