/*
 * Declares a WxPayService implementation built from a PayInfoProvider, adding no fields or methods
 * of its own.
 */
package app.adapter;

import com.melvetor.bg.pay.PayInfoProvider;
import com.melvetor.bg.pay.WxPayService;

public class DataSourceAdapter implements WxPayService {

    public DataSourceAdapter(PayInfoProvider providerType) {
    }

}
