/*
 * Keeps a lazily created single instance in front of a static map from template-relative filename
 * to decoded Bitmap. getImage opens the file through the template manager the first time a name is
 * asked for and returns the stored Bitmap after that. clear empties the map so later calls decode
 * the files again.
 */
package com.brivorix.formengine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brivorix.BrivorixApplication;

import java.io.InputStream;
import java.util.HashMap;

/**
 * Cache of loaded images. Use {@code getImage} to load new or cached images, indexed by the
 * image filename.
 *
 * Only images loaded from template assets are handled by this class!
 *
 */
public class ImageCache {

    private static ImageCache instance = null;
    /**
     * Static, so entries belong to the class rather than the instance and stay until clear() runs.
     */
    private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * Returns the singleton instance.
     */
    public static ImageCache getInstance() {

        if (instance == null)
            instance = new ImageCache();
        return instance;
    }

    /**
     * Single instance...
     */
    private ImageCache() {
    }

    /**
     * Returns a Bitmap instance for the image already loaded or loads the image and caches it for
     * future use.
     * @param   filename    Image name, relative to the template root
     * @return  Bitmap image.
     * @throws  Exception
     */
    public Bitmap getImage(String filename) throws Exception {

        // When decodeStream cannot decode the data it returns null. That null is stored, so a
        // later call with the same name reads the file again.
        Bitmap image = cache.get(filename);
        if (image == null) {
            InputStream is = BrivorixApplication.getTemplateManager().open(filename);
            image = BitmapFactory.decodeStream(is);
            is.close();
            cache.put(filename, image);
        }
        return image;
    }

    public void clear() {

        cache.clear();
    }
}
