/*
 * Screen-size helpers: rescale four points to the current screen width, and convert dp to pixels.
 * scaleCoordinates reads screenWidth, which must be set first; at 0, every point becomes 0.
 */
package app.screen;

import android.content.Context;

public class ScreenAdapter {

    public static int screenWidth;

    //检测坐标是否需要适配
    public static void scaleCoordinates(float[] coordinates,int x,int y) {
        // Only an array of exactly 8 values, four x,y pairs, is changed. Even indices scale by
        // screenWidth/x, and odd indices by a 16:9 height derived from screenWidth, divided by y.
        // For example, screenWidth 1080, x 720 and y 1280 give 1.5 on both axes, since 1080*16/9
        // is 1920.
        if (coordinates != null && coordinates.length == 8) {
            float scaleX = (float)screenWidth / x;
            float scaleY = screenWidth * 16f / 9f / y;
            for (int i=0;i<coordinates.length;i++) {
                if (i % 2 == 0) {
                    coordinates[i] = coordinates[i] * scaleX;
                } else {
                    coordinates[i] = coordinates[i] * scaleY;
                }
            }
        }
    }

    //dp转px
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds positive values to the nearest integer, e.g. 10dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * scale + 0.5f);
    }


}
