/*
 * Generic contract that turns one serializable argument into a serializable result.
 */
package com.melvetor.bg.mbasic.solratia.clairvoyant;

import java.io.Serializable;

public interface IClairvoyant<GET extends Serializable, TO extends Serializable> {

    GET seeContent(TO arg);

}
