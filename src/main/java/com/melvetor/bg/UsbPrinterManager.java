/*
 * getInstance hands out one lazily created manager. init scans the attached devices for a
 * printer-class interface that has a bulk-out endpoint and permission. It opens that device,
 * claims the interface, and keeps connection, interface and endpoint for print. The static inited
 * flag ties these together: init returns while it is true, print refuses to send while it is
 * false, and a failed transfer closes the device and clears the flag so a later init searches
 * again. Both methods are synchronized on the instance, so printing never overlaps a scan.
 */
package com.melvetor.bg;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.melvetor.bg.mbasic.logger.Log;

/**
 * A printer on the device's USB port (a device with a printer-class interface): init finds and
 * opens it, print sends raw bytes to its bulk-out endpoint.
 */
public class UsbPrinterManager {
    private static final String TAG = "UsbPrinterManager";
    private static final int TIMEOUT_MS = 3000;

    /**
     * True once a printer is open.
     */
    public static volatile boolean inited = false;

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance.
     */
    private static volatile UsbPrinterManager instance;

    private UsbDeviceConnection connection;
    private UsbInterface printerInterface;
    private UsbEndpoint endpointOut;

    public static UsbPrinterManager getInstance() {
        if (instance == null) {
            synchronized (UsbPrinterManager.class) {
                if (instance == null) {
                    instance = new UsbPrinterManager();
                }
            }
        }
        return instance;
    }

    /**
     * Opens the first attached USB printer the app may use; inited says whether one was found.
     */
    public synchronized void init(Context context) {
        if (inited) {
            return;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return;
        }
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) {
                    continue;
                }
                UsbEndpoint out = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        // When an interface has several bulk-out endpoints, the last one listed is
                        // kept.
                        out = endpoint;
                    }
                }
                // A printer without a bulk-out endpoint or without permission is logged and
                // skipped. init never requests permission, so such a device stays unused until a
                // later init finds permission granted.
                if (out == null || !usbManager.hasPermission(device)) {
                    Log.warn(TAG, "printer %s not usable (endpoint %s, permission %b)", device.getDeviceName(), out,
                            usbManager.hasPermission(device));
                    continue;
                }
                UsbDeviceConnection opened = usbManager.openDevice(device);
                // claimInterface with force true disconnects a kernel driver bound to the
                // interface. When opening or claiming fails, the search moves on to the next
                // interface and device.
                if (opened != null && opened.claimInterface(usbInterface, true)) {
                    connection = opened;
                    printerInterface = usbInterface;
                    endpointOut = out;
                    inited = true;
                    Log.info(TAG, "printer opened %s", device.getDeviceName());
                    return;
                }
            }
        }
        Log.info(TAG, "no usb printer");
    }

    /**
     * Sends data to the printer; the number of bytes sent, or a value <= 0 on failure.
     */
    public synchronized int print(byte[] data) {
        if (!inited || connection == null || data == null) {
            return -1;
        }
        // Sends the whole array in one call with a 3000 ms timeout and returns the byte count, or
        // a negative value on error.
        int sent = connection.bulkTransfer(endpointOut, data, data.length, TIMEOUT_MS);
        // Only a negative result tears the printer down; zero is returned to the caller but leaves
        // the connection open.
        if (sent < 0) {
            Log.error(TAG, "print failed, closing printer");
            connection.releaseInterface(printerInterface);
            connection.close();
            connection = null;
            inited = false;
        }
        return sent;
    }
}
