/*
 * getPinList computes the pins lazily under the instance lock and caches them as an unmodifiable
 * list, so every later call returns that same list. loadPins walks each X509 trust manager of the
 * platform's default TrustManagerFactory and pins every accepted issuer with OkHttp's
 * CertificatePinner.pin.
 */
package cert;

import androidx.annotation.NonNull;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import log.Logger;
import okhttp3.CertificatePinner;

/**
 * Pins ("sha256/<base64>" of the public key) of the CA certificates the system trusts, worked out
 * once on first use. Empty when the system trust store cannot be read.
 */
public class SystemCertPinProvider {

    private static class InstanceHolder {
        static final SystemCertPinProvider instance = new SystemCertPinProvider();
    }

    @NonNull
    public static SystemCertPinProvider getInstance() {
        return InstanceHolder.instance;
    }

    private List<String> pinList;

    private SystemCertPinProvider() {
    }

    @NonNull
    public synchronized List<String> getPinList() {
        // Whatever the first load returns is cached, even an empty or partial list after a
        // failure, and the trust store is not read again.
        if (pinList == null) {
            pinList = Collections.unmodifiableList(loadPins());
        }
        return pinList;
    }

    @NonNull
    private static List<String> loadPins() {
        List<String> pins = new ArrayList<>();
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager trustManager : factory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                    for (X509Certificate certificate : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                        // CertificatePinner.pin hashes the certificate's public key with SHA-256
                        // and Base64-encodes it after "sha256/". An issuer listed by more than one
                        // trust manager is added again.
                        pins.add(CertificatePinner.pin(certificate));
                    }
                }
            }
        } catch (Throwable e) {
            // Pins gathered before the failure are still returned.
            Logger.e("SystemCertPinProvider", "read system trust store failed: %s", e.toString());
        }
        return pins;
    }
}
