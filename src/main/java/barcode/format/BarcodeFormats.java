/*
 * Builds fixed groups of ZXing barcode formats once, when the class loads, and maps ZBar symbol
 * type codes to single ZXing formats. The 1D group is built from the product group, so changing
 * the product formats also changes it.
 */
package barcode.format;

import com.google.zxing.BarcodeFormat;

import java.util.Vector;
import java.util.regex.Pattern;

public class BarcodeFormats {

  private static final Pattern COMMA_PATTERN = Pattern.compile(",");

  public static final Vector<BarcodeFormat> PRODUCT_FORMATS;
  public static final Vector<BarcodeFormat> ONE_D_FORMATS;
  public static final Vector<BarcodeFormat> QR_FORMATS;
  public static final Vector<BarcodeFormat> DATA_MATRIX_FORMATS;
  static {
    // A capacity of 4 matches the four product symbologies added next; the Vector grows if more
    // are added.
    PRODUCT_FORMATS = new Vector<BarcodeFormat>(4);
    PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
    PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
    PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
    PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
    // The product formats are copied in first and four more are added after them, so the list
    // holds 4 + 4 = 8 entries, matching the capacity expression.
    ONE_D_FORMATS = new Vector<BarcodeFormat>(PRODUCT_FORMATS.size() + 4);
    ONE_D_FORMATS.addAll(PRODUCT_FORMATS);
    ONE_D_FORMATS.add(BarcodeFormat.CODE_39);
    ONE_D_FORMATS.add(BarcodeFormat.CODE_93);
    ONE_D_FORMATS.add(BarcodeFormat.CODE_128);
    ONE_D_FORMATS.add(BarcodeFormat.ITF);
    QR_FORMATS = new Vector<BarcodeFormat>(1);
    QR_FORMATS.add(BarcodeFormat.QR_CODE);
    DATA_MATRIX_FORMATS = new Vector<BarcodeFormat>(1);
    DATA_MATRIX_FORMATS.add(BarcodeFormat.DATA_MATRIX);
  }

  /**
   * The ZXing format of a ZBar symbol type code (the codes the scan settings and the ZBar decoder
   * use); null for a code with no ZXing format.
   */
  public static BarcodeFormat toBarcodeFormat(int symbolType) {
    // Each case returns at once, so none fall through: 13 gives EAN_13, and 0 reaches default and
    // gives null. RSS_14, RSS_EXPANDED, CODABAR and PDF_417 are mapped here but belong to none of
    // the groups above.
    switch (symbolType) {
      case 8:
        return BarcodeFormat.EAN_8;
      case 9:
        return BarcodeFormat.UPC_E;
      case 12:
        return BarcodeFormat.UPC_A;
      case 13:
        return BarcodeFormat.EAN_13;
      case 25:
        return BarcodeFormat.ITF;
      case 34:
        return BarcodeFormat.RSS_14;
      case 35:
        return BarcodeFormat.RSS_EXPANDED;
      case 38:
        return BarcodeFormat.CODABAR;
      case 39:
        return BarcodeFormat.CODE_39;
      case 57:
        return BarcodeFormat.PDF_417;
      case 64:
        return BarcodeFormat.QR_CODE;
      case 93:
        return BarcodeFormat.CODE_93;
      case 128:
        return BarcodeFormat.CODE_128;
      default:
        return null;
    }
  }
}
