/*
 * Holds one tracking-log pattern as a Gson-mapped, serializable record of page, page element, op
 * and sub-op strings. The setters are annotated non-null, but Gson fills fields directly, so any
 * field may be null after parsing when its JSON key is missing.
 */
package xmg.mobilebase.arch.config.internal.abexp;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ABExpTrackModel implements Serializable {

    @SerializedName("page_sn")
    private String pageSn;

    @SerializedName("page_el_sn")
    private String pageElSn;

    @SerializedName("op")
    private String op;

    @SerializedName("sub_op")
    private String subOp;

    public String getOp() {
        return op;
    }

    public String getPageElSn() {
        return pageElSn;
    }

    public String getPageSn() {
        return pageSn;
    }

    public String getSubOp() {
        return subOp;
    }

    public void setOp(@NonNull String op) {
        this.op = op;
    }

    public void setPageElSn(@NonNull String pageElSn) {
        this.pageElSn = pageElSn;
    }

    public void setPageSn(@NonNull String pageSn) {
        this.pageSn = pageSn;
    }

    public void setSubOp(@NonNull String subOp) {
        this.subOp = subOp;
    }

    /**
     * Shown inside AbExpTrackConfigModel.toString through its matchLogList.
     */
    @Override
    public String toString() {
        return "ABExpTrackModel{" +
                "pageSn='" + pageSn + '\'' +
                ", pageElSn='" + pageElSn + '\'' +
                ", op='" + op + '\'' +
                ", subOp='" + subOp + '\'' +
                '}';
    }
}
