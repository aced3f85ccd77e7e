package com.melvetor.bg.flutterplugin.native_view.camera;

import io.flutter.plugin.common.MethodCall;

/**
 * The parameters of a takePicture call, kept until the next analysis frame answers it.
 */
class PendingCaptureParams {
    final MethodCall call;
    final byte[] watermarkView;
    final String secretCode;
    final String longitude;
    final String latitude;
    final Integer compressLevel;
    final Double imageWidth;
    final Double imageHeight;
    final Integer position;
    final boolean imageMaxSizeOpt;

    PendingCaptureParams(MethodCall call, byte[] watermarkView, String secretCode, String longitude, String latitude,
                         Integer compressLevel, Double imageWidth, Double imageHeight, Integer position,
                         boolean imageMaxSizeOpt) {
        this.call = call;
        this.watermarkView = watermarkView;
        this.secretCode = secretCode;
        this.longitude = longitude;
        this.latitude = latitude;
        this.compressLevel = compressLevel;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.position = position;
        this.imageMaxSizeOpt = imageMaxSizeOpt;
    }
}
