package com.melvetor.bg.helper.network.cache.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A request kept for sending later (table cache_request). status 0 = waiting, 1 = being sent.
 */
@Entity(tableName = "cache_request")
public class RequestEntity {
    @PrimaryKey(autoGenerate = true)
    public int _id;
    public String url;
    /**
     * The request headers as a JSON object.
     */
    public String header;
    public String body;
    public long requestTime;
    public String bizType;
    public boolean post;
    public boolean onlyCacheFailed;
    public boolean autoRequest;
    public long updateTime;
    public int status;

    @NonNull
    @Override
    public String toString() {
        return "RequestEntity{_id=" + _id + ", url=" + url + ", bizType=" + bizType + ", post=" + post
                + ", requestTime=" + requestTime + ", updateTime=" + updateTime + ", status=" + status
                + ", onlyCacheFailed=" + onlyCacheFailed + ", autoRequest=" + autoRequest + "}";
    }
}
