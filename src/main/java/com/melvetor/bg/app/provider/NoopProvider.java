/*
 * Declares PayInfoProvider with an empty body, adding no behavior of its own.
 */
package com.melvetor.bg.app.provider;

import com.melvetor.bg.pay.PayInfoProvider;

public class NoopProvider implements PayInfoProvider {}
