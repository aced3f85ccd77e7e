package com.melvetor.bg.mbasic.domain;

/**
 * The kinds of hosts the app talks to; DomainApi gives each one per env and region.
 */
public enum DomainType {
    API,
    YOLO_EVENT,
    HTTP_DNS_IP,
    GALERIE_UPLOAD,
    GALERIE_NO_LOGIN,
    PMM,
    CONFIG_EXP,
    CONFIG_AB,
    CONFIG_CDN,
    CONFIG_CHECK,
    UPGRADE_API,
    UPGRADE_CDN
}
