/*
 * Holds a minimum and maximum version, both -1 until set; only the minimum has a setter, which
 * returns this for chaining.
 */
package xmg.mobilebase.app_upgrade;

public class VersionRange {
  private int minVersion;
  private int maxVersion = -1;

  public VersionRange() {
    this.minVersion = -1;
  }

  public int getMaxVersion() {
    return this.maxVersion;
  }

  public int getMinVersion() {
    return this.minVersion;
  }

  public VersionRange setMinVersion(int minVersion) {
    this.minVersion = minVersion;
    return this;
  }
}
