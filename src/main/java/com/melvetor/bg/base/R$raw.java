/*
 * Holds fixed integer resource ids for three raw resources; the private constructor blocks
 * instantiation.
 */
package com.melvetor.bg.base;

public final class R$raw {
    public static final int notify_calm=2131755009;
    public static final int tms_pay_tips=2131755013;
    public static final int tms_pay_tips_two=2131755014;

    private R$raw(){
    }
}
