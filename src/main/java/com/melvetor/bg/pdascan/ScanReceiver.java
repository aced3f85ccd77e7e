/*
 * Passes each non-null broadcast Intent to the PdaScanManager singleton's parseScanResult.
 * getScanAction picks the broadcast action from ROM checks and falls back to a default action, and
 * PdaScanManager builds its receiver filter from that action on resume.
 */
package com.melvetor.bg.pdascan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvetor.bg.base.util.RomUtil;
import com.melvetor.bg.mbasic.logger.Log;

public class ScanReceiver extends BroadcastReceiver {

    /**
     * The checks run in order, so a device matching more than one ROM check gets the earlier
     * action.
     */
    public static String getScanAction() {
        if (RomUtil.isIdata()) {
            return "android.intent.action.SCANRESULT";
        } else if (RomUtil.isSunmi()) {
            return "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED";
        } else if (RomUtil.isJingdong()) {
            return "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST";
        }
        return "android.intent.ACTION_DECODE_DATA";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            PdaScanManager.getInstance().parseScanResult(intent);
        } else {
            Log.error("ScanReceiver", "receive but intent is null");
        }
    }
}
