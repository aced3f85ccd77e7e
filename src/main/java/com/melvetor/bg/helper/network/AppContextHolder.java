package com.melvetor.bg.helper.network;

/**
 * The hosts and addresses of one server environment (production or test), as DomainManager hands
 * them out.
 */
public interface AppContextHolder {
    String[] getIps();

    String getApiHost();

    String getApiUrl();

    String getPmmHost();

    String[] getHostList();

    String getUploadUrl();

    String[] getBlockedHosts();

    /**
     * The host the performance reports (PMM) go to.
     */
    default String getHost() {
        return getPmmHost();
    }
}
