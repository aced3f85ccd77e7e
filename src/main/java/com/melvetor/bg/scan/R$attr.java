/*
 * Integer attribute identifiers for the inner scan-frame settings. Each value also appears, in the
 * same order, in the ViewfinderView array of R$styleable.
 */
package com.melvetor.bg.scan;

/** Attribute resource IDs for ViewfinderView. */
public final class R$attr {
  public static final int inner_corner_color = 0x7f0401b7;
  public static final int inner_corner_length = 0x7f0401b8;
  public static final int inner_corner_width = 0x7f0401b9;
  public static final int inner_height = 0x7f0401ba;
  public static final int inner_margintop = 0x7f0401bb;
  public static final int inner_scan_iscircle = 0x7f0401bc;
  public static final int inner_width = 0x7f0401bd;

  /**
   * The private constructor stops instances, so the class only holds constants.
   */
  private R$attr() {}
}
