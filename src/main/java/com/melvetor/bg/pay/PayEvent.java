package com.melvetor.bg.pay;

/**
 * Posted on the event bus when a payment finishes.
 */
public class PayEvent {
}
