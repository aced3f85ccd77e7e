/*
 * Turns raw step events into a confirmed step total. Nothing counts until five steps arrive with
 * gaps of at most 3 seconds; those five are then added at once, and each later step in the burst
 * adds one. A gap longer than 3 seconds starts a new burst without lowering the total.
 */
package app.stepcount;

public class StepCounter implements StepListener {
    private int burstCount = 0;              // 连续步数
    private int stepCount = 0;               // 当前总步数
    private long previousTimeMillis = 0;     // 上一次步数检测的时间
    private long currentTimeMillis = 0;      // 当前时间
    private StepCountCallback listener;

    @Override
    public void onStep() {
        previousTimeMillis = currentTimeMillis;
        currentTimeMillis = System.currentTimeMillis();

        // The first call always lands here, because previousTimeMillis starts at 0.
        if ( (currentTimeMillis - previousTimeMillis) > 3000 ) {
            // 间隔太长，重置连续步数
            burstCount = 1;
        }
        else {
            // 只考虑连续运动的情况
            if (burstCount < 4) {
                // 连续步数未达到阈值，暂时不确认步数
                burstCount++;
            }
            else if (burstCount == 4) {
                // 刚到达阈值，确认当前步数
                burstCount++;
                // burstCount is 5 at this point. Steps at 0, 0.5, 1, 1.5 and 2 s raise the total
                // from 0 to 5 on the fifth step.
                stepCount += burstCount;
                notifyListener();
            }
            else {
                // 运动继续中，直接增加步数
                stepCount++;
                notifyListener();
            }
        }
    }

    public void notifyListener() {
        // The callback is optional; with none set, the count still advances silently.
        if (listener != null)
            listener.onStepCountChanged(stepCount);
    }

    public void setListener(StepCountCallback listener) {
        this.listener = listener;
    }
}
