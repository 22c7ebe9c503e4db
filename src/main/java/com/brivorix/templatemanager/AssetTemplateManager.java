/*
 * Serves templates from the app's assets under templates, taking paths relative to that folder for
 * both listing and opening.
 */
package com.brivorix.templatemanager;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AssetTemplateManager implements ITemplateManager{
    private Context mApplicationContext;

    public AssetTemplateManager(Context context) {
        mApplicationContext = context;
    }

    @Override
    public File[] list(String path) throws IOException {
        // The asset list holds bare entry names, so each one is joined back onto path. An empty
        // path gives the bare names with no leading separator, while path "a" and entry "b.xml"
        // give "a/b.xml".
        String[] files = mApplicationContext.getAssets().list("templates" + File.separator + path);
        File[] fileList = new File[files.length];
        for (int i = 0; i < files.length; i++) {
            fileList[i] = new File(path.isEmpty() ? files[i] : path+File.separator+files[i]);
        }
        return fileList;
    }

    @Override
    public InputStream open(String path) throws IOException {
        return mApplicationContext.getAssets().open("templates" + File.separator + path);
    }
}
