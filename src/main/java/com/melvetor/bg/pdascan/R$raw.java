/*
 * Holds the generated Android resource ID for the raw resource named beep.
 */
package com.melvetor.bg.pdascan;

public final class R$raw {
  public static final int beep = 2131755008;

  private R$raw() {
  }
}
