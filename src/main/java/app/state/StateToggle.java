/*
 * Declares a boolean state setter, a readiness check and a count getter.
 */
package app.state;

public interface StateToggle {
    void setState(boolean state);

    boolean isReady();

    int getCount();
}
