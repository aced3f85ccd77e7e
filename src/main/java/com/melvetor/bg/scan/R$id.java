/*
 * Integer identifiers, one constant per name, covering scan, decode, encode and search outcomes.
 * No behaviour lives here, and the private constructor blocks instances.
 */
package com.melvetor.bg.scan;

/** View IDs and message IDs. */
public final class R$id {
  public static final int auto_focus = 0x7f09005a;
  public static final int continue_scan = 0x7f0900bb;
  public static final int decode = 0x7f0900c8;
  public static final int decode_failed = 0x7f0900c9;
  public static final int decode_succeeded = 0x7f0900ca;
  public static final int encode_failed = 0x7f0900f8;
  public static final int encode_succeeded = 0x7f0900f9;
  public static final int launch_product_query = 0x7f09014f;
  public static final int quit = 0x7f0901d0;
  public static final int restart_preview = 0x7f0901d5;
  public static final int return_scan_result = 0x7f0901d7;
  public static final int search_book_contents_failed = 0x7f0901f3;
  public static final int search_book_contents_succeeded = 0x7f0901f4;

  private R$id() {}
}
