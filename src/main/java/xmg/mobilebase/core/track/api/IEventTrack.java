package xmg.mobilebase.core.track.api;

import android.content.Context;

import java.util.Map;

/**
 * Event tracking: a builder per event collects its parameters and the operation, then tracks it.
 */
public interface IEventTrack {

    Builder newBuilder(Context context);

    enum Op {
        EVENT
    }

    interface Builder<T> {

        Builder append(String key, int value);

        Builder append(String key, String value);

        default Builder appendInt(String key, int value) {
            return append(key, value);
        }

        Builder op(Op op);

        Builder reset();

        Map<String, String> getParams();

        /**
         * Sends the event built so far; a builder that keeps nothing sends nothing.
         */
        default void track() {
        }
    }
}
