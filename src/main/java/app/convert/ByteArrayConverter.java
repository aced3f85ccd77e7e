/*
 * Converter declaration pairing an Object request with a byte-array response.
 */
package app.convert;

public class ByteArrayConverter implements Converter<Object,byte[]> {

}
