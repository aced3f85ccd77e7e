// Stand-in for the iData PDA ROM's android.os.IScanListener (part of that vendor's ROM, not served): how the
// ROM's scan service hands on a scan.
package android.os;

public interface IScanListener {
    void onScanResults(String data, int type, long decodeTime, long keyDownTime, String imagePath);
}
