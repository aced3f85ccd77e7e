/*
 * Hands out the shared Decoder singleton, typed as the IDecoder interface.
 */
package com.brivavio.decoder;

import android.content.Context;

public class DecoderFactory {
    public static IDecoder getDecoder(final Context context) {
        return Decoder.getInstance(context);
    }
}
