/*
 * Chooses an OAID provider from the ROM and device brand and returns the first match. The checks
 * run in fixed order: EMUI or Huawei, MIUI, Oppo, Vivo, Flyme, then the exact ROM names ONEPLUS,
 * SAMSUNG, LENOVO or MOTOLORA. The Oppo branch and the last three branches also depend on
 * experiment switches that default to true and on the Android version. When nothing applies the
 * result is null, so callers must handle null.
 */
package oaid;

import android.os.Build;
import android.text.TextUtils;

import xmg.mobilebase.putils.RomUtils;

import app.exp.ExpConfigManager;
import app.oaid.HuaweiOaidProvider;
import app.identifier.OplusOpenIdIdentifier;
import app.oaid3.SamsungOaidFetcher;

public class OaidProviderFactory {

    public static BaseOaidProvider create() {
        if (RomUtils.isEmui() || isHuaweiDevice()) {
            return new HuaweiOaidProvider();
        }
        if (RomUtils.isMiui()) {
            return new oaid2.OaidProvider();
        }

        if (RomUtils.isOppo()) {
            // Oppo always gets a provider. On SDK 31 or above with the switch on it gets
            // OaidSupplier, otherwise OaidProvider. Short-circuiting means the switch is only read
            // when SDK is above R.
            boolean abEnableOplusOaid = Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ExpConfigManager.getExpProvider().isFlowControl("ab_enable_oplus_oaid_1000", true);
            return abEnableOplusOaid? new identifier.OaidSupplier(): new identifier.OaidProvider();
        }
        if(RomUtils.isVivo()) {
            return new app.oaid4.OaidProvider();
        }
        if(RomUtils.isFlyme()) {
            return new app.oaid2.OaidProvider();
        }
        // In these three name branches, a switch that is off or an SDK below Q falls through to
        // return null. No other branch is tried.
        if("ONEPLUS".equals(RomUtils.getRomName())){
            boolean switchEnable = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_oneplus_oaid_5190", true);
            if(switchEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return new OplusOpenIdIdentifier();
            }
        }else if ("SAMSUNG".equals(RomUtils.getRomName())){
            boolean switchEnable = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_samsung_oaid_5190", true);
            if(switchEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return new SamsungOaidFetcher();
            }
        } else if("LENOVO".equals(RomUtils.getRomName()) || "MOTOLORA".equals(RomUtils.getRomName())){
            boolean switchEnable = ExpConfigManager.getExpProvider().isFlowControl("ab_enable_lenovo_oaid_5190", true);
            if(switchEnable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return new lenovo.LenovoOaidProvider();
            }
        }
        return null;
    }

    /**
     * Checks whether the brand, or else the manufacturer, starts with "huawei".
     */
    public static boolean isHuaweiDevice(){
        try {
            String brand = android.os.Build.BRAND;
            // The manufacturer is checked only when the brand is empty or does not start with
            // "huawei". For example, brand "HONOR" with manufacturer "HUAWEI" gives true.
            // Lower-casing uses the default locale.
            if(TextUtils.isEmpty(brand)|| !brand.toLowerCase().startsWith("huawei")){
                String manufacturer =  android.os.Build.MANUFACTURER;
                if (TextUtils.isEmpty(manufacturer)|| !manufacturer.toLowerCase().startsWith("huawei")){
                    return false;
                }
            }
        } catch (Throwable e) {
            // Any Throwable while reading Build fields counts as not Huawei.
            return false;
        }
        return true;
    }

}
