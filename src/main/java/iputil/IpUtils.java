package iputil;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Tells IPv4 and IPv6 literals apart.
 */
public final class IpUtils {
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6_CHARS = Pattern.compile("^[0-9a-fA-F:.]+$");

    private IpUtils() {
    }

    public static boolean isIpv4(String ip) {
        return !TextUtils.isEmpty(ip) && IPV4.matcher(ip).matches();
    }

    /**
     * A literal with at least two colons made of hex groups (a trailing IPv4 part and a zone id
     * are allowed).
     */
    public static boolean isIpv6(String ip) {
        if (TextUtils.isEmpty(ip)) {
            return false;
        }
        String s = ip;
        int zone = s.indexOf('%');
        if (zone > 0) {
            s = s.substring(0, zone);
        }
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        int colons = s.length() - s.replace(":", "").length();
        return colons >= 2 && IPV6_CHARS.matcher(s).matches();
    }

    public static boolean isIp(String ip) {
        return isIpv4(ip) || isIpv6(ip);
    }
}
