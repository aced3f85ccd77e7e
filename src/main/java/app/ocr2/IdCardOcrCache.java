/*
 * Keeps ID-card OCR files in an "idCardOcr" folder under the app's files directory, creating it on
 * demand.
 */
package app.ocr2;

import java.io.File;

import app.config6.AppContext;

public class IdCardOcrCache {
  public static File getCacheDir (){
    File cacheDir = new File(AppContext.getContext().getFilesDir(), "idCardOcr");
    if (!cacheDir.exists()){
      cacheDir.mkdir();
    }
    return cacheDir;
  }

  public static void clearOldFiles (){
    File cacheDir = getCacheDir();
    File[] files = cacheDir.listFiles();
    // With 21 entries every file is deleted; with 20 nothing is.
    if (files != null && files.length > 20){
      for (File file : files) {
        file.delete();
      }
    }
  }
}
