/*
 * Answers true for every call, whatever bucketAllowed holds.
 */
package app.flags;

public class FeatureGate {
    public static boolean isAllowed(boolean bucketAllowed) {
        return true;
    }
}
