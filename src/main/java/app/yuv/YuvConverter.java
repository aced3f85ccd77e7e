/*
 * Converts and reshapes NV21 frames: ARGB to NV21, a 90° clockwise rotation, and cropping. An NV21
 * buffer holds a full Y plane of width*height bytes followed by interleaved V,U pairs at half
 * resolution, width*height*3/2 bytes in all. Every method allocates a new output array and leaves
 * its input unchanged.
 */
package app.yuv;

/**
 * YUV格式转换工具类
 */
public class YuvConverter {

    public static byte[] argbToNv21(int[] argbPixels, int width, int height) {
        int length = width * height;
        byte[] nv21Pixels = new byte[length * 3 / 2];
        int yIndex = 0;
        int uvIndex = length;
        int pixelIndex = 0;

        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                // 从ARGB格式中提取R, G, B值
                int R = (argbPixels[pixelIndex] & 0xff0000) >> 16;
                int G = (argbPixels[pixelIndex] & 0xff00) >> 8;
                int B = (argbPixels[pixelIndex] & 0xff);

                // RGB转YUV
                int Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                int U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                int V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;

                // 将Y分量写入数组
                nv21Pixels[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));

                // 每隔一行采样一次U和V
                if (j % 2 == 0 && pixelIndex % 2 == 0) {
                    // Stops writing once the pair would run past the end of the array.
                    if (uvIndex < nv21Pixels.length - 1) {
                        // V comes before U, as NV21 requires.
                        nv21Pixels[uvIndex++] = (byte) ((V < 0) ? 0 : ((V > 255) ? 255 : V));
                        nv21Pixels[uvIndex++] = (byte) ((U < 0) ? 0 : ((U > 255) ? 255 : U));
                    }
                }
                pixelIndex++;
            }
        }
        return nv21Pixels;
    }


    // NV21 顺时针旋转90度
    public static byte[] rotateNv21(byte[] src, int width, int height) {
        // The output is height wide and width tall.
        byte[] yuv = new byte[width * height * 3 / 2];
        int i = 0;
        // Each source column, read from the bottom row up, becomes one output row.
        for (int x = 0; x < width; x++) {
            for (int y = height - 1; y >= 0; y--) {
                yuv[i] = src[y * width + x];
                i++;
            }
        }
        // Chroma is filled backward from the last byte, so the rightmost source column pair lands
        // in the last output row and source chroma row 0 lands at each row's right end.
        i = width * height * 3 / 2 - 1;
        for (int x = width - 1; x > 0; x = x - 2) {
            for (int y = 0; y < height / 2; y++) {
                yuv[i] = src[width * height + y * width + x];
                i--;
                // Writing U and then V while moving backward leaves V at the lower index, keeping
                // the V,U order.
                yuv[i] = src[width * height + y * width + (x - 1)];
                i--;
            }
        }
        return yuv;
    }

    public static byte[] cropNv21(byte[] data, int iw, int ih, int x, int y, int w, int h) {

        // The bounds check runs before rounding; rounding only shrinks or shifts the region left
        // and up, so it stays inside the image.
        if (x > iw || y > ih || x + w > iw || y + h > ih) {
            return null;
        }

        // 重新校正区域确保其为4的倍数
        x = x / 4 * 4;
        y = y / 4 * 4;
        w = w / 4 * 4;
        h = h / 4 * 4;

        int length = w * h;
        byte[] result = new byte[length * 3 / 2];
        // 计算 UV 分量开始的位置
        int dst_uv_index = length - ((y / 2) * w);

        int src_uv_index = iw * ih + x;
        for (int i = y; i < y + h; i++) {
            // 复制当前行的 Y 分量
            System.arraycopy(data, i * iw + x, result, (i - y) * w, w);
            // 检查是否需要复制 UV 分量
            if (i % 2 == 0) {
                // (i >> 1)表示i/2
                int uv_row = i >> 1;
                System.arraycopy(data, src_uv_index + uv_row * iw,
                        result, dst_uv_index + uv_row * w, w);
            }
        }
        return result;
    }
}
