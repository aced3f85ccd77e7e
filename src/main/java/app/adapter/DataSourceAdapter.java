package app.adapter;

import app.pay.PayInfoProvider;
import app.pay.WxPayService;

/**
 * Exposes the WxPayService interface and is built from a PayInfoProvider given at construction.
 */
public class DataSourceAdapter implements WxPayService {

    public DataSourceAdapter(PayInfoProvider providerType) {
    }

}
