package android.app;

import java.lang.reflect.Method;

/**
 * Stand-in for the maker's hidden-API shim android.app.XmgActivityThread (from its prebuilt base
 * library): the application, process and package of the running app, read from the framework's
 * hidden android.app.ActivityThread through reflection, or from the application set by the app.
 */
public final class XmgActivityThread {

    private static volatile Application application;

    private XmgActivityThread() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    /** The application set by the app, else the framework's current application. */
    public static Application getApplication() {
        Application app = application;
        return app != null ? app : currentApplication();
    }

    public static Application currentApplication() {
        return (Application) invoke("currentApplication");
    }

    public static String currentProcessName() {
        Object name = invoke("currentProcessName");
        if (name == null) {
            name = Application.getProcessName();
        }
        return (String) name;
    }

    public static String currentPackageName() {
        Object name = invoke("currentPackageName");
        if (name == null) {
            Application app = getApplication();
            name = app != null ? app.getPackageName() : null;
        }
        return (String) name;
    }

    private static Object invoke(String method) {
        try {
            Method m = Class.forName("android.app.ActivityThread").getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(null);
        } catch (Throwable e) {
            return null;
        }
    }
}
