/*
 * Looks up the global AppStartMethodInterface service registered with the router under the name
 * "AppStartMethodService".
 */
package app.startup;

import com.fendafen.base_interface.AppStartMethodInterface;

import xmg.mobilebase.router.Router;

public final class AppStartServiceLocator {

    public static AppStartMethodInterface getAppStartService() {
        return Router.build("AppStartMethodService").getGlobalService(AppStartMethodInterface.class);
    }

}
