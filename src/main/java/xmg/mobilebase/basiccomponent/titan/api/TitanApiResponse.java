/*
 * Carries the result of a Titan channel request back between processes as a Parcelable. It holds
 * the status code, headers, body, the originating TitanApiRequest and a TitanDetailModel. It is
 * assembled through the nested Builder, where bodyBytes records the body length and withIPCBuffer
 * can then move the body into an IPCBuffer named after the request's url path. Parcel writing and
 * reading mirror each other field by field. The isUseIPCBuffer byte chooses whether an IPCBuffer
 * or a raw array ends the parcel, and getBodyBytes returns whichever one holds the body.
 */
package xmg.mobilebase.basiccomponent.titan.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import log.Logger;

import xmg.mobilebase.net_base.basiccomponent.networkutility.IPCBuffer;
import xmg.mobilebase.basiccomponent.titan.TitanConfigManager;
import xmg.mobilebase.basiccomponent.titan.util.UrlUtils;

public final class TitanApiResponse implements Parcelable {
    private static final String TAG = "TitanApiResponse";
    final TitanApiRequest request;
    final TitanDetailModel titanDetailModel;
    final int code;
    final String networkOptExpModelJson;
    final HashMap<String, ArrayList<String>> headers;

    boolean isGizpCompressed = false;
    /**
     * 通道网络请求是否正确响应
     */
    boolean isValidResp = true;
    /**
     * 响应数据长度
     */
    int bytesLength;

    /**
     * When true, the body is in ipcBuffer and bodyBytes is null.
     */
    boolean isUseIPCBuffer;
    @Nullable
    IPCBuffer ipcBuffer;
    @Nullable
    byte[] bodyBytes;

    public static final Creator<TitanApiResponse> CREATOR = new Creator<TitanApiResponse>() {
        @Override
        public TitanApiResponse createFromParcel(Parcel in) {
            return new TitanApiResponse(in);
        }

        @Override
        public TitanApiResponse[] newArray(int size) {
            return new TitanApiResponse[size];
        }
    };

    /**
     * Copies builder values by reference, so the header map and body array are shared with the
     * builder.
     */
    TitanApiResponse(Builder builder) {
        this.request = builder.request;
        this.titanDetailModel = builder.titanDetailModel;
        this.code = builder.code;
        this.networkOptExpModelJson = builder.networkOptExpModelJson;
        this.headers = builder.headers;
        this.isGizpCompressed = builder.isGizpCompressed;
        this.isValidResp = builder.isValidResp;
        this.bytesLength = builder.bytesLength;
        this.bodyBytes = builder.bodyBytes;
        this.ipcBuffer = builder.ipcBuffer;
        this.isUseIPCBuffer = builder.useIPCBuffer;
    }

    @Nullable
    public byte[] getBodyBytes() {
        // Reads through the IPCBuffer when the body was moved there; otherwise returns the raw
        // array, which may be null.
        if (isUseIPCBuffer && ipcBuffer != null)
            return ipcBuffer.getBytes();
        return bodyBytes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The originating request is nested as its own parcelable, using TitanApiRequest's
        // writeToParcel.
        dest.writeParcelable(request, flags);
        dest.writeParcelable(titanDetailModel, flags);
        dest.writeInt(code);
        dest.writeString(networkOptExpModelJson);
        dest.writeMap(headers);
        dest.writeByte((byte) (isGizpCompressed ? 1 : 0));
        dest.writeByte((byte) (isValidResp ? 1 : 0));
        // bytesLength is written separately, so the length survives even when the body travels in
        // an IPCBuffer and bodyBytes is null.
        dest.writeInt(bytesLength);

        dest.writeByte((byte) (isUseIPCBuffer ? 1 : 0));
        if (isUseIPCBuffer) {
            dest.writeParcelable(ipcBuffer, flags);
        } else
            dest.writeByteArray(bodyBytes);
    }

    protected TitanApiResponse(Parcel in) {
        // Reads in the same order writeToParcel wrote. The nested request and detail model are
        // restored with their own class loaders.
        this.request = in.readParcelable(TitanApiRequest.class.getClassLoader());
        this.titanDetailModel = in.readParcelable(TitanDetailModel.class.getClassLoader());
        this.code = in.readInt();
        this.networkOptExpModelJson = in.readString();
        this.headers = in.readHashMap(HashMap.class.getClassLoader());
        this.isGizpCompressed = in.readByte() != 0;
        this.isValidResp = in.readByte() != 0;
        this.bytesLength = in.readInt();
        this.isUseIPCBuffer = in.readByte() != 0;
        if (isUseIPCBuffer)
            this.ipcBuffer = in.readParcelable(IPCBuffer.class.getClassLoader());
        else
            this.bodyBytes = in.createByteArray();
    }


    public static Builder with() {
        return new Builder();
    }

    public int code() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return code;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    public String getNetworkOptExpModelJson() {
        return networkOptExpModelJson;
    }

    public TitanApiRequest getRequest() {
        return request;
    }

    public TitanDetailModel getTitanDetailModel() {
        return titanDetailModel;
    }

    public boolean isSuccessful() {
        // Only 2xx codes count as success. Example: the builder default of -1 and a code of 304
        // both return false.
        return code >= 200 && code < 300;
    }


    public TitanApiRequest request() {
        return request;
    }

    @Override
    public String toString() {
        // Leaves out the body bytes and detail model; the nested request prints through its own
        // toString.
        return "TitanApiResponse{" +
                "code=" + code +
                ", headers=" + headers +
                ", request=" + request +
                '}';
    }

    public static class Builder {
        @Nullable
        TitanApiRequest request;
        TitanDetailModel titanDetailModel;
        /**
         * Stays -1 unless code() is called, which isSuccessful treats as a failure.
         */
        int code = -1;
        String networkOptExpModelJson = "";
        HashMap<String, ArrayList<String>> headers = new HashMap<>();
        boolean isGizpCompressed = false;
        boolean isValidResp = true;
        int bytesLength;
        @Nullable
        byte[] bodyBytes;
        boolean useIPCBuffer = false;
        IPCBuffer ipcBuffer;


        public Builder() {
        }

        public Builder bodyBytes(byte[] bodyBytes) {
            // Keeps bytesLength in step with the array: null gives 0, and a 512-byte body gives
            // 512.
            this.bodyBytes = bodyBytes;
            if (this.bodyBytes != null)
                bytesLength = this.bodyBytes.length;
            else
                bytesLength = 0;
            return this;
        }

        public TitanApiResponse build() {

            // A missing request is only logged at debug level. The response is still built, and
            // withIPCBuffer will not have moved the body.
            if (request == null)
                Logger.d(TAG, "TitanApiResponse request null.");

            TitanApiResponse response = new TitanApiResponse(this);

            return response;
        }

        /**
         * 复制非空key及其非空value列表
         */
        public Builder headers(@Nullable HashMap<String, ArrayList<String>> headers) {
            // A null argument keeps the current map. Otherwise the map is replaced by a filtered
            // copy in which empty keys and null value lists are dropped and each kept list is
            // copied.
            if (headers != null) {
                HashMap<String, ArrayList<String>> tempHeaders = new HashMap<>();
                for (String key : headers.keySet()) {
                    if (!TextUtils.isEmpty(key) && headers.get(key) != null)
                        tempHeaders.put(key, new ArrayList<>(headers.get(key)));
                }

                this.headers = tempHeaders;
            }

            return this;
        }

        /**
         * 响应数据体改用IPCBuffer传递
         */
        public Builder withIPCBuffer() {
            // Needs both request() and bodyBytes() to be called first, because the buffer name
            // comes from the request url's path. Example: "/api/user/info" gives "api_user_info".
            // bytesLength is left unchanged, so it still reports the original body size after the
            // bytes move into the buffer.
            if (bodyBytes != null && request != null) {
                String path = UrlUtils.getPathFromUrl(request.getUrl());
                String bufferName = "";
                if (path != null)
                    bufferName = path.replaceFirst("/", "").replaceAll("/", "_");
                ipcBuffer = new IPCBuffer(bufferName, bodyBytes, TitanConfigManager.getIPCBufferThresholdValue());

                useIPCBuffer = true;
                bodyBytes = null;
            }

            return this;
        }

        /**
         * Seeds a builder from an existing response, including its IPCBuffer state. The header map
         * and body array are shared by reference.
         */
        Builder(TitanApiResponse response) {
            this.request = response.request;
            this.titanDetailModel = response.titanDetailModel;
            this.code = response.code;
            this.networkOptExpModelJson = response.networkOptExpModelJson;
            this.headers = response.headers;
            this.isGizpCompressed = response.isGizpCompressed;
            this.isValidResp = response.isValidResp;
            this.bytesLength = response.bytesLength;
            this.bodyBytes = response.bodyBytes;
            this.ipcBuffer = response.ipcBuffer;
            this.useIPCBuffer = response.isUseIPCBuffer;
        }


        public Builder code(int code) {

            this.code = code;
            return this;
        }

        public Builder isGizpCompressed(boolean isGizpCompressed) {

            this.isGizpCompressed = isGizpCompressed;
            return this;
        }

        public Builder isValidResp(boolean isValidResp) {

            this.isValidResp = isValidResp;
            return this;
        }

        public Builder networkOptExpModelJson(@NonNull String networkOptExpModelJson) {

            this.networkOptExpModelJson = networkOptExpModelJson;
            return this;
        }

        public Builder removeHeader(String name) {

            headers.remove(name);
            return this;
        }

        public Builder request(TitanApiRequest request) {
            this.request = request;
            return this;
        }

        public Builder titanDetailModel(TitanDetailModel titanDetailModel) {
            this.titanDetailModel = titanDetailModel;
            return this;
        }
    }
}
