// Stand-in for the iData PDA ROM's android.os.IDataScanListener (part of that vendor's ROM, not served): one
// listener for both forms of scan result.
package android.os;

public interface IDataScanListener {
    void onScanResults(String data, int type, long decodeTime, long keyDownTime, String imagePath);

    void onScanResults3(String result);
}
