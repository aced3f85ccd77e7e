/*
 * Wraps a cv string and checks it: it must be 18 characters long, and its fourth character is
 * tested against whether the current environment is production. It is split into a six-character
 * version and a trailing build, which are compared as integers to order two cvs. The parsed parts
 * are computed lazily and cached in instance fields. Equality and hashing use only the trimmed cv
 * text.
 */
package remoteconfig2;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;
import xmg.mobilebase.arch.foundation.util.Objects;

public class CvParser {
   private final String cv;
   private String version;
   private String build;

   /**
    * A null cv becomes "0", the same value getDefault uses. Other values are trimmed, so
    * surrounding whitespace never affects equality or hashing.
    */
   public CvParser(String cv) {
      if (cv != null) {
         cv = cv.trim();
      } else {
         cv = "0";
      }

      this.cv = cv;
   }

   /**
    * Empty or non-numeric parts count as 0, so a malformed cv sorts as oldest instead of making
    * isNewerThan throw.
    */
   private int toIntOrZero(String value) {
      if (TextUtils.isEmpty(value)) {
         return 0;
      } else {
         try {
            return Integer.parseInt(value);
         } catch (Throwable e) {
            Logger.error("RemoteConfig.CvParser", "asInt error: " + value);
            return 0;
         }
      }
   }

   // A cv has 18 characters; its fourth character must not contradict the current environment.
   public static boolean isValid(String cv) {
      if (cv.length() != 18) {
         Logger.debug("RemoteConfig.CvParser", "Invalid cv. wrong length " + cv);
         return false;
      } else {
         boolean isProd = Foundation.instance().environment().isProd();
         // A cv is rejected when both sides agree: in production, a fourth character of "0" fails;
         // outside production, any other fourth character fails.
         if (isProd && isProdCode(cv) || !isProd && !isProdCode(cv)) {
            Logger.warnf("RemoteConfig.CvParser", "Invalid cv %s. InCompatible env, Cur prod is Prod? %s", cv, String.valueOf(isProd));
            return false;
         }

         return true;
      }
   }

   /**
    * With checkVer set, the cv must also carry exactly the padded app version, compared as text.
    */
   public static boolean isValidFor(String cv, boolean checkVer) {
      if (!isValid(cv)) {
         return false;
      } else {
         if (checkVer) {
            boolean match = matchesAppVersion(cv);
            if (!match) {
               Logger.info("RemoteConfig.CvParser", "Invalid CV. app version not match. Cv:" + cv + "; appVer: " + ConfigUtils.paddedVersion());
            }

            return match;
         } else {
            return true;
         }
      }
   }

   public String getVersion() {
      if (TextUtils.isEmpty(this.version)) {
         // For an 18-character cv this caches the six characters at indexes 4 to 9, so the cv
         // needs at least 10 characters.
         this.version = this.cv.substring(4, 10);
      }

      return this.version;
   }

   public boolean isNewerThan(@NonNull CvParser that) {
      int thisVersion = this.toIntOrZero(this.getVersion());
      int thatVersion = this.toIntOrZero(that.getVersion());
      // Versions decide first: 123456 beats 123455. Builds are compared only on a version tie:
      // "00000123" parses to 123 and beats 122. Equal pairs are not newer.
      return thisVersion > thatVersion || thisVersion == thatVersion && this.toIntOrZero(this.getBuild()) > this.toIntOrZero(that.getBuild());
   }

   public String getBuild() {
      if (TextUtils.isEmpty(this.build)) {
         // For a valid cv this is the last eight characters.
         this.build = this.cv.substring(10);
      }

      return this.build;
   }

   public boolean equals(@Nullable Object obj) {
      if (this == obj) {
         return true;
      } else {
         if (obj instanceof CvParser) {
            CvParser that = (CvParser)obj;
            return TextUtils.equals(this.cv, that.getCv());
         }

         return false;
      }
   }

   public static CvParser getDefault() {
      return new CvParser("0");
   }

   /**
    * Looks only at the character at index 3.
    */
   private static boolean isProdCode(@NonNull String cv) {
      String prodCodeStr = cv.substring(3, 4);
      return isZeroCode(prodCodeStr);
   }

   private static boolean isZeroCode(String prodCode) {
      return Objects.equals(prodCode, "0");
   }

   /**
    * Uses the same slice as getVersion but compares it as text, so leading zeros must match.
    */
   private static boolean matchesAppVersion(@NonNull String cv) {
      String appVer = ConfigUtils.paddedVersion();
      String cvVer = cv.substring(4, 10);
      return Objects.equals(cvVer, appVer);
   }

   public boolean checkValid() {
      return isValid(this.cv);
   }

   public int hashCode() {
      return this.cv.hashCode();
   }

   public String getCv() {
      return this.cv;
   }
}
