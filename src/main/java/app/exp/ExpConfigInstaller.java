/*
 * Registers the ExpService class that ExpConfigManager later instantiates reflectively.
 */
package app.exp;

public class ExpConfigInstaller {

    public static void install(Class<? extends exp.ExpService> configClass) {
        ExpConfigManager.getInstance().setConfigClass(configClass);
    }
}
