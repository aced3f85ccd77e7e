/*
 * Integer string resource identifiers, one constant per name, used for scan screen text, dialog
 * buttons and error messages. Nothing is computed, and the private constructor keeps the class to
 * constants only.
 */
package com.melvetor.bg.scan;

/** String resource IDs. */
public final class R$string {
  /**
   * Each value is a fixed identifier to pass to a resource lookup, not the text itself.
   */
  public static final int base_camera_permission_lost = 0x7f110032;
  public static final int dialog_know = 0x7f11007b;
  public static final int dialog_tied_phone_number_cancel = 0x7f11007c;
  public static final int dialog_tied_phone_number_ok = 0x7f11007d;
  public static final int main_invalid_qr_code = 0x7f1100c2;
  public static final int right_action_type_search = 0x7f11011f;
  public static final int scan_btn_close_flash_light = 0x7f110125;
  public static final int scan_btn_manual_input = 0x7f110126;
  public static final int scan_btn_open_flash_light = 0x7f110127;
  public static final int scan_btn_photo = 0x7f110128;
  public static final int scan_fail_dialog_title = 0x7f11012a;
  public static final int scan_manual_input_tips = 0x7f11012c;
  public static final int scan_no_external_permission = 0x7f11012d;
  public static final int scan_skip_tip_text = 0x7f110130;
  public static final int scan_tip_text = 0x7f110131;
  public static final int scan_tip_text_order = 0x7f110132;
  public static final int scan_title = 0x7f110133;
  public static final int tv_network_error = 0x7f110158;

  private R$string() {}
}
