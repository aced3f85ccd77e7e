/*
 * Mutable holder for the details of one retry: retry type, fetch type, URL, cost time, retry
 * count, and an exception description and code. Callers fill it field by field through the setters
 * and read it back through the getters or toString.
 */
package app.cdn;

import app.cdn3.UrlUtils2;

public class RetryParams {
    /**
     * 重试类型
     */
    private String retryType;

    /**
     * 下载方式
     */
    public String fetchType;

    /**
     * 重试url
     */
    private String retryUrl;

    /**
     * 耗时
     */
    private long costTime;

    /**
     * 重试次数
     */
    private int retryTimes;

    /**
     * 异常描述
     */
    private String exceptionDesc;

    /**
     * 异常码
     */
    private int exceptionCode;

    public long getCostTime() {
        return costTime;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }

    public String getFetchType() {
        return fetchType;
    }

    /**
     * Returns only the host part, extracted by UrlUtils2.getHost, while the setter stores the full
     * URL and toString prints that full URL. Code that needs the complete retry URL cannot get it
     * from this getter.
     */
    public String getRetryUrl() {
        return UrlUtils2.getHost(retryUrl);
    }

    public String getRetryType() {
        return retryType;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public void setExceptionCode(int exceptionCode) {
        this.exceptionCode = exceptionCode;
    }

    public void setExceptionDesc(String exceptionDesc) {
        this.exceptionDesc = exceptionDesc;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    /**
     * retryTimes has no getter, so the value set here can only be read back through toString.
     */
    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setRetryType(String retryType) {
        this.retryType = retryType;
    }

    public void setRetryUrl(String retryUrl) {
        this.retryUrl = retryUrl;
    }

    /**
     * costTime and exceptionCode are printed inside quotes even though they are numbers, for
     * example costTime='120'. Any parser of this text must allow for those quotes.
     */
    @Override
    public String toString() {
        return "RetryParams{" +
                "retryType='" + retryType + '\'' +
                ", fetchType='" + fetchType + '\'' +
                ", retryUrl='" + retryUrl + '\'' +
                ", costTime='" + costTime + '\'' +
                ", retryTimes=" + retryTimes +
                ", exceptionDesc='" + exceptionDesc + '\'' +
                ", exceptionCode='" + exceptionCode + '\'' +
                '}';
    }
}
