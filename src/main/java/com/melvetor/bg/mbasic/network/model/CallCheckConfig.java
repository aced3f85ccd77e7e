package com.melvetor.bg.mbasic.network.model;

import java.util.List;

/**
 * Which requests the network stack lets through: blacklisted hosts and IPs are refused; when any
 * whitelist is set, only hosts, IPs or paths on it pass.
 */
public class CallCheckConfig {
    public List<String> domainWhiteList;
    public List<String> domainBlackList;
    public List<String> ipWhiteList;
    public List<String> ipBlackList;
    public List<String> pathWhiteList;
}
