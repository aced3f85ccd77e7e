/*
 * Mutable record of a named span with a start time and a frame count. reset reuses an instance for
 * a new name and start with the count back at 0, while updateTimes overwrites start and count
 * together.
 */
package xmg.mobilebase.apm.caton;

public class FrameSpan {

  private String name;
  private long startTime;
  private long frameCount;

  public FrameSpan(String name, long startTime) {
    this.name = name;
    this.startTime = startTime;
  }

  public void updateTimes(long startTime, long frameCount) {
    this.startTime = startTime;
    this.frameCount = frameCount;
  }

  public void reset(String name, long startTime) {
    this.name = name;
    this.startTime = startTime;
    this.frameCount = 0;
  }

  /**
   * startTime and frameCount keep their default of 0 here.
   */
  public FrameSpan(String name) {
    this.name = name;
  }

  public long getFrameCount() {
    return frameCount;
  }

  public String getName() {
    return name;
  }

  public void setFrameCount(long frameCount) {
    this.frameCount = frameCount;
  }

  public long getStartTime() {
    return this.startTime;
  }
}
