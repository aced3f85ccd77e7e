/*
 * Plain holder for a component's id, version string and delay value. Id and version are set only
 * through the three-argument constructor, while delay can change afterwards.
 */
package xmg.mobilebase.almighty.bean;

public class ComponentConfigBean {
    private String id;
    private String version;
    private long delay;

    /**
     * Leaves id and version null and delay at 0.
     */
    public ComponentConfigBean() {

    }

    public ComponentConfigBean(String id, String version, long delay) {
        this.id = id;
        this.version = version;
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public String toString() {
        return "ComponentConfigBean{" +
                "id='" + id + '\'' +
                ", version='" + version + '\'' +
                ", delay=" + delay +
                '}';
    }
}
