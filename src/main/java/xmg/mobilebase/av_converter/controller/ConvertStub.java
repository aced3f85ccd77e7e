/*
 * Declares an empty package-private class with no members or behavior.
 */
package xmg.mobilebase.av_converter.controller;

class ConvertStub {
}
