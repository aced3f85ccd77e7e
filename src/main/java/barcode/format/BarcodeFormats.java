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
    // ONE_D_FORMATS copies these four entries, so this list must be filled first.
    PRODUCT_FORMATS = new Vector<BarcodeFormat>(4);
    PRODUCT_FORMATS.add(BarcodeFormat.UPC_A);
    PRODUCT_FORMATS.add(BarcodeFormat.UPC_E);
    PRODUCT_FORMATS.add(BarcodeFormat.EAN_13);
    PRODUCT_FORMATS.add(BarcodeFormat.EAN_8);
    // Capacity is the four product formats plus the four extra 1D formats below, eight in all, so
    // the vector never grows.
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

}
