package com.tencent.mmkv;

/**
 * Stand-in for the maker's MMKV fork class of the same name (not in the public MMKV library): the
 * result of a string read or write together with its result code. Code 0 means the operation
 * succeeded; putDataState tells whether the value was read or written; responseData holds the
 * string read (or written).
 */
public class MMKVDataWithCode {

    private int code;
    private String responseData;
    private boolean putDataState;

    public MMKVDataWithCode() {
    }

    MMKVDataWithCode(int code, String responseData, boolean putDataState) {
        this.code = code;
        this.responseData = responseData;
        this.putDataState = putDataState;
    }

    public int getCode() {
        return code;
    }

    public String getResponseData() {
        return responseData;
    }

    public boolean isPutDataState() {
        return putDataState;
    }

    @Override
    public String toString() {
        return "MMKVDataWithCode{code=" + code + ", putDataState=" + putDataState + "}";
    }
}
