/*
 * Single-method callback interface that signals a completion without arguments.
 */
package xmg.mobilebase.arch.config.base.newstartup;

public interface ReadyListener {
    void onCompleted();
}
