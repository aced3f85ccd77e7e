// Stand-in for the Urovo PDA SDK's android.device.ScanManager (part of that vendor's ROM, not served): the
// handle on the device's scan engine, whose results come as broadcasts. This machine has no scan engine:
// openScanner() fails and no scan broadcast ever comes.
package android.device;

public class ScanManager {
    private int outputMode;

    public boolean openScanner() {
        return false;
    }

    public boolean closeScanner() {
        return false;
    }

    /** 0: results as broadcast intents, 1: typed into the focused field. */
    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public int getOutputMode() {
        return outputMode;
    }
}
