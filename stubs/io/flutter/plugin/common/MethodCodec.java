// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCodec (the engine is not served):
// turns method calls and their result envelopes into bytes and back.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    ByteBuffer encodeErrorEnvelopeWithStacktrace(String errorCode, String errorMessage, Object errorDetails,
                                                 String errorStacktrace);

    /** Gives the success value, or throws {@link FlutterException} for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
