/*
 * Converter declaration pairing an Object request with a one-dimensional float array.
 */
package app.convert;

public class FloatArrayConverter implements Converter<Object,float[]> {

}
