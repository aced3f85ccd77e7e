/*
 * Converter declaration pairing an Integer request with a two-dimensional float array.
 */
package app.convert;

public class FloatArray2DConverter implements Converter<Integer,float[][]> {

}
