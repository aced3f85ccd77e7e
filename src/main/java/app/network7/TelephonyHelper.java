package app.network7;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TelephonyHelper {
    private static Class<TelephonyApi> implClass = null;
    /**
     * Creates a new instance on every call, so no implementation keeps state between reads. Falls
     * back to DefaultTelephonyApi when implClass is unset or cannot be instantiated.
     */
    private static TelephonyApi createImpl() {
        if (implClass != null) {
            try {
                return implClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new DefaultTelephonyApi();
    }

    @NonNull
    public static String getOperatorName(@NonNull Context context, @NonNull final String source) {
        return createImpl().getOperatorName(context, source);
    }

    public static int getDataNetworkType(@NonNull Context context, @NonNull final String source) {
        return createImpl().getDataNetworkType(context, source);
    }

    @Nullable
    public static ServiceState getServiceState(@NonNull Context context,
            @NonNull final String source) {
        return createImpl().getServiceState(context, source);
    }

    static class DefaultTelephonyApi implements TelephonyApi {
        /**
         * Returns null instead of throwing, so each read below degrades to its default value.
         */
        private TelephonyManager getTelephonyManager(Context context) {
            if (context == null) {
                return null;
            }
            try {
                return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }

        @NonNull
        @Override
        public String getOperatorName(@NonNull Context context, @NonNull String source) {
            TelephonyManager telephonyManager = getTelephonyManager(context);
            if (telephonyManager != null) {
                try {
                    return telephonyManager.getNetworkOperatorName();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The empty string keeps the @NonNull contract when there is no manager or the read
            // throws.
            return "";
        }

        /**
         * A SecurityException from a missing phone-state permission is an Exception and is caught
         * below. That is why the lint check is suppressed.
         */
        @SuppressLint("MissingPermission")
        @Override
        public int getDataNetworkType(@NonNull Context context, @NonNull String source) {
            // getDataNetworkType exists from API 24 (N). Older devices get 0.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager != null) {
                    try {
                        return telephonyManager.getDataNetworkType();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }

        @SuppressLint("MissingPermission")
        @Nullable
        @Override
        public ServiceState getServiceState(@NonNull Context context, @NonNull String source) {
            // getServiceState exists from API 26 (O). Older devices, a missing manager or a failed
            // read give null.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelephonyManager telephonyManager = getTelephonyManager(context);
                if (telephonyManager != null) {
                    try {
                        return telephonyManager.getServiceState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }
}
