/*
 * Runnable that applies the manager's scan settings, letting initScanner run them on a ThreadUtil2
 * worker after a successful open.
 */
package com.melvetor.bg.pdascan.device.brivavio;

import com.melvetor.bg.mbasic.logger.Log;

class ScanSettingsTask implements Runnable {

    @Override
    public void run() {
        Log.info("CpgBrivavioBarcodeManager", "init scan settings sub thread");
        this.outer.applyScanSettings();
    }

    final CpgBrivavioBarcodeManager outer;

    ScanSettingsTask(CpgBrivavioBarcodeManager outer) {
        this.outer = outer;
    }
}
