/*
 * A single style identifier, held in a class that cannot be instantiated.
 */
package com.melvetor.bg.scan;

public final class R$style {
  public static final int NoActionBar = 0x7f1200f7;

  private R$style() {}
}
