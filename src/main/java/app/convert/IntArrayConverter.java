/*
 * Converter declaration pairing an Object request with a one-dimensional int array.
 */
package app.convert;

public class IntArrayConverter implements Converter<Object,int[]>{

}
