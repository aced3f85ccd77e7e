// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): StatusCallback,
// how Decoder reports its connection to the vendor's decode service.
package com.brivavio.decoder;

public interface StatusCallback {
    void onConnectSuccess();

    void onConnectFailed();

    void onDisconnect();

    void onDecoderInit(int status);
}
