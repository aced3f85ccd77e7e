/*
 * Converter declaration pairing an Integer request with a three-dimensional float array.
 */
package app.convert;

public class FloatArray3DConverter implements Converter<Integer,float[][][]> {

}
