/*
 * Listener that receives a lower and an upper long bound in one call.
 */
package app.callback4;

public interface RangeListener {

    void onRange(long fromLower, long fromUpper);

}
