package com.melvetor.bg.mbasic.push.base;

/**
 * Vendor push channels; strName is the name the server and the token store use.
 */
public enum ChannelType {
    HUAWEI("huawei"),
    OPPO("oppo"),
    VIVO("vivo"),
    XIAOMI("xiaomi");

    private final String strName;

    ChannelType(String strName) {
        this.strName = strName;
    }

    public String getStrName() {
        return strName;
    }
}
