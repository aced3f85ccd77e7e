/*
 * Serializable record of one Wi-Fi access point, holding its BSSID, SSID, frequency and signal
 * strength. @Keep preserves it under shrinking, and Gson maps signalStrength to the
 * "signal_strength" key while the other fields use their own names.
 */
package com.melvetor.bg.report.wiiflocation;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

@Keep
public class WifiInfo implements Serializable {
  private String bssid;
  private int frequency;

  @SerializedName("signal_strength")
  private int signalStrength;
  private String ssid;

  public String getBssid() {
    return this.bssid;
  }

  public int getFrequency() {
    return this.frequency;
  }

  public int getSignalStrength() {
    return this.signalStrength;
  }

  public String getSsid() {
    return this.ssid;
  }

  public void setBssid(String bssid) {
    this.bssid = bssid;
  }

  public void setFrequency(int frequency) {
    this.frequency = frequency;
  }

  public void setSignalStrength(int signalStrength) {
    this.signalStrength = signalStrength;
  }

  public void setSsid(String ssid) {
    this.ssid = ssid;
  }
}
