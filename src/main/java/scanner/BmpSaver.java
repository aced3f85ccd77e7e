package scanner;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an 8-bit grayscale BMP: a 54-byte header, a 1024-byte palette, then the raw pixels.
 */
public class BmpSaver {
    static String TAG = "ScanDemo";

    static  byte[] bmpBuffer;
    static  byte [] headerTemplate={0x42,0x4D,0,0,0,0,0,0,
            0,0,0x36,4,0,0,    //offset of pixel data: 0x436
            0x28,0,0,0,  //headerLen equals 40
            0,5,0,0, //width(0-3): 0 - 1279
            0x20,3, 0, 0,    //height(4-7): 0x320
            1,0,     //planes
            8,0,     //8 bits per pixel
            0,0,0,0,         //compress field
            0,0,0,0,         //image size
            0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0
    };
    static  byte [] paletteSource={
            0x42,0x4D,      //ID: for BitMap filetype
            0x36,-92,15, 0,  // equals to biFileLength
            0,0,    //app-specific
            0,0,    //app-specific
            0x36,4,0,0,    // 0-3: equals to BMPFH.biOffsets
//BMPIH
            0x28, 0, 0, 0,    //4-7: 40(0x28){DWORD headerLen_bmpih}
           0,5,0,0, //width(0-3): 0 - 1279
            (byte)0XE0,(byte)0XFC, (byte)0XFF,(byte)0XFF,    //height: -800, rows stored top-down

            1,0,                       //planes
            8,0, //8 bits in one pixel
            0,0,0,0,   //16-19: BI_RGB
            0,0,0,0,   //20-23, image size can be zero if biCompression equels to BI_RGB
            0X12, 0X0B, 0, 0,   //horizontal resolution of the target device, the number of pixels per meter
            0X12,0x0B, 0, 0,    //vertical resolution of the target device, the number of pixels per meter
            0,0,0,0,             //The number of colors which are actually used. When the value is zero, the number of colors which can be indexed is used. In pallette, one color corresponds to four bytes, while one pixel corresponds to only one byte.
            0,0,0,0             //number of important colors, zero for any colors are important.


    };
    static{
        // 54 header bytes (14 file + 40 info) plus 256 palette entries of 4 bytes, so pixels start
        // at 1078 (0x436).
        bmpBuffer= new byte[54+1024];
        System.arraycopy(paletteSource, 0, bmpBuffer, 0, paletteSource.length);
        int bmpLen=  paletteSource.length;
        int color;
        int l;
        //grayscale palette: four bytes per colour (blue, green, red, reserved)
        for(l=0,color=0;l<256;l++,color=(char)l){
            bmpBuffer[l*4+bmpLen]=(byte)color;
            bmpBuffer[l*4+bmpLen+1]=(byte)color;
            bmpBuffer[l*4+bmpLen+2]=(byte)color;
            bmpBuffer[l*4+bmpLen+3]=0;
        }
        //offset of the last palette entry
        bmpLen=(bmpLen-4)+l*4;
        Log.e(TAG," bmpHeader  bmpLen" +bmpLen );

    }
    /**
     * ImgData should hold 1280 x 800 one-byte pixels, top row first: 1,024,000 bytes, making the
     * 1,025,078-byte file the header's length field states. The size is not checked. Failures are
     * only logged, and the caller gets no signal.
     */
    public static void saveBmp(byte[] ImgData,String FilePath){

        File file = new File(FilePath);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(bmpBuffer, 0,bmpBuffer.length);//write the bmp header
            Log.e(TAG," saveImageFiles  header");
            fos.write(ImgData);
            Log.e(TAG," saveImageFiles  data");
        }
        catch (Exception e) {
            e.getStackTrace();

            Log.e(TAG," saveImageFiles  Exception:" + e);

        } finally {
            // Closed even after a failed write, so a partial file may stay on disk.
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG," e :" + e);
                }
            }
        }
    }
}
