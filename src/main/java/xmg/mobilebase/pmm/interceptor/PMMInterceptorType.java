package xmg.mobilebase.pmm.interceptor;

/**
 * Kinds of interceptor that may change custom reports before they are built
 * (PMMReporter.registerInterceptor); each can be switched off by the report config.
 */
public enum PMMInterceptorType {
    /**
     * Adds the experiment tag (ab_tag) of the running experiments.
     */
    EXP("exp");

    private final String value;

    PMMInterceptorType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
