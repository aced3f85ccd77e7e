package connect;

import androidx.annotation.Nullable;

/**
 * Trace record of one QuickCall request, carried as a tag of the OkHttp request: its ids, the
 * times (elapsed realtime, ms) of each step, the result, and those of a secondary (backup) try.
 */
public class RequestDetail {

    public String requestId;
    public String url;
    /**
     * Null until QuickCall or a backup retry gives the request one.
     */
    public String traceId;
    public boolean traceIdGenerated;
    public boolean optionEnabled;
    public long timeoutMillis;

    public long startTs;
    public long endTs;
    public long finishTs;
    public long recordResultTs;
    public int code;
    public String message;
    public boolean hasSend;
    public boolean notifyOnFinish;

    /**
     * Time spent parsing the body into the result type; -1 until it is parsed.
     */
    public long parseCost = -1;

    public boolean recordSecondary;
    public long secondaryStartTs;
    public long secondaryEndTs;
    public int secondaryCode;
    public String secondaryMessage;

    public long callbackStartTs;
    public long callbackEndTs;
    public long mainThreadStartTs;
    public long mainThreadEndTs;
    public boolean completed;

    @Nullable
    public Config config;

    public RequestDetail() {
    }

    @Nullable
    public Config getConfig() {
        return config;
    }

    @Override
    public String toString() {
        return "RequestDetail{" +
                "requestId='" + requestId + '\'' +
                ", url='" + url + '\'' +
                ", traceId='" + traceId + '\'' +
                ", traceIdGenerated=" + traceIdGenerated +
                ", optionEnabled=" + optionEnabled +
                ", timeoutMillis=" + timeoutMillis +
                ", startTs=" + startTs +
                ", endTs=" + endTs +
                ", finishTs=" + finishTs +
                ", recordResultTs=" + recordResultTs +
                ", code=" + code +
                ", message='" + message + '\'' +
                ", hasSend=" + hasSend +
                ", parseCost=" + parseCost +
                ", recordSecondary=" + recordSecondary +
                ", secondaryStartTs=" + secondaryStartTs +
                ", secondaryEndTs=" + secondaryEndTs +
                ", secondaryCode=" + secondaryCode +
                ", secondaryMessage='" + secondaryMessage + '\'' +
                ", callbackStartTs=" + callbackStartTs +
                ", callbackEndTs=" + callbackEndTs +
                ", mainThreadStartTs=" + mainThreadStartTs +
                ", mainThreadEndTs=" + mainThreadEndTs +
                ", completed=" + completed +
                '}';
    }

    /**
     * Per-request settings a call factory may attach to the record.
     */
    public static class Config {
    }
}
