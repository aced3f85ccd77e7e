/*
 * Holds a helper that recovers an AES key by RSA-decrypting a base64 sign with an embedded public
 * key and then decrypts data with that key, plus an OkHttp interceptor that forwards each request
 * unchanged.
 */
package remoteconfig2;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import xmg.mobilebase.arch.config.base.bean.UpgradeEntity;

public class SignatureInterceptor implements Interceptor {
   // Decodes the base64 sign, decrypts it with the public key and uses the result as key to decrypt the data.
   public static byte[] verifySignature(byte[] data, UpgradeEntity upgradeEntity, @NonNull String sign) {
      byte[] bytes = ConfigUtils.decodeBase64(sign);
      // A sign that fails base64 decoding yields null, and the RSA step is not tried.
      if (bytes == null) {
         return null;
      } else {
         byte[] decodeBytes = ConfigUtils.rsaDecrypt(bytes, "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4r+YyI85RfCCHvJdPVkgsd86utSpN0x3ekKC9OIOKrNovqsIvPMJkglgnJV2sKKFdo6ktv8uY05nxMTgv/A9bnd3wR1+bQkAmR+sDeWZ7/WF+Ao2N3m3Mkwsiha6wYrdF9LvyNB1pp2Se5zGvkzvcDIUESDaWzrHdiZU6DBBvZLuufsUQV7qsL0nrb5r3x+YRLNAu3K7iOsvJrqtjUMa9fz0RLeXnJ2hxeu1i705Ons3hI9ZMM145BZeOizQ4SIwPXdOXkdBCAFD/21YOjDkcoDi1Z2O0x0sXVuR0v9bscs2g3JDA7bIhcnRUkZk2u6Vh4mWTiVhR1XaO5yYX95AQIDAQAB");
         // A null RSA result also yields null; otherwise the RSA output is the AES key, and the
         // decrypted bytes from ConfigUtils are returned as they are.
         if (decodeBytes == null) {
            return null;
         } else {
            byte[] result = ConfigUtils.aesDecryptWithKeyBytes(data, decodeBytes);
            return result;
         }
      }
   }

   @NonNull
   @Override
   public Response intercept(@NonNull Chain chain) throws IOException {
      // Forwards the request unmodified and returns the chain's response; an IOException from the
      // chain propagates to the caller.
      return chain.proceed(chain.request());
   }
}
