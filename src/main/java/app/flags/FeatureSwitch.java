/*
 * Reports the switch as on: isEnabled returns true unconditionally.
 */
package app.flags;

public class FeatureSwitch {
    public static boolean isEnabled() {
        return true;
    }
}
