/*
 * Static holder for the Application and its launch time, set at startup through the setters.
 * Before that, getContext and get return null and getLaunchTime returns 0.
 */
package app.config6;

import android.app.Application;
import android.content.Context;

public class AppContext {

    private static Application application;

    private static long launchTime;

    public static Context getContext() {
        return application;
    }

    public static Context get() {
        return application;
    }

    public static long getLaunchTime() {
        return launchTime;
    }

    public static void setApplication(Application application) {
        AppContext.application = application;
    }

    public static void setLaunchTime(long launchTime) {
        AppContext.launchTime = launchTime;
    }

}
