/*
 * Registers a native session of type "series"; the modelId argument is not used, and only the type
 * string is passed.
 */
package xmg.mobilebase.ai.pnn.session;

import androidx.annotation.NonNull;

public class AiSeriesSessionJni extends AiCommonSessionJni {

    @Override
    public boolean register(@NonNull String modelId) {
        return onRegister(getSessionType());
    }

    public String getSessionType() {
        return "series";
    }

    protected native boolean onRegister(String type);
}
