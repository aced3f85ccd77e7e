/*
 * Returns an empty string as a delegate's debug name, whatever delegate is passed.
 */
package xmg.mobilebase.basekit.http.dns;

public final class DnsDelegateUtil {
    public static String getDelegateName(DnsDelegate delegate) {
        return "";
    }
}
