/*
 * Caches five upload-related strings in static fields the first time an instance is built; later
 * instances skip loading and read the same values through the getters. Because loading happens
 * only once, the strings keep the locale of the first context passed in.
 */
package com.brivorix.cases;

import android.content.Context;

import com.brivorix.R;

public class ExplorerStrings {

    private static String upload_success;

    private static String converting;

    private static String upload_progress;

    private static String upload_start;

    private static String connecting;

    /**
     * Set after all five strings are loaded; while it is true, later constructors return at once
     * and ignore their context.
     */
    private static boolean initialized;

    public ExplorerStrings(Context context) {
        if (initialized) {
            return;
        }
        connecting = context.getString(R.string.remote_svr_connect);
        upload_start = context.getString(R.string.upload_start);
        upload_progress = context.getString(R.string.upload_progress);
        converting = context.getString(R.string.file_upload_success);
        upload_success = context.getString(R.string.atam_to_dct_conversion_success);
        initialized = true;
    }

    public String connecting() {
        return connecting;
    }

    public String uploadStart() {
        return upload_start;
    }

    public String uploadProgress() {
        return upload_progress;
    }

    public String converting() {
        return converting;
    }

    public String uploadSuccess() {
        return upload_success;
    }
}
