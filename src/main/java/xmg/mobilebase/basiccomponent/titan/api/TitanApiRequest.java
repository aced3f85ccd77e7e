/*
 * Holds one network request's URL, method, headers, body, timeouts, shard info and long-link
 * options, filled in through the nested Builder and sent between processes as a Parcelable.
 * Builder fields start from defaults (GET, empty strings, no body, zero timeouts), and build()
 * copies them into the request, sharing the same headers map and body array rather than copying
 * them. The body goes either inline as bytes or inside an IPCBuffer, chosen by withIPCBuffer(),
 * and getBodyBytes() reads from whichever one was used. writeToParcel and the Parcel constructor
 * must keep exactly the same field order.
 */
package xmg.mobilebase.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import log.Logger;

import xmg.mobilebase.net_base.basiccomponent.networkutility.IPCBuffer;
import xmg.mobilebase.basiccomponent.titan.TitanConfigManager;
import xmg.mobilebase.basiccomponent.titan.util.UrlUtils;

/**
 * body 支持byte数组，string直接通过getBytes()转bytes。
 */
public final class TitanApiRequest implements Parcelable {
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String OCTET_STREAM = "application/octet-stream";
    private static final String TAG = "TitanApiRequest";
    final String url;
    final String method;
    final String titanChannelHost;
    final boolean onlyUseLongLink;
    final String sourceProcess;
    final String networkOptExpModelJson;
    /**
     * Header name to its list of values; a request made by build() holds the Builder's map itself,
     * not a copy.
     */
    final HashMap<String, ArrayList<String>> headers;
    /**
     * 请求等待连上长链再请求
     */
    final boolean waitLongLink;
    /**
     * 整个请求超时时间
     */
    final long totalTimeout;
    /**
     * 单次连接时间
     */
    final long svrExtTimeout;
    final String shardKey;
    final String shardValue;
    final String shardBizUnit;

    /**
     * Set from Builder.withIPCBuffer() or from a parcel; when true the parcel carries ipcBuffer
     * instead of bodyBytes and getBodyBytes() prefers the buffer.
     */
    final boolean isUseIPCBuffer;
    @Nullable
    IPCBuffer ipcBuffer;
    /**
     * Inline body; postBodyBytesArray stores a zero-length array as null, so null is the usual
     * form of "no body".
     */
    byte[] bodyBytes;

    public static final Creator<TitanApiRequest> CREATOR = new Creator<TitanApiRequest>() {
        @Override
        public TitanApiRequest createFromParcel(Parcel in) {
            return new TitanApiRequest(in);
        }

        @Override
        public TitanApiRequest[] newArray(int size) {
            return new TitanApiRequest[size];
        }
    };


    /**
     * Copies every Builder field except multiset; headers and body are taken by reference, so a
     * later removeHeader() on the same Builder also changes this request's headers.
     */
    TitanApiRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.titanChannelHost = builder.titanChannelHost;
        this.onlyUseLongLink = builder.onlyUseLongLink;
        this.sourceProcess = builder.sourceProcess;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.bodyBytes = builder.bodyBytes;
        this.waitLongLink = builder.waitLongLink;
        this.totalTimeout = builder.totalTimeout;
        this.svrExtTimeout = builder.svrExtTimeout;
        this.shardKey = builder.shardKey;
        this.shardValue = builder.shardValue;
        this.shardBizUnit = builder.shardBizUnit;
        this.isUseIPCBuffer = builder.useIPCBuffer;
        this.ipcBuffer = builder.ipcBuffer;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(method);
        dest.writeString(titanChannelHost);
        dest.writeInt(onlyUseLongLink ? 1 : 0);
        dest.writeString(sourceProcess);
        dest.writeString(this.networkOptExpModelJson);
        dest.writeString(shardKey);
        dest.writeString(shardValue);
        dest.writeString(shardBizUnit);
        dest.writeInt(waitLongLink ? 1 : 0);
        dest.writeLong(totalTimeout);
        dest.writeLong(svrExtTimeout);
        dest.writeMap(headers);
        // The length is only informational: the reader reads and discards it. A 5-byte body writes
        // 5, and a null body writes 0.
        dest.writeInt(bodyBytes != null ? bodyBytes.length : 0);
        // The flag byte tells the reader which body form follows, so only one of ipcBuffer or
        // bodyBytes is written.
        dest.writeByte((byte) (isUseIPCBuffer ? 1 : 0));
        if (isUseIPCBuffer) {
            dest.writeParcelable(ipcBuffer, flags);
        } else
            dest.writeByteArray(bodyBytes);
    }

    /**
     * Rebuilds a request from the exact sequence writeToParcel produced; whichever body field was
     * not written stays null.
     */
    protected TitanApiRequest(Parcel in) {
        this.url = in.readString();
        this.method = in.readString();
        this.titanChannelHost = in.readString();
        this.onlyUseLongLink = in.readInt() == 1;
        this.sourceProcess = in.readString();
        this.networkOptExpModelJson = in.readString();
        this.shardKey = in.readString();
        this.shardValue = in.readString();
        this.shardBizUnit = in.readString();
        this.waitLongLink = in.readInt() == 1;
        this.totalTimeout = in.readLong();
        this.svrExtTimeout = in.readLong();
        this.headers = in.readHashMap(HashMap.class.getClassLoader());
        // body length, not needed when reading
        in.readInt();
        this.isUseIPCBuffer = in.readByte() != 0;
        if (isUseIPCBuffer) {
            ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        } else
            this.bodyBytes = in.createByteArray();
    }

    /**
     * Entry point for a new Builder with its defaults: GET, empty host, process and shard strings,
     * no body, zero timeouts.
     */
    public static Builder with() {
        return new Builder();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the IPCBuffer's bytes when the IPC flag is set and a buffer exists; otherwise
     * returns the inline array, which is null when there is no body.
     */
    public byte[] getBodyBytes() {
        if (isUseIPCBuffer && ipcBuffer != null)
            return ipcBuffer.getBytes();
        return bodyBytes;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    public boolean getOnlyUseLongLink() {
        return onlyUseLongLink;
    }

    public String getShardBizUnit() {
        return shardBizUnit;
    }

    public String getShardKey() {
        return shardKey;
    }

    public String getShardValue() {
        return shardValue;
    }

    public String getSourceProcess() {
        return sourceProcess;
    }

    public long getSvrExtTimeout() {
        return svrExtTimeout;
    }

    public String getTitanChannelHost() {
        return titanChannelHost;
    }

    public long getTotalTimeout() {
        return totalTimeout;
    }

    public String getUrl() {
        return url;
    }

    public boolean isUseIPCBuffer() {
        return isUseIPCBuffer;
    }

    public boolean isWaitLongLink() {
        return waitLongLink;
    }

    @Override
    public String toString() {
        // Body bytes and the IPCBuffer itself are left out; only the IPC flag is shown.
        return "TitanApiRequest{" +
                "url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", titanchannelHost='" + titanChannelHost + '\'' +
                ", onlyUseLongLink='" + onlyUseLongLink + '\'' +
                ", sourceProcess='" + sourceProcess + '\'' +
                ", waitLongLink=" + waitLongLink +
                ", totalTimeout=" + totalTimeout +
                ", svrExtTimeout=" + svrExtTimeout +
                ", headers=" + headers +
                ", shardKey=" + shardKey +
                ", shardValue=" + shardValue +
                ", shardBizUnit=" + shardBizUnit +
                ", networkOptExpModelJson=" + networkOptExpModelJson +
                ", isUseIPCBuffer=" + isUseIPCBuffer +
                '}';
    }

    /**
     * Mutable collector of request settings; each setter returns this for chaining, and build()
     * accepts any combination, including an empty URL.
     */
    public static class Builder {
        String url;
        String method = "GET";
        String titanChannelHost = "";
        boolean onlyUseLongLink = false;
        String sourceProcess = "";
        String networkOptExpModelJson = "";
        /**
         * 即使String, 也直接使用getBytes()转换，保持接口语意一致。
         */
        @Nullable
        byte[] bodyBytes;
        /**
         * Starts as an empty map so removeHeader() works before headers() is ever called.
         */
        HashMap<String, ArrayList<String>> headers = new HashMap<>();

        /**
         * true : 请求等待长链数据到来
         * false  不做等待
         */
        boolean waitLongLink = false;
        //整个请求超时时间
        long totalTimeout = 0;

        //单次连接超时时间
        long svrExtTimeout = 0;

        String shardKey = "";
        String shardValue = "";
        String shardBizUnit = "";


        boolean multiset = false;
        boolean useIPCBuffer = false;
        IPCBuffer ipcBuffer;

        public Builder() {
        }

        public TitanApiRequest build() {
            // An empty URL is only logged at debug level; the request is still built.
            if (TextUtils.isEmpty(url))
                Logger.d(TAG, "url is empty when build!");
            TitanApiRequest request = new TitanApiRequest(this);

            return request;
        }

        /**
         * 复制非空key及其非空value列表
         */
        public Builder headers(@NonNull Map<String, List<String>> headers) {
            // Builds a fresh map and fresh lists so later changes to the caller's map do not leak
            // in; for example {"A":["1"], "":["x"], "B":null} becomes {"A":["1"]}. The result
            // replaces any headers set before rather than merging with them.
            HashMap<String, ArrayList<String>> tempHeaders = new HashMap<>();
            for (String key : headers.keySet()) {
                if (!TextUtils.isEmpty(key) && headers.get(key) != null)
                    tempHeaders.put(key, new ArrayList<>(headers.get(key)));
            }

            this.headers = tempHeaders;
            return this;
        }

        public Builder post(String stringBody) {
            // The method becomes POST even when the text is empty; empty or null text leaves
            // bodyBytes as it was. Non-empty text is encoded with the platform default charset,
            // which is UTF-8 on Android.
            method = "POST";
            if (!TextUtils.isEmpty(stringBody))
                postBodyBytesArray(stringBody.getBytes());
            return this;
        }

        public Builder postBodyBytesArray(byte[] bytesBody) {
            // Switches to POST even when the array is null.
            method = "POST";

            bodyBytes = bytesBody;
            // Keeps one form for "no body": new byte[0] leaves bodyBytes null, so the parcel later
            // writes length 0.
            if (bodyBytes != null && bodyBytes.length == 0)
                bodyBytes = null;
            return this;
        }

        /**
         * 通道内分片信息
         */
        public Builder shardInfo(@NonNull String shardKey, @NonNull String shardValue, @NonNull String shardBizUnit) {

            // All three parts are set together; each defaults to an empty string.
            this.shardKey = shardKey;
            this.shardValue = shardValue;
            this.shardBizUnit = shardBizUnit;
            return this;
        }

        /**
         * 要发送的请求url。
         * 注意：要url中的特殊字符都已经encode好了，本接口不做encode
         */
        public Builder url(String url) {
            if (TextUtils.isEmpty(url))
                Logger.d(TAG, "url is empty!");
            // Stored as given even when empty; withIPCBuffer() and build() check it later.
            this.url = url;
            return this;
        }

        /**
         * 请求体改用IPCBuffer传递
         */
        public Builder withIPCBuffer() {
            // Does nothing unless a body and a URL are already set, so it must be called after
            // url() and post() or postBodyBytesArray().
            if (bodyBytes != null && !TextUtils.isEmpty(url)) {
                String path = UrlUtils.getPathFromUrl(url);
                String bufferName = "";
                if (path != null)
                    bufferName = path.replaceFirst("/", "").replaceAll("/", "_");

                // The threshold is read from TitanConfigManager at this call; bodyBytes is cleared
                // afterwards, so the parcel carries only the buffer.
                ipcBuffer = new IPCBuffer(bufferName, bodyBytes, TitanConfigManager.getIPCBufferThresholdValue());
                useIPCBuffer = true;
                bodyBytes = null;
            }

            return this;
        }

        /**
         * Copy constructor from an existing request; it shares the headers map, body array and
         * IPCBuffer by reference, and multiset is left at false.
         */
        Builder(TitanApiRequest request) {
            this.url = request.url;
            this.method = request.method;
            this.titanChannelHost = request.titanChannelHost;
            this.onlyUseLongLink = request.onlyUseLongLink;
            this.sourceProcess = request.sourceProcess;
            this.networkOptExpModelJson = request.networkOptExpModelJson;
            this.shardKey = request.shardKey;
            this.shardValue = request.shardValue;
            this.shardBizUnit = request.shardBizUnit;
            this.waitLongLink = request.waitLongLink;
            this.totalTimeout = request.totalTimeout;
            this.svrExtTimeout = request.svrExtTimeout;
            this.bodyBytes = request.bodyBytes;
            this.useIPCBuffer = request.isUseIPCBuffer;
            this.ipcBuffer = request.ipcBuffer;
            this.headers = request.headers;
        }

        public Builder get() {
            // Changes only the method; any body already set stays in bodyBytes.
            method = "GET";
            return this;
        }

        public Builder multiset(boolean multiset) {
            this.multiset = multiset;
            return this;
        }

        /**
         * 网络优化实验配置
         */
        public Builder networkOptExpModelJson(@NonNull String networkOptExpModelJson) {

            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        /**
         * 是否只走长链
         */
        public Builder onlyUseLongLink(@NonNull boolean onlyUseLongLink) {

            this.onlyUseLongLink = onlyUseLongLink;
            return this;
        }

        public Builder removeHeader(@NonNull String name) {

            // Removes by exact key; on a Builder made from a request, this map is that request's
            // own.
            headers.remove(name);
            return this;
        }


        /**
         * 来源进程
         */
        public Builder sourceProcess(String sourceProcess) {

            this.sourceProcess = sourceProcess;
            return this;
        }

        public Builder svrExtTimeout(long svrExtTimeout) {

            this.svrExtTimeout = svrExtTimeout;
            return this;
        }

        public Builder titanChannelHost(@NonNull String titanChannelHost) {

            this.titanChannelHost = titanChannelHost;
            return this;
        }

        public Builder totalTimeout(long totalTimeout) {

            this.totalTimeout = totalTimeout;
            return this;
        }

        /**
         * 是否等待长链连接
         */
        public Builder waitLongLink(boolean waitLongLink) {

            this.waitLongLink = waitLongLink;
            return this;
        }
    }
}
