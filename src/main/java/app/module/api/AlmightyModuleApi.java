/*
 * Declares no members of its own beyond those inherited from AlmightyModule.
 */
package app.module.api;

import xmg.mobilebase.almighty.sdk.AlmightyModule;

public interface AlmightyModuleApi extends AlmightyModule {

}
