/*
 * Indexes into the ViewfinderView attribute array. Each index constant selects the matching R$attr
 * identifier: ViewfinderView_inner_height is 3, and element 3 is 0x7f0401ba, the value of
 * R$attr.inner_height.
 */
package com.melvetor.bg.scan;

/** Attribute keys for ViewfinderView. */
public final class R$styleable {
  public static final int ViewfinderView_inner_corner_color = 0;
  public static final int ViewfinderView_inner_corner_length = 1;
  public static final int ViewfinderView_inner_corner_width = 2;
  public static final int ViewfinderView_inner_height = 3;
  public static final int ViewfinderView_inner_margintop = 4;
  public static final int ViewfinderView_inner_scan_iscircle = 5;
  public static final int ViewfinderView_inner_width = 6;
  /**
   * The order must stay in step with the index constants above, or lookups by index return the
   * wrong attribute.
   */
  public static final int[] ViewfinderView = {0x7f0401b7, 0x7f0401b8, 0x7f0401b9, 0x7f0401ba, 0x7f0401bb, 0x7f0401bc, 0x7f0401bd, };

  private R$styleable() {}
}
