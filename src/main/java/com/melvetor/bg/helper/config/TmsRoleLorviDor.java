package com.melvetor.bg.helper.config;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Holds a role list plus per-manufacturer values with a common fallback, all as strings.
 * TmsRoleLorviDorV2 has the same shape with typed values.
 */
public class TmsRoleLorviDor implements Serializable {
    public List<String> roles;
    public Map<String, String> manu;
    public String commonManu;

    public TmsRoleLorviDor(List<String> roles, Map<String, String> manu,String commonManu) {
        this.roles = roles;
        this.manu = manu;
        this.commonManu = commonManu;
    }

    @Override
    public String toString() {
        return "TmsRoleLorviDor{" +
                "roles=" + roles +
                ", manu=" + manu +
                ", commonManu='" + commonManu + '\'' +
                '}';
    }
}
