/*
 * Generic marker interface tying a request type to a response type; it declares no methods.
 */
package app.convert;

public interface Converter<Req,Resp> {
}
