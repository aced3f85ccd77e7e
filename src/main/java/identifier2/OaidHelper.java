/*
 * Static shortcut to the shared provider's blocking OAID fetch, which may wait seconds.
 */
package identifier2;

public class OaidHelper {
    public OaidHelper() {
    }

    public static String getOaid() {
        OaidProvider provider = OaidProvider.getInstance();
        return provider.fetchOaidSync();
    }
}
