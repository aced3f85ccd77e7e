package com.melvetor.bg.helper.network;

/**
 * Interface fields are implicitly public static final. Only the array references are fixed; their
 * elements can still be changed.
 */
public interface HostIps {

    String[] prodHostIps = new String[]{"203.0.113.1"};
    String[] altHostIps = new String[]{"203.0.113.2"};
    String[] testHostIps = new String[]{"10.94.4.45"};

    String[] backupHostIps = new String[]{"203.0.113.3"};
}
