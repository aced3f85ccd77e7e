/*
 * Holds the top-level report envelope that Gson writes under the annotated keys, filled through a
 * small builder; platform is always preset to ANDROID, and msg has no setter here.
 */
package xmg.mobilebase.apm.common.protocol;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * Keeps the class and its fields from being removed or renamed by code shrinking, so Gson's
 * reflective field lookup still finds them.
 */
@Keep
public class BaseReportInfo {
    @SerializedName("platform")
    private String platform = "ANDROID";

    @SerializedName("msgType")
    private String msgType;

    @SerializedName("payload")
    private String payload;

    @SerializedName("traceId")
    private String traceId;

    @SerializedName("msg")
    private String msg;

    /**
     * The private constructor creates the single wrapped instance, each setter writes straight
     * into it, and build hands back that same instance rather than a copy.
     */
    public static class BaseReportInfoBuilder {
        BaseReportInfo info;

        private BaseReportInfoBuilder() {
            info = new BaseReportInfo();
        }

        public static BaseReportInfoBuilder create() {
            return new BaseReportInfoBuilder();
        }

        public BaseReportInfo build() {
            return info;
        }

        public BaseReportInfoBuilder setMsgType(String msgType) {
            info.msgType = msgType;
            return this;
        }

        public BaseReportInfoBuilder setPayload(String payload) {
            info.payload = payload;
            return this;
        }

        public BaseReportInfoBuilder setTraceId(String traceId) {
            info.traceId = traceId;
            return this;
        }
    }

}
