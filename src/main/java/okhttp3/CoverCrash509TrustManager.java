/*
 * Delegates every trust decision to the platform's default X509 trust manager, which is resolved
 * on first use and cached in a volatile field. Certificate failures are rethrown as unchecked
 * IllegalStateException instead of CertificateException.
 */
package okhttp3;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CoverCrash509TrustManager implements X509TrustManager {
    private volatile X509TrustManager platformTrustManager;

    /**
     * Two threads may both resolve the manager on first use; either result is kept, since both
     * come from the same default factory initialised with the system key store (null KeyStore).
     */
    private X509TrustManager platformTrustManager() {
        X509TrustManager manager = platformTrustManager;
        if (manager != null) {
            return manager;
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    platformTrustManager = (X509TrustManager) trustManager;
                    return platformTrustManager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        try {
            // Callers see an IllegalStateException wrapping the CertificateException, so code that
            // catches CertificateException will not catch a rejected chain.
            platformTrustManager().checkClientTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        try {
            platformTrustManager().checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformTrustManager().getAcceptedIssuers();
    }
}
