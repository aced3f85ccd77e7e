package com.melvetor.bg.scan;

/** Raw resource IDs. */
public final class R$raw {
  public static final int beep = 0x7f100000;

  /**
   * Holds constants only; the private constructor blocks instantiation.
   */
  private R$raw() {}
}
