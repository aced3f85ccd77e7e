/*
 * Step-counter contract: name, running state, step total, sensitivity and a reset.
 */
package app.stepcount;

public interface Pedometer {
    String getName();

    boolean isRunning();

    int getSteps();

    int getSensitivity();

    void reset();
}
