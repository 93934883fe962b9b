// Stand-in for the APK expansion downloader's helpers: paths in the package's OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers
{
    public static String getSaveFilePath(Context c)
    {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static String generateSaveFileName(Context c, String fileName)
    {
        return getSaveFilePath(c) + "/" + fileName;
    }

    public static boolean deleteFile(String path)
    {
        return new File(path).delete();
    }
}
