// Stand-in for the scanner vendor's SDK (com.brivavio, shipped with its devices, not served): DecodeInfo, one
// decoded code.
package com.brivavio.scanner;

public class DecodeInfo {
    public String barcode;
    public String codetype;
}
