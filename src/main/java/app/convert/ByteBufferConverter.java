/*
 * Converter declaration pairing an Object request with a ByteBuffer response.
 */
package app.convert;

import java.nio.ByteBuffer;

public class ByteBufferConverter implements Converter<Object,ByteBuffer> {
}
