/*
 * Holds a base error code and four small numbered codes as mutable static ints.
 */
package xmg.mobilebase.arch.quickcall;

public final class QuickCallErrorCode {
    public static int BASE_ERROR_CODE = 100179;

    public static int ERROR_CODE_1 = 1;

    public static int ERROR_CODE_2 = 2;

    public static int ERROR_CODE_3 = 3;

    public static int ERROR_CODE_4 = 4;

}
