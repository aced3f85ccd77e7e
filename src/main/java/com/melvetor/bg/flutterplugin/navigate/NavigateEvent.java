/*
 * Carries an intent's data string from NavigateHelper to the plugin's subscriber.
 */
package com.melvetor.bg.flutterplugin.navigate;

class NavigateEvent {
    String url;

    public NavigateEvent(String url) {
        this.url = url;
    }
}
