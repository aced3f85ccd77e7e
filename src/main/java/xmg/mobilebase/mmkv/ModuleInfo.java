/*
 * Value object naming one store: moduleName is the MMKV id or SharedPreferences file name,
 * businessId is an optional grouping prefix, and isSupportMultiple selects multi-process mode.
 * equals and hashCode cover all three fields, so two instances with the same values match as map
 * keys.
 */
package xmg.mobilebase.mmkv;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.putils.ObjectUtils;

public class ModuleInfo {
    @Nullable
    private String businessId;
    @NonNull
    private String moduleName;
    private boolean isSupportMultiple;

    /**
     * Leaves businessId null, so createReportKey adds no business prefix for such instances.
     */
    public ModuleInfo(String moduleName, boolean isSupportMultiple) {
        this.moduleName = moduleName;
        this.isSupportMultiple = isSupportMultiple;
    }

    /**
     * MMKVCompat's factories pass the module source name here as businessId and the joined name as
     * moduleName.
     */
    public ModuleInfo(@Nullable String businessId,
                      @NonNull String moduleName,
                      boolean isSupportMultiple) {
        this.businessId = businessId;
        this.moduleName = moduleName;
        this.isSupportMultiple = isSupportMultiple;
    }

    public String getBusinessId() {
        return businessId;
    }

    @NonNull
    public String getModuleName() {
        return moduleName;
    }

    public boolean isSupportMultiple() {
        return isSupportMultiple;
    }

    @Override
    public int hashCode() {
        return ObjectUtils.hashAll(businessId, moduleName, isSupportMultiple);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ModuleInfo that = (ModuleInfo) o;

        return isSupportMultiple == that.isSupportMultiple && ObjectUtils.areEqual(businessId, that.businessId) &&
                ObjectUtils.areEqual(moduleName, that.moduleName);
    }

    /**
     * Used in the log and exception messages that MMKVCompat builds.
     */
    @Override
    public String toString() {
        return "MMKVModuleInfo{" +
                "businessId='" + businessId + '\'' +
                ", moduleName='" + moduleName + '\'' +
                ", isSupportMutile=" + isSupportMultiple +
                '}';
    }
}
