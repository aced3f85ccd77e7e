/*
 * Returns one fixed long constant and ignores the bandwidth meter passed in.
 */
package exoplayer;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class BandwidthMeterUtil {

    public static long unsetBitrate(BandwidthMeter bandwidthMeter) {
        return -9223372036854775807L;

    }

}
