/*
 * Serializable data holder with public fields for a card flag, an ID name, an ID number and a
 * picture path.
 */
package com.melvetor.bg.phoneimpl.idcardocr.model;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class IdCardOcrResp implements Serializable {

    public boolean hasCard;
    public String idName;
    public String idNumber;
    public String picPath;


}
