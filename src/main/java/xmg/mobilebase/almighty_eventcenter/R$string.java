/*
 * Holds the integer resource id for app_name; the private constructor prevents instances.
 */
package xmg.mobilebase.almighty_eventcenter;

public final class R$string {
    private R$string() {
    }

    public static final int app_name = 2131820584;
}
