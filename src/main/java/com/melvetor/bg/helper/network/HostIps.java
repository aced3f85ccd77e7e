/*
 * Fixed IP lists, read once when the interface initialises; the system property "bg.server.host",
 * if set, replaces the default in all four.
 */
package com.melvetor.bg.helper.network;

public interface HostIps {

    String[] prodHostIps = new String[]{System.getProperty("bg.server.host", "203.0.113.1")};
    String[] altHostIps = new String[]{System.getProperty("bg.server.host", "203.0.113.2")};
    String[] testHostIps = new String[]{System.getProperty("bg.server.host", "10.94.4.45")};

    String[] backupHostIps = new String[]{System.getProperty("bg.server.host", "203.0.113.3")};
}
