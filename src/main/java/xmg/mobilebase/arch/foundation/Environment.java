package xmg.mobilebase.arch.foundation;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public interface Environment {

  /**
   * Returns current env type 
   */
  xmg.mobilebase.arch.foundation.Environment.Type current();

  /**
   * Set up environment 
   * @param type  env for use during runtime
   * @return      the current env
   */
  xmg.mobilebase.arch.foundation.Environment setEnv(Type type);

  /**
   * Returns if it is prod env
   */
  boolean isProd();

  public enum Type {
    /**
     * SerializedName makes Gson read and write these as lowercase "prod" and "test", not as the
     * constant names.
     */
    @SerializedName("prod") PROD, @SerializedName("test")
    TEST;

    /**
     * Maps 0 to PROD and 1 to TEST; any other code gives null, which callers must handle.
     */
    @Nullable
    public static Type of(int code) {
      switch (code) {
        case 0:
          return PROD;

        case 1:
          return TEST;

        default:
          return null;
      }
    }

    public boolean isProd() {
      return this == PROD;
    }
  }
}
