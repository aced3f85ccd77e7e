package com.melvetor.bg.pay;

/**
 * Supplies what a payment needs from the app; PayApi.init takes one.
 */
public interface PayInfoProvider {
}
