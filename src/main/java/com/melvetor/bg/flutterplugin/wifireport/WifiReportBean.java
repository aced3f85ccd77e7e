/*
 * The JSON body of the position report: WifiReportPlugin fills bizType, bizParams, model and
 * wifiInfoList and serializes the object with Gson. Gson uses the field names as JSON keys, so
 * renaming a field changes the request body.
 */
package com.melvetor.bg.flutterplugin.wifireport;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class WifiReportBean implements Serializable {

  private static final long serialVersionUID = 4730471302093777691L;
  public int bizType;
  public Map<String, String> bizParams;
  public String model;
  public GpsInfo gpsInfo;
  public List<WifiInfo> wifiInfoList;

  public static class GpsInfo implements Serializable{
    private static final long serialVersionUID = 7298679012332604292L;
    public String longitude;
    public String latitude;
    public String accuracy;
    public String provider;
    public long locationTime;
  }

  public static class WifiInfo implements Serializable{
    private static final long serialVersionUID = -6180149870548246444L;
    public String bssid;
    public String ssid;
    /**
     * Copied from ScanResult.level, the signal strength in dBm, widened from int to long.
     */
    public long level;
  }
}
