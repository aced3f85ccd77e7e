/*
 * Gson-mapped message saying whether the camera with the given id is currently available.
 */
package com.melvetor.bg.flutterplugin.message.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class FlutterMessageCameraAvailableBean implements Serializable {
    @SerializedName("cameraId")
    public String cameraId;
    @SerializedName("available")
    public boolean available;
}
