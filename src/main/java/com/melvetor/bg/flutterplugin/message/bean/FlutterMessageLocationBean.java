/*
 * Location payload whose fields default to zero coordinates, an empty description and no
 * auto-detection.
 */
package com.melvetor.bg.flutterplugin.message.bean;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class FlutterMessageLocationBean implements Serializable {
    public double latitude = 0d;
    public double longitude = 0d;
    public String locationStr = "";
    public boolean isAutoDetect = false;
}
