package sensor;

/**
 * Both callbacks are empty; subclasses supply the behaviour.
 */
public class SensorSampleTimer extends IntervalCountdown {

    public SensorSampleTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    /**
     * Drops any pending tick and starts a new full duration from now.
     */
    public void restart() {
        cancel();
        start();
    }

}
