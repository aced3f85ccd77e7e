/*
 * Reports the device's local IP address and a coarse network type label for diagnostics.
 * getLocalIpAddress walks the network interfaces directly and logs how long the lookup took.
 * getNetworkType asks ConnectivityManager for the active network and maps it to "WIFI",
 * "NON_NETWORK", a known access point name or "MOBILE". For the failures they catch, the methods
 * return null or "NON_NETWORK" instead of throwing.
 */
package app.diagnostics2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.safe.ServiceLocator;

import xmg.mobilebase.apm.common.ApmLog;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetUtils {
    /**
     * Returns the first address of the requested family, in enumeration order, that is not
     * wildcard, link-local or loopback. Both loops stop at that first hit. Returns null if no
     * address qualifies or if enumeration throws SocketException.
     */
    public static String getLocalIpAddress(boolean ipv6) {
        long start = System.currentTimeMillis();

        String ipAddr = null;
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            InetAddress inetAddress = null;
            while (nis != null && nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                Enumeration<InetAddress> ias = ni.getInetAddresses();
                InetAddress ia = null;
                while (ias != null && ias.hasMoreElements()) {
                    ia = ias.nextElement();

                    if ((ipv6 && ia instanceof Inet6Address) || (!ipv6 && ia instanceof Inet4Address)) {
                        if (!isSpecialAddress(ia)) {
                            inetAddress = ia;
                            break;
                        }
                    }
                }

                if (inetAddress != null) {
                    break;
                }
            }

            if (inetAddress != null) {
                ipAddr = inetAddress.getHostAddress();
                // Drops a scope suffix, so "2001:db8::1%wlan0" becomes "2001:db8::1". The check
                // pos > 0 leaves a string that begins with '%' unchanged.
                int pos = ipAddr.indexOf('%');
                if (pos > 0) {
                    ipAddr = ipAddr.substring(0, pos);
                }
            }
            // Elapsed time is logged on both the success path and the failure path.
            long cost = System.currentTimeMillis() - start;
            ApmLog.log("Papm.NetUtils", String.format("getLocalIPAddress cost:%d, v6:%s ipAddr:%s", cost, ipv6, ipAddr));
        } catch (SocketException ex) {
            long cost = System.currentTimeMillis() - start;
            ApmLog.log("Papm.NetUtils", String.format("getNetworkInterfaces cost:%d e:%s", cost, ex.toString()));
        }

        return ipAddr;
    }


    /**
     * The lint suppression does not grant the network-state permission. If getActiveNetworkInfo
     * throws, the error is logged and the result is "NON_NETWORK".
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) ServiceLocator.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return "NON_NETWORK";
        } else {
            NetworkInfo activeNetwork = null;
            try {
                activeNetwork = cm.getActiveNetworkInfo();
            } catch (Throwable throwable) {
                ApmLog.logThrowable("Papm.NetUtils", "", throwable);
            }
            if (activeNetwork == null) {
                return "NON_NETWORK";
            } else {
                // Every type other than Wi-Fi, not only cellular, falls through to the access
                // point check.
                int networkType = activeNetwork.getType();
                if (networkType == ConnectivityManager.TYPE_WIFI) {
                    return "WIFI";
                }
                String netMode = "MOBILE";
                // Extra info is compared case-insensitively with the listed access point names and
                // returned in the listed spelling, so "CMNET" yields "cmnet". Any other value, or
                // none, leaves "MOBILE".
                if (activeNetwork.getExtraInfo() != null) {
                    if ("uninet".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "uninet";
                    } else if ("uniwap".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "uniwap";
                    } else if ("3gwap".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "3gwap";
                    } else if ("3gnet".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "3gnet";
                    } else if ("cmwap".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "cmwap";
                    } else if ("cmnet".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "cmnet";
                    } else if ("ctwap".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "ctwap";
                    } else if ("ctnet".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "ctnet";
                    } else if ("LTE".equalsIgnoreCase(activeNetwork.getExtraInfo())) {
                        netMode = "LTE";
                    }
                }
                return netMode;
            }
        }

    }

    /**
     * Excludes the wildcard address, link-local ones such as 169.254.x.x or fe80::, and loopback.
     */
    private static boolean isSpecialAddress(InetAddress ia) {
        return ia.isAnyLocalAddress() || ia.isLinkLocalAddress() || ia.isLoopbackAddress();
    }

}
