package xmg.mobilebase.irisinterface;

/**
 * How a download connects: straight through OkHttp, or through the CDN client.
 */
public enum IrisConnectType {
    OKHTTP(0),
    CDN(1);

    public final int value;

    IrisConnectType(int value) {
        this.value = value;
    }
}
