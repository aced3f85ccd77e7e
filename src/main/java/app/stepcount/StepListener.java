package app.stepcount;

/**
 * Told of each step a detector finds (AccelerometerStepDetector to StepCounter).
 */
public interface StepListener {
    void onStep();
}
