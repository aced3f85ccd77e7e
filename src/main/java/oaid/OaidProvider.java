/*
 * Contract for a vendor OAID source, set up with a Context and queried through getOaid.
 */
package oaid;

import android.content.Context;

public interface OaidProvider {

    void init(Context context);

    String getOaid();
}
