package xmg.mobilebase.apm.caton;

/**
 * A named span that holds a start time and an end time.
 */
public class FrameSpan {

  private String name;
  private long startTime;
  private long endTime;

  public FrameSpan(String name, long startTime) {
    this.name = name;
    this.startTime = startTime;
  }

  public void updateTimes(long startTime, long endTime) {
    this.startTime = startTime;
    this.endTime = endTime;
  }

  /**
   * Reuses the span under a new name and start time, and sets the end time back to 0.
   */
  public void reset(String name, long startTime) {
    this.name = name;
    this.startTime = startTime;
    this.endTime = 0;
  }

  /**
   * With this constructor, the start time and end time both stay 0.
   */
  public FrameSpan(String name) {
    this.name = name;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getName() {
    return name;
  }

  public void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  public long getStartTime() {
    return this.startTime;
  }
}
