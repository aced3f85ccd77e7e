package com.melvetor.bg.mbasic.network.model;

import java.io.IOException;

/**
 * A request the network stack refuses to send (its host or address is not allowed).
 */
public class UnSupportRequestException extends IOException {
    public UnSupportRequestException(String message) {
        super(message);
    }
}
