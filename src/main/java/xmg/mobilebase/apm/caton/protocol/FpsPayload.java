/*
 * Carries an FPS report's data: a list of per-page frame statistics, the common extra info and a
 * string map of extras. The private constructor leaves FpsPayloadBuilder.create as the only way
 * in. Its setters fill one payload and return the builder for chaining, and build returns that
 * payload; fields never set stay null.
 */
package xmg.mobilebase.apm.caton.protocol;

import androidx.annotation.Keep;

import java.util.List;
import java.util.Map;

import xmg.mobilebase.apm.caton.FpsAndDropFrameInfo;
import xmg.mobilebase.apm.common.protocol.ExtraInfo;

/**
 * Payload of an FPS report: the frame statistics of the pages and the common extra info.
 */
@Keep
public class FpsPayload {
    private List<FpsAndDropFrameInfo> fpsAndDropFrameInfoList;
    private ExtraInfo extraInfo;
    private Map<String, String> extras;

    private FpsPayload() {
    }

    public List<FpsAndDropFrameInfo> getFpsAndDropFrameInfoList() {
        return fpsAndDropFrameInfoList;
    }

    public ExtraInfo getExtraInfo() {
        return extraInfo;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public static class FpsPayloadBuilder {
        private final FpsPayload payload = new FpsPayload();

        private FpsPayloadBuilder() {
        }

        public static FpsPayloadBuilder create() {
            return new FpsPayloadBuilder();
        }

        public FpsPayloadBuilder setFpsAndDropFrameInfoList(List<FpsAndDropFrameInfo> list) {
            payload.fpsAndDropFrameInfoList = list;
            return this;
        }

        public FpsPayloadBuilder setExtraInfo(ExtraInfo extraInfo) {
            payload.extraInfo = extraInfo;
            return this;
        }

        public FpsPayloadBuilder setExtras(Map<String, String> extras) {
            payload.extras = extras;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy. A setter called after build therefore
         * changes the payload already handed out, and calling build twice gives the same object.
         */
        public FpsPayload build() {
            return payload;
        }
    }
}
