/*
 * Supplies A/B-test clients that keep no state and contact nothing: value lookups and most flag
 * checks return the caller's default, and each call builds a new anonymous client.
 */
package exp;

import app.config2.AbTestBackend;
import app.config2.AbTestCallback;
import app.config2.AbTestClient;
import app.config2.AbTestListener;
import app.config2.AbTestSetting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ExpServiceImpl implements ExpService {
    @Override
    public AbTestClient getExpClient() {
        return new AbTestClient() {
            // The listener is discarded, so it is never notified.
            @Override
            public void addConfigListener(@NonNull AbTestListener abTestListener) {

            }

            // Never invokes abTestCallback, so a caller waiting on it gets no result.
            @Override
            public void fetchExpAsync(@NonNull String key, boolean enableOverbuy, @NonNull AbTestCallback abTestCallback) {

            }

            // Returns false whatever defVal is, unlike isFlowControlEnabled and isFlowControl,
            // which return defVal.
            @Override
            public boolean isFlowControlAsync(@NonNull String key, boolean defVal, @NonNull AbTestSetting abTestSetting) {
                return false;
            }

            @Override
            public boolean isFlowControlEnabled(@NonNull String key, boolean defVal) {
                return defVal;
            }

            @Override
            public String getExpValue(@NonNull String key, @Nullable String defVal) {
                return defVal;
            }

            @Override
            public boolean isFlowControl(@NonNull String key, boolean defVal) {
                return defVal;
            }
        };
    }

    @Override
    public AbTestBackend getLocalExpClient() {
        // The local backend likewise returns defVal for every key.
        return new AbTestBackend() {
            @Override
            public String getExpValue(String key, String defVal) {
                return defVal;
            }
        };
    }
}
