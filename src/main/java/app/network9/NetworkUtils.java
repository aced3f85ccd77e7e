/*
 * Reads the server-side cost from the response's timing header. Returns defVal when the response,
 * the header or the field is missing.
 */
package app.network9;

import log.Logger;
import okhttp3.Response;

import xmg.mobilebase.putils.NumberUtils;

public class NetworkUtils {


    public static long parseServerCost(Response response, long defVal) {
        if (response != null) {
            final String header = response.header("yak-timeinfo");
            try {
                if (header != null && !header.isEmpty()) {
                    // The header is split on literal pipes and the second field is parsed, e.g.
                    // "a|42|b" gives 42. "42" alone has one part and gives defVal.
                    final String[] parts = header.split("\\|");
                    if (parts.length >= 2) {
                        return NumberUtils.parseLong(parts[1], defVal);
                    }
                }
            } catch (Exception e) {
                Logger.e("NetworkUtils", "parseSeverCost " + header, e);
            }
        }
        return defVal;
    }


}
