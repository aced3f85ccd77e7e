/*
 * Integer color resource identifiers, one constant per name, in a class that cannot be
 * instantiated.
 */
package com.melvetor.bg.scan;

/** Color resource IDs. */
public final class R$color {
  public static final int possible_result_points = 0x7f0600bf;
  public static final int result_view = 0x7f0600ca;
  public static final int viewfinder_mask = 0x7f06010d;

  private R$color() {}
}
