/*
 * At start, creates Photo, Video and Thumbnail under the app's external files directory and keeps
 * their paths in static fields for the other classes.
 */
package com.lg.vibratingspear;

import android.app.Application;

import java.io.File;

public class MyApplication extends Application {
    // 照片目录
    public static String photoDir;
    // 录像目录
    public static String videoDir;
    // 录像缩略图目录
    public static String thumbnailDir;

    @Override
    public void onCreate() {
        super.onCreate();
        File root = getExternalFilesDir(null);
        photoDir = mkdir(root, "Photo");
        videoDir = mkdir(root, "Video");
        thumbnailDir = mkdir(root, "Thumbnail");
    }

    private static String mkdir(File root, String name) {
        File dir = new File(root, name);
        // The return value is ignored, so an existing directory is accepted as it is.
        dir.mkdirs();
        return dir.getPath();
    }
}
