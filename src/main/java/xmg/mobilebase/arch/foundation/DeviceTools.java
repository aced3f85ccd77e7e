/*
 * Contract for device-level facts such as brand, model, OS version, screen resolution and network
 * state, readable independent of the Application.
 */
package xmg.mobilebase.arch.foundation;

/**
 * 适用于设备级工具, 即可以独立于 Application的。
 * 
 */
public interface DeviceTools {

  String PLATFORM = "Android";

  String UNKNOWN = "UNKNOWN";

  String brand();

  String model();

  String platform();

  String oSVersion();

  String resolution();

  /**
   * @return string network info
   */
  String simpleNetworkString();

  boolean isConnectedOrConnecting();

  @Deprecated String operator();

}
