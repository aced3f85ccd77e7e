package app.network7;

import android.content.Context;
import android.telephony.ServiceState;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Telephony reads that can be swapped out; TelephonyHelper passes source through unchanged to
 * whichever implementation it creates.
 */
public interface TelephonyApi {
    @NonNull String getOperatorName(@NonNull Context context, @NonNull String source);

    int getDataNetworkType(@NonNull Context context, @NonNull String source);

    @Nullable
    ServiceState getServiceState(@NonNull Context context, @NonNull String source);
}
