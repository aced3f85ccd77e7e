package com.fendafen.base_interface;

/**
 * The app-start service the router hands out under "AppStartMethodService".
 */
public interface AppStartMethodInterface {
}
