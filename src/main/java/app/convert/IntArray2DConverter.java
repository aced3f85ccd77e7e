/*
 * Converter declaration pairing an Integer request with a two-dimensional int array.
 */
package app.convert;

public class IntArray2DConverter implements Converter<Integer,int[][]>{

}
