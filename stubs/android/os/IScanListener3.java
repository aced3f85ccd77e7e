// Stand-in for the iData PDA ROM's android.os.IScanListener3 (part of that vendor's ROM, not served): the newer
// scan callback, one JSON result per scan.
package android.os;

public interface IScanListener3 {
    void onScanResults(String result);
}
