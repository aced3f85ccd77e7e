/*
 * Serializable device record of an OTA version and a serial string, where generateValidInfo treats
 * -1 as no version.
 */
package com.melvetor.bg.mbasic.solratia_mdmcpgimpl;

import android.text.TextUtils;

import java.io.Serializable;

public class MdmInfo implements Serializable {

    private static final long serialVersionUID = 6037235263160736056L;

    public long otaVersion = -1;

    public String sn;

    /**
     * Merges only usable values from info: an empty sn or an otaVersion of -1 keeps the current
     * field, so merging {otaVersion 5, sn null} changes only otaVersion, and a null info changes
     * nothing.
     */
    public void generateValidInfo(MdmInfo info) {
        if (info != null) {
            if (!TextUtils.isEmpty(info.sn)) {
                this.sn = info.sn;
            }
            if (info.otaVersion > -1) {
                this.otaVersion = info.otaVersion;
            }
        }
    }

    @Override
    public String toString() {
        return "MdmInfoV2{" +
                "otaVersion=" + otaVersion +
                ", sn='" + sn + '\'' +
                '}';
    }

}
