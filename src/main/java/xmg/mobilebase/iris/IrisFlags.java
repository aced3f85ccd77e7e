/*
 * Three public boolean switches, all set to false by the constructor.
 */
package xmg.mobilebase.iris;

public class IrisFlags {
    public boolean allowSingle;
    public boolean allowResume;
    public boolean allowCdn;

    public IrisFlags() {
        this.allowSingle = false;
        this.allowResume = false;
        this.allowCdn = false;
    }
}
