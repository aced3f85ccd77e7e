/*
 * Returns the Wi-Fi MAC address as text. It tries the wlan0 network interface first and
 * WifiManager's connection info second. A throwable from either step is logged, and the next
 * source or an empty string takes its place.
 */
package com.melvetor.bg.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melvetor.bg.mbasic.logger.Log;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's Wi-Fi MAC address.
 */
public class MacAddressUtil {
    private static final String TAG = "MacAddressUtil";

    /**
     * The hardware address of the wlan0 interface, else what WifiManager reports; "" when neither
     * is known.
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(ni.getName())) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    // A missing or empty address ends the interface search and falls through to
                    // WifiManager.
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Each byte becomes two uppercase hex digits and a colon, so bytes 0A 1B 2C
                    // give "0A:1B:2C:" before the trailing colon is cut.
                    sb.append(String.format("%02X:", b));
                }
                sb.setLength(sb.length() - 1);
                return sb.toString();
            }
        } catch (Throwable e) {
            Log.error(TAG, "wlan0 address %s", e.toString());
        }
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // A null service, connection info or address all end as the empty string.
            return mac == null ? "" : mac;
        } catch (Throwable e) {
            Log.error(TAG, "wifi address %s", e.toString());
            return "";
        }
    }
}
