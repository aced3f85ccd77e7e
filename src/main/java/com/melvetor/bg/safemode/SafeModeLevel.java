/*
 * Safe-mode levels; SafeModeActivity offers recovery actions only at ONE_LEVEL.
 */
package com.melvetor.bg.safemode;

public enum SafeModeLevel {
  ONE_LEVEL,
  TWO_LEVEL
}
