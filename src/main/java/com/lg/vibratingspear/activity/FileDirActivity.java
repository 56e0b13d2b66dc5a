/*
 * Collects the file names, without paths, from the photo directory and then the video directory,
 * and shows one per line in lvFile.
 */
package com.lg.vibratingspear.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lg.vibratingspear.MyApplication;
import com.lg.vibratingspear.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved photos and videos, one name a line.
 */
public class FileDirActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dir);
        List<String> names = new ArrayList<>();
        for (String dir : new String[]{MyApplication.photoDir, MyApplication.videoDir}) {
            // list gives null when the directory cannot be read, and then nothing is added; within
            // a directory, the order is whatever list returns.
            String[] files = new File(dir).list();
            if (files != null) Collections.addAll(names, files);
        }
        ListView lvFile = findViewById(R.id.lvFile);
        lvFile.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
