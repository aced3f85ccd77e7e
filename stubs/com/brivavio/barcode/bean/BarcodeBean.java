// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): BarcodeBean, the
// result of one scan as the SDK hands it on (and as JSON), with the decoded text, timings and code corners.
package com.brivavio.barcode.bean;

import java.io.Serializable;

public class BarcodeBean implements Serializable {
    public boolean success;
    public int errorCode;
    public String errorMsg;
    public BarcodeDetailsBean result;

    public static class BarcodeDetailsBean implements Serializable {
        public String code;
        public String imageUrl;
        public long[] duration;
        public LocationBean location;
    }

    /** The four corners of the code in the image, each {x, y}. */
    public static class LocationBean implements Serializable {
        public int[] topLeft;
        public int[] topRight;
        public int[] bottomRight;
        public int[] bottomLeft;
    }
}
