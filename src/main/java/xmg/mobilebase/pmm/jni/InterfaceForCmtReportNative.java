package xmg.mobilebase.pmm.jni;

import androidx.annotation.Keep;

import java.nio.ByteBuffer;

import cmt.CmtCallback;

@Keep
public class InterfaceForCmtReportNative {
    static private final String TAG = "PMM.CmtReportNative";

    /**
     * Called from native code; hands the report data to the callback registered in CmtReporter, if any.
     */
    @Keep
    static public void makeReportDataAndSend(String tableName, ByteBuffer[] data, int dataType, long dataLength, String time) {
        CmtCallback cmtCallback = CmtReporter.getCallback();
        // With no callback registered the report data is dropped without any log.
        if (cmtCallback != null) {
            cmtCallback.onReportData(tableName, data, dataType, dataLength, time);
        }
    }

}
