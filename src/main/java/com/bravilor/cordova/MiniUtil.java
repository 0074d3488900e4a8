/*
 * Static helpers for paths and for the app's own package. They delete a plain file, split a path
 * at its last slash, read the installed version code and name, and give the cache directory path.
 */
package com.bravilor.cordova;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class MiniUtil {

    public static void fileDelete(String sPath) {
        File file = new File(sPath);

        // Only a regular file is deleted. A directory or a missing path is left as it is, and the
        // boolean from delete is ignored.
        if(file.isFile()) file.delete();
    }

    // 路径中最后一个 "/" 之前的部分
    public static String filePathExtract(String sPath) {
        int nPos = sPath.lastIndexOf('/');

        return nPos == -1 ? "" : sPath.substring(0, nPos);
    }

    // 路径中最后一个 "/" 之后的部分
    public static String fileNameExtract(String sPath) {
        // With no slash, lastIndexOf gives -1 and the +1 makes it 0, so "b.txt" comes back whole;
        // "a/b.txt" gives "b.txt".
        return sPath.substring(sPath.lastIndexOf('/') + 1);
    }

    public static int apkVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not found, so the code falls back to 0; the name falls back to ""
            // below.
            return 0;
        }
    }

    public static String apkVersionName(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    // 版本文件与更新包的保存目录, 以 "/" 结尾
    public static String apkCacheDir(Context ctx) {
        return ctx.getCacheDir().getAbsolutePath() + "/";
    }
}
