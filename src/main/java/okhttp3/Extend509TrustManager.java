/*
 * Wraps another X509 trust manager and keeps its decisions unchanged. When a client or server
 * chain is rejected, it rethrows a CertificateException whose message adds a per-certificate dump
 * of the chain: index, auth type, issuer and subject names, validity dates and the pin from
 * CertificatePinner. If building that richer exception fails, the original exception is rethrown,
 * so a rejection is never turned into acceptance.
 */
package okhttp3;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import log.Logger;

public class Extend509TrustManager implements X509TrustManager {
    private static final String TAG = "Extend509TrustManager";

    private X509TrustManager x509TrustManager;

    public Extend509TrustManager(@NonNull X509TrustManager x509TrustManager) {
        this.x509TrustManager = x509TrustManager;
    }

    /**
     * Returns an empty string for a null or empty chain and skips null entries. Each certificate's
     * block sits in its own try, so a failure while reading one certificate logs an error, keeps
     * what was already appended for it and moves on to the next.
     */
    private String x509Certificates2String(@Nullable X509Certificate[] x509Certificates, String authType) {
        if (x509Certificates == null || x509Certificates.length == 0) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < x509Certificates.length; i++) {
            X509Certificate x509Certificate = x509Certificates[i];
            if (x509Certificate == null) {
                continue;
            }
            try {
                // For a two-certificate chain this yields one block starting chainIndex:0 and then
                // one starting chainIndex:1, with each field on its own line.
                stringBuilder.append("chainIndex:" + i);
                stringBuilder.append("\n");
                if (!TextUtils.isEmpty(authType)) {
                    stringBuilder.append("authType:");
                    stringBuilder.append(authType);
                    stringBuilder.append("\n");
                }
                if (x509Certificate.getIssuerDN() != null) {
                    stringBuilder.append("issuerDN:");
                    stringBuilder.append(x509Certificate.getIssuerDN().toString());
                    stringBuilder.append("\n");
                }

                if (x509Certificate.getSubjectDN() != null) {
                    stringBuilder.append("subjectDN:");
                    stringBuilder.append(x509Certificate.getSubjectDN().toString());
                    stringBuilder.append("\n");
                }

                if (x509Certificate.getNotAfter() != null) {
                    stringBuilder.append("notAfter:");
                    stringBuilder.append(x509Certificate.getNotAfter().toString());
                    stringBuilder.append("\n");
                }

                if (x509Certificate.getNotBefore() != null) {
                    stringBuilder.append("notBefore:");
                    stringBuilder.append(x509Certificate.getNotBefore().toString());
                    stringBuilder.append("\n");
                }
                // The pin is computed in a nested try so that a hashing failure drops only the
                // sha256 line, not the rest of this certificate's block.
                try {
                    String sha256 = CertificatePinner.pin(x509Certificate);
                    if (!TextUtils.isEmpty(sha256)) {
                        stringBuilder.append("sha256:");
                        stringBuilder.append(sha256);
                        stringBuilder.append("\n");
                    }
                } catch (Throwable t) {
                    Logger.formatError(TAG, "CertificatePinner.pin occur error:%s", t.getMessage());
                }
            } catch (Throwable e) {
                Logger.formatError(TAG, "x509Certificates2String:%s", e.getMessage());
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Stays null if building the detailed message throws, which makes the code below rethrow
        // the original exception.
        CertificateException wrapper = null;
        try {
            x509TrustManager.checkClientTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            try {
                Throwable cause = e.getCause();
                String orignalMessage = e.getMessage();
                // The original's cause is passed on when it has one, so the underlying failure
                // stays reachable through getCause.
                if (cause == null) {
                    wrapper = new CertificateException(orignalMessage + "\n" + x509Certificates2String(chain, authType));
                } else {
                    wrapper = new CertificateException(orignalMessage + "\n" + x509Certificates2String(chain, authType), cause);
                }
                Logger.formatInfo(TAG, "checkClientTrusted,occur exception:%s", wrapper.getMessage());
            } catch (Throwable t) {
                Logger.formatError(TAG, "create CertificateException occur error:%s", t.getMessage());
            }
            if (wrapper != null) {
                throw wrapper;
            } else {
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Same wrapping as checkClientTrusted, applied to the server chain; the detailed message
        // is logged at info level before it is thrown.
        CertificateException wrapper = null;
        try {
            x509TrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (CertificateException e) {
            try {
                Throwable cause = e.getCause();
                String orignalMessage = e.getMessage();
                if (cause == null) {
                    wrapper = new CertificateException(orignalMessage + "\n" + x509Certificates2String(chain, authType));
                } else {
                    wrapper = new CertificateException(orignalMessage + "\n" + x509Certificates2String(chain, authType), cause);
                }
                Logger.formatInfo(TAG, "checkServerTrusted,occur exception:%s", wrapper.getMessage());
            } catch (Throwable t) {
                Logger.formatError(TAG, "create CertificateException occur error:%s", t.getMessage());
            }
            if (wrapper != null) {
                throw wrapper;
            } else {
                throw e;
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers come straight from the wrapped manager without any added detail.
        return x509TrustManager.getAcceptedIssuers();
    }
}
