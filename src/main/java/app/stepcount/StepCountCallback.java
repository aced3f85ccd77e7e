package app.stepcount;

/**
 * Told of the confirmed step total whenever StepCounter changes it.
 */
public interface StepCountCallback {
    void onStepCountChanged(int stepCount);
}
