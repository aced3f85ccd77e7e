/*
 * Checks whether an asset exists by splitting its path with DirUtil.splitPath, listing the folder
 * through AssetManager and looking up the name; a null split or an IOException gives false.
 */
package com.melvetor.bg.ocr;

import android.content.res.AssetManager;

import com.melvetor.bg.base.util.DirUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class AssetFiles {
    public static boolean exists(AssetManager am, String assetPath) {
        String[] split = DirUtil.splitPath(assetPath);
        if (split != null) {
            try {
                // Strips one trailing slash so the folder is listed by its bare path.
                if (split[0].endsWith("/")) {
                    split[0] = split[0].substring(0, split[0].length() - 1);
                }
                List list = Arrays.asList(am.list(split[0]));
                return list.contains(split[1]);
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }
}
