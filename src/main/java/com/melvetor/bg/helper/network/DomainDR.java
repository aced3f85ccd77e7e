/*
 * Lists the data regions the app can switch between and maps each one to the Region used by
 * DomainApi.
 */
package com.melvetor.bg.helper.network;

import com.melvetor.bg.mbasic.domain.Region;

public enum DomainDR {
    // 默认线上地址
    cn,
    // 北美
    us,
    // 东亚，对应 Region.HONG_KONG
    ea,
    // 欧洲地区
    eu;

    public Region toRegion() {
        switch (this) {
            case cn:
                return Region.SHANG_HAI;
            case ea:
                return Region.HONG_KONG;
            case us:
                return Region.US;
            case eu:
                return Region.EU;
        }
        // Reached only by a constant without a case above.
        return Region.SHANG_HAI;
    }
}
