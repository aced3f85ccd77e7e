/*
 * Checks that a configuration download was signed with the matching private key. It reads a base64
 * SHA256withRSA signature from a response header and passes it, with the body bytes and a built-in
 * base64 X.509 RSA public key, to ConfigUtils.verifySign. The two static checks read different
 * headers but use the same key. The body arrives as a byte array next to the Response rather than
 * being read from it. A missing header fails with a SLEEP retry strategy and a failed check with
 * NO_MORE, while the interceptor itself passes every request straight through.
 */
package remoteconfig2;

import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import xmg.mobilebase.arch.config.base.exception.ErrorCode;
import xmg.mobilebase.arch.config.base.exception.FrozenUpgradeException;
import xmg.mobilebase.arch.config.base.exception.RetryStrategy;

public class ConfigSignVerifier implements Interceptor {

    /**
     * Takes the header from resp.first and the body from resp.second, and returns normally only
     * when the signature verifies.
     */
    public static void verifyPosSign(Pair<Response, byte[]> resp)
            throws FrozenUpgradeException {
        Response response = resp.first;
        byte[] responseBody = resp.second;
        String metaSign = response.header("X-Pos-Meta-Config");
        // An absent or empty header is reported with the SLEEP strategy, which differs from the
        // NO_MORE strategy used below when verification itself fails.
        if (TextUtils.isEmpty(metaSign)) {
            throw FrozenUpgradeException
                    .create(ErrorCode.SignVerifyFailure, RetryStrategy.of(RetryStrategy.StrategyCode.SLEEP),
                            "empty X-Pos-Meta-Config");
        }

        // verifySign returns false instead of throwing for bad base64, an unparsable key or a
        // mismatch, so each of these ends in the NO_MORE failure.
        if (!ConfigUtils.verifySign(responseBody, metaSign,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException
                    .create(ErrorCode.SignVerifyFailure, RetryStrategy.of(RetryStrategy.StrategyCode.NO_MORE),
                            "sign verify fails");
        }
    }

    /**
     * Same check and public key as verifyPosSign; only the header holding the signature differs.
     */
    public static void verifySnapshotSign(Pair<Response, byte[]> resp)
            throws FrozenUpgradeException {
        Response response = resp.first;
        byte[] responseBody = resp.second;
        String metaSign = response.header("x-cos-meta-config-ms");
        if (TextUtils.isEmpty(metaSign)) {
            throw FrozenUpgradeException
                    .create(ErrorCode.SignVerifyFailure, RetryStrategy.of(RetryStrategy.StrategyCode.SLEEP),
                            "empty x-cos-meta-config-ms");
        }

        if(!ConfigUtils.verifySign(responseBody, metaSign,
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB")) {
            throw FrozenUpgradeException
                    .create(ErrorCode.SignVerifyFailure, RetryStrategy.of(RetryStrategy.StrategyCode.NO_MORE),
                            "sign verify fails");
        }
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // Forwards the request unchanged; signatures are checked only by the static methods.
        return chain.proceed(chain.request());
    }
}
