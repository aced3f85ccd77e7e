/*
 * Forwards a region switch for the given DomainDR to DomainManager's singleton, passing false as
 * its second argument.
 */
package com.melvetor.bg.app.domain;

import com.melvetor.bg.helper.network.DomainDR;
import com.melvetor.bg.helper.network.DomainManager;

public class DomainRefresher {
    public static void refreshDomain(DomainDR domainDR) {
        DomainManager.getInstance().switchRegion(domainDR, false);
    }
}
