/*
 * Returns absolute paths for the app's internal files directory and for the external storage root,
 * read from Context and Environment.
 */
package com.welbera.utils;

import android.content.Context;
import android.os.Environment;

public class PathUtil {
    /** 返回一个应用私有目录 */
    public static String getApplicationFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getSDcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
