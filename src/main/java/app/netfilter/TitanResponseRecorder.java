package app.netfilter;

import androidx.annotation.Nullable;

import log.Logger;
import xmg.mobilebase.basiccomponent.titan.api.TitanApiResponse;

/**
 * Records the outcome of each request answered over the Titan long link in the log: code,
 * success and Titan's detail model when it sent one.
 */
public final class TitanResponseRecorder {

    private static final String TAG = "TitanResponseRecorder";

    private TitanResponseRecorder() {
    }

    public static void record(@Nullable TitanApiResponse response) {
        if (response == null) {
            Logger.i(TAG, "titan response: none");
            return;
        }
        Logger.i(TAG, "titan response: code=%d, successful=%s, detail=%s",
                response.getCode(), response.isSuccessful(), response.getTitanDetailModel());
    }
}
