/*
 * Interface that only extends AlmightyModule and declares nothing further.
 */
package app.almighty;

import xmg.mobilebase.almighty.sdk.AlmightyModule;

public interface AlmightyFacade extends AlmightyModule {

}
