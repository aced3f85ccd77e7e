package eventerror;

import androidx.annotation.Nullable;

import java.util.Map;

/**
 * Receives the event SDK's own errors (EventConfig.componentClass).
 */
public interface EventErrorDelegate {

    void onReceiveError(int sdkErrorCode, @Nullable Map<String, String> ext);
}
