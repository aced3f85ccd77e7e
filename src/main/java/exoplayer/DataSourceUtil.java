/*
 * Supplies an empty, immutable header map for any data source; the argument is never read.
 */
package exoplayer;

import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.Map;

public final class DataSourceUtil {

    public static Map getEmptyResponseHeaders(DataSource dataSource) {
        return Collections.emptyMap();
    }

}
