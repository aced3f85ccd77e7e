/*
 * Converter declaration pairing an Integer request with a three-dimensional int array.
 */
package app.convert;

public class IntArray3DConverter implements Converter<Integer,int[][][]>{

}
