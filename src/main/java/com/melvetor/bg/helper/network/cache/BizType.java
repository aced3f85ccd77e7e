package com.melvetor.bg.helper.network.cache;

/**
 * The business a cached request belongs to; its name() is stored with the request.
 */
public enum BizType {
    LocationReport
}
