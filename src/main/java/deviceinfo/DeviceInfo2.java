/*
 * Read-only contract for app version, identifiers, language and extra parameters.
 */
package deviceinfo;

import java.util.Map;

public interface DeviceInfo2 {
    int getVersionCode2();
    String getVersionName();
    String getBgIdCompat();
    String getImei();
    String getUid();
    String getLanguage();
    Map<String, String> getExtraParams();
}
