package com.lg.vibratingspear;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {
    // 照片目录
    public static String b;
    // 录像目录
    public static String c_3;
    // 录像缩略图目录
    public static String d;

    @Override
    public void onCreate() {
        super.onCreate();
        File root = getExternalFilesDir(null);
        b = mkdir(root, "Photo");
        c_3 = mkdir(root, "Video");
        d = mkdir(root, "Thumbnail");
    }

    private static String mkdir(File root, String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getPath();
    }
}
