package cmt;

import java.nio.ByteBuffer;

/**
 * Receives the batches the native collector wants uploaded (InterfaceForCmtReportNative).
 */
public interface CmtCallback {
    void onReportData(String tableName, ByteBuffer[] data, int dataType, long dataLength, String time);
}
