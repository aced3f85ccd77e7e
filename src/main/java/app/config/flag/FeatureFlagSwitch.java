/*
 * Builds the parent detector with a lambda that reads the enabled flag from the AlmightyPuppetImpl
 * singleton.
 */
package app.config.flag;

import almighty.puppet.AlmightyPuppetImpl;

import app.almighty2.AlmightyCommonAiDetector;

public class FeatureFlagSwitch extends AlmightyCommonAiDetector {

    public FeatureFlagSwitch() {
        super(() -> readFlag());
    }

    private static Boolean readFlag() {
        return AlmightyPuppetImpl.getInstance().isEnabled();
    }
}
