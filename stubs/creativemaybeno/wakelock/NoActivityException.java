// Stand-in for the Flutter "wakelock" plugin's exception (pub package wakelock, not served): thrown by
// a wakelock call made while no activity is attached to the plugin.
package creativemaybeno.wakelock;

public class NoActivityException extends Exception {

    public NoActivityException() {
        super("wakelock needs an attached activity");
    }
}
