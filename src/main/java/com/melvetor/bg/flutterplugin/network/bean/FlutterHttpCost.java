/*
 * A plain holder for per-phase request durations in milliseconds.
 */
package com.melvetor.bg.flutterplugin.network.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class FlutterHttpCost implements Serializable {

    /**
     * Each field stays at -1 until a measured value is assigned.
     */
    public long totalCost = -1L;;
    public long netCost = -1L;;
    public long serverCost = -1L;
    public long netTransCost = -1L;
    public long preHandleCost = -1L;
    public long handleRespCost = -1L;
}
