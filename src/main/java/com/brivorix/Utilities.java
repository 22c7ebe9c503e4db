/*
 * Static helpers for the app's file, JSON, zip, threading and package-query work. The JSON readers
 * read UTF-8 text line by line into one string before parsing. searchJsonTree/searchJsonArray and
 * modJsonTree/modJsonArray call each other recursively. They invoke a listener on each object that
 * holds a matching key, and stop the whole walk once the listener returns false. Both zip
 * extractors check each entry's canonical path with isInsideFolder before writing. unzipCasebook
 * writes its files through copyFile(InputStream, File). runOnMainThreadAndWait blocks the caller
 * until the posted task has run on the main looper, using an ObjectWrapper as a completion flag
 * shared under the handler's lock.
 */
package com.brivorix;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.brivorix.templatemanager.ITemplateManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();
    /**
     * Chunk size in bytes for zip reads and writes, shared by zipFileAtPath, zipSubFolder and
     * unzip.
     */
    private static int BUFFER = 1024;

    /**
     * The result of mkdirs is ignored, so the returned folder may still not exist if creation
     * failed.
     */
    public static File getAlbumDirectory() {
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brivorix");
        storageDir.mkdirs();
        return storageDir;
    }

    public static boolean recursiveDelete(String filePath) {
        return recursiveDelete(new File(filePath));
    }

    /**
     * A plain file is deleted directly. A directory is first renamed to a sibling named by the
     * current millisecond count, and its children are then deleted from that new name.
     * Subdirectories recurse and are renamed in turn. The method returns false at the first
     * failure, which leaves the renamed folder partly emptied.
     */
    public static boolean recursiveDelete(File file) {
        File renamed;
        if (!file.isDirectory())
            return file.delete();
        else {
            // move the directory to a temporary name before deleting its contents
            if (file.getParent() == null)
                renamed = new File(String.valueOf(System.currentTimeMillis()));
            else
                renamed = new File(file.getParent(), String.valueOf(System.currentTimeMillis()));
            // The rename result is not checked. If it fails, renamed does not exist, listFiles
            // returns null and the final delete returns false, so the original is left untouched.
            file.renameTo(renamed);
            File[] children = renamed.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    if (children[i].isDirectory()) {
                        if (!recursiveDelete(children[i])) {
                            return false;
                        }
                    }
                    else {
                        if (!children[i].delete()) {
                            return false;
                        }
                    }
                }
            }
            return renamed.delete();
        }

    }

    /**
     * A fresh formatter on each call means no formatter state is shared between threads. Locale.US
     * keeps month and day names independent of the device locale. Text that does not match the
     * format throws ParseException.
     */
    public static long getMillisFromISODate(String isoDateString) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.STANDARD_DATE_FORMAT, Locale.US);
        return sdf.parse(isoDateString).getTime();

    }

    /**
     * Returns null when the casebook path is not a listable directory, because listFiles returns
     * null there. Any exception during the lookup is logged and also yields null.
     */
    public static File[] getAtmFiles(Context context) {

        BrivorixApplication trancApp = BrivorixApplication.getInstance();
        String filesDir = trancApp.getCasebookPath();
        File dir = null;
        File[] atmFiles = null;
        try {

            dir = new File(filesDir);
            atmFiles = dir.listFiles();
        } catch (Exception e) {
            Log.e(TAG, "Exception loading atam files " + e.getLocalizedMessage());
        }
        return atmFiles;
    }

	/**
	 * Formats in the device's default locale and time zone.
	 */
	public static String getDate(long millis, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return df.format(cal.getTime());
	}
	

    /**
     * Throws if either path is an existing directory. The renameTo result is ignored, so a failed
     * rename of plain files is silent.
     */
    public static void renameFile(String oldPath, String newPath) throws UnsupportedOperationException {
        File from = new File(oldPath);
        File to = new File(newPath);
        if (!from.isDirectory() && !to.isDirectory()) {
            from.renameTo(to);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A missing source only logs and returns, without throwing.
     */
    public static void copyFile(File from, File to) throws IOException {
        if (!from.exists()) {
            Log.e(TAG, "Source file does not exist");
            return;
        }
        copyFile(new FileInputStream(from), to);
    }

    /**
     * Parent folders are created first. mkdirs also returns false when they already exist, so that
     * log line also appears for existing folders. The data is copied in 4096-byte chunks. Both
     * streams are closed in finally, so the caller's input stream is consumed and closed, and
     * close errors are only logged.
     */
    public static void copyFile(InputStream in, File to) throws IOException {
        File parent = to.getParentFile();
        if (parent != null)
            try {
                boolean b = parent.mkdirs();
                if (!b) {
                    Log.e(TAG, "mkdirs returned false");
                }
            }
            catch (SecurityException se) {
                Log.e(TAG, "error creating directories", se);
            }

        FileOutputStream out = new FileOutputStream(to);
        try {
            // Transfer the data
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ioe) {
                    Log.e(TAG, "Could not close input stream.", ioe);
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ioe) {
                    Log.e(TAG, "Could not close destination file.", ioe);
                }
            }
        }
    }

    public static void writeToFile(String fileName, String content) throws IOException {
        writeToFile(fileName, content, "utf8");
    }

    public static void writeToFile(String fileName, String content, String encoding) throws IOException {

        // Encoding happens before the file is touched. An unknown charset name throws
        // UnsupportedEncodingException, which is an IOException, and leaves the disk unchanged.
        byte[] bContent = content.getBytes(encoding);

        File file = new File(fileName);
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        if (!file.exists())
            file.createNewFile();

        FileOutputStream fop = null;
        try {
            // FileOutputStream truncates an existing file, so the content replaces the file rather
            // than being appended.
            fop = new FileOutputStream(file);
            fop.write(bContent, 0, bContent.length);
            fop.close();
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, "File not found - ", e);
            throw e;
        }
        catch (IOException e) {
            Log.e(TAG, "IOException", e);
            throw e;
        }
        finally {
            if (fop != null) fop.close();
        }

    }

    /**
     * Opens the file in append mode, creating it if absent but not its parent folders. println
     * adds a line separator after the content.
     */
    public static void appendToFile(String fileName, String content) throws IOException {
        PrintWriter out = null;

        try {
            out = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)));
            out.println(content);
        } finally {
            if (out != null) out.close();
        }
    }

	/**
	 * Opens each entry listed under "formsets" by its path, parses it as a JSON object and sorts
	 * the results by display_name. getJsonFromInputStream closes each stream after reading.
	 */
	public static List<JSONObject> getFormsetList(Context context) throws Exception {
        ITemplateManager templateManager = BrivorixApplication.getTemplateManager();
        List<JSONObject> formsets = new ArrayList<JSONObject>();

        File[] files = templateManager.list("formsets");
        for (File file : files) {
            String formsetUri = file.getPath();
            if (formsetUri != null) {
                InputStream is = templateManager.open(formsetUri);
                formsets.add(getJsonFromInputStream(is));
            }
            else {
                Log.d(TAG, "Something bad happened " + file.getAbsolutePath());
            }
        }
		// A formset without display_name logs a stack trace and compares equal to anything, so its
		// place in the order is not defined.
		Collections.sort(formsets, new Comparator<JSONObject>() {
			public int compare(JSONObject formset1, JSONObject formset2) {
				try {
					String name1 = formset1.getString("display_name");
					String name2 = formset2.getString("display_name");
					
					return name1.compareTo(name2);
				} catch (JSONException jse) {
					jse.printStackTrace();
					return 0;
				}				
			}
		});
		return formsets;
	}

    public static JSONArray cloneJson(JSONArray src) throws JSONException {
        return (JSONArray) cloneJson((Object) src);
    }

    public static JSONObject cloneJson(JSONObject src) throws JSONException {
        return (JSONObject) cloneJson((Object) src);
    }

    /**
     * Deep copy that handles strings, JSONObject, JSONArray, Integer, Boolean, Double and Long.
     * Any other value, such as JSONObject.NULL or a Float, yields null. org.json's put(key, null)
     * removes the key, so such members are dropped from a cloned object, while a cloned array gets
     * a null element in their place.
     */
    public static Object cloneJson(Object src) throws JSONException {
        
        Object result = null;
        
        if (src instanceof String) {
            // Copies the string rather than sharing the instance.
            result = new String((String) src);
        }
        else if (src instanceof JSONObject) {
            result = new JSONObject();
            JSONObject so = (JSONObject) src;
            Iterator<String> keys = so.keys();
            String key;
            while (keys.hasNext()) {
                key = keys.next();
                ((JSONObject) result).put(key, cloneJson(so.opt(key)));
            }
        }
        else if (src instanceof JSONArray) {
            result = new JSONArray();
            JSONArray so = (JSONArray) src;
            for (int i = 0; i < so.length(); i += 1) {
                ((JSONArray) result).put(cloneJson(so.get(i)));
            }
        }
        else if (src instanceof Integer) {
            // Unboxing and reboxing gives an equal value of the same wrapper type.
            result = ((Integer) src).intValue();
        }
        else if (src instanceof Boolean) {
            result = ((Boolean) src).booleanValue();
        }
        else if (src instanceof Double) {
            result = ((Double) src).doubleValue();
        }
        else if (src instanceof Long) {
            result = ((Long) src).longValue();
        }
        return result;
    }

    public static JSONObject getJsonObjectFromAssets(AssetManager am, String filePath) throws IOException, JSONException {
        
        return new JSONObject(getJsonStringFromAssets(am, filePath));
    }
    

    public static JSONArray getJsonArrayFromAssets(AssetManager am, String filePath) throws IOException, JSONException {
        
        return new JSONArray(getJsonStringFromAssets(am, filePath));
    }
    
    /**
     * Lines are joined with no separator, so line breaks are lost. JSON tolerates this because raw
     * line breaks are only whitespace between tokens. The reader buffers 8096 chars.
     */
    public static String getJsonStringFromAssets(AssetManager am, String filePath) throws IOException, JSONException {
		
		StringBuilder sb = new StringBuilder();
		InputStream is = am.open(filePath);
        
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);
        
        String line;
        while ((line = br.readLine()) != null) {
        	sb.append(line);
        }
		
		br.close();
	    is.close();
	    
	    return sb.toString();
	}
    
    
    /**
     * Appends '\n' after every line, including the last. Readline splits on "\r\n", "\n" and "\r",
     * so "a\r\nb" becomes "a\nb\n".
     */
    public static String readFile(String filePath) throws IOException {
        
        StringBuilder sb = new StringBuilder();
        InputStream is = new FileInputStream(filePath);
        
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);
        
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line).append('\n');
        }
        
        br.close();
        is.close();
        
        return sb.toString();
    }
    
    

    /**
     * Returns null for a missing file instead of throwing, so callers must check for null.
     */
    public static JSONObject getJsonFromFile(String filePath)throws IOException, JSONException {

        File file = new File(filePath);
        if (!file.exists()) {
            Log.e(TAG, "File " + filePath + " does not exist.");
            return null;
        }
        return getJsonFromInputStream(new FileInputStream(filePath));

    }

    /**
     * Both the reader and the stream are closed before parsing, and close failures are only
     * logged. Malformed text throws JSONException after the input is already closed.
     */
    public static JSONObject getJsonFromInputStream(InputStream is) throws IOException, JSONException {

        StringBuilder sb = new StringBuilder();

        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);

        try {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            if (br != null) {
            try { br.close(); } catch (IOException ioe) {
                Log.e(TAG, "Could not close reader.", ioe);
            }} if (is != null) try { is.close(); } catch (IOException ioe) {
                Log.e(TAG, "Could not close input stream.", ioe);
            }
        }

        return new JSONObject(sb.toString());
    }
    
    public static JSONArray getJsonArrayFromFile(String filePath) throws IOException, JSONException {
        
        StringBuilder sb = new StringBuilder();
        InputStream is = new FileInputStream(filePath);
        
        BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8096);
        
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        
        br.close();
        is.close();
        
        return new JSONArray(sb.toString());
    }
   
    /**
     * Excluded keys are skipped entirely, so their values are not searched. A key matches when its
     * name equals key and either value is null or the stored value equals it. On a match the
     * listener receives the containing object, and the matched value is not descended into. For
     * example, with key "id" and value 5, {"a":{"id":5},"b":[{"id":5}]} calls the listener twice,
     * once with each {"id":5}. Equality uses equals, so a Long 5 does not match an Integer 5.
     */
    public static boolean searchJsonTree(JSONObject tree, String key, Object value, String excludeKeys[], JsonObjectListener objectListener) throws JSONException {

        Object item;
        String itemKey;
        Iterator<String> keys = tree.keys();

        while (keys.hasNext()) {
            itemKey = keys.next();
            
            // skip excluded keys
            if (excludeKeys != null && Utilities.indexOf(itemKey, excludeKeys) >= 0) continue;
            
            item = tree.get(itemKey);
            
            // check for key match
            if (itemKey.equals(key) &&
                (value == null || item.equals(value))) {
            
                // A false from the listener propagates through every recursion level and ends the
                // whole search.
                if (!objectListener.onObjectFound(tree)) return false;
            }
            else if (item instanceof JSONObject) {
                if (!searchJsonTree((JSONObject) item, key, value, excludeKeys, objectListener))
                    return false;
            }
            else if (item instanceof JSONArray) {
                if (!searchJsonArray((JSONArray) item, key, value, excludeKeys, objectListener))
                    return false;
            }
        }
        
        return true;
    }
    
    
    /**
     * Only JSONObject elements are searched. Primitives and arrays nested directly in arrays are
     * passed over.
     */
    public static boolean searchJsonArray(JSONArray list, String key, Object value, String excludeKeys[], JsonObjectListener objectListener) throws JSONException {
        
        Object item;
        
        for (int i = 0; i < list.length(); i += 1) {
            item = list.get(i);
            if (item instanceof JSONObject) {
                if (!searchJsonTree((JSONObject) item, key, value, excludeKeys, objectListener))
                    return false;
            }
        }
        
        return true;
    }
    
    // inefficient linear search
    public static <T> int indexOf(T key, T[] list) {

        for (int i = 0; i < list.length; i += 1) {
            if (list[i].equals(key)) return i;
        }

        return -1;
    }

    /**
     * Returns at once, without waiting for the runnable.
     */
    public static void runOnMainThread(Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }    

    /**
     * The caller must be on a thread other than the main one, because the posted task can only run
     * once the main looper is free. The while loop re-checks the flag under the lock. This handles
     * spurious wakeups and the case where the task finishes before the caller starts waiting. An
     * interrupt is logged and ends the wait early.
     */
    public static void runOnMainThreadAndWait(Runnable runnable) {
        
        final ObjectWrapper completed = new ObjectWrapper(false);
        final Runnable task = runnable;
        
        final Handler handler = new Handler(Looper.getMainLooper());
        
        handler.post(new Runnable() {
            
            public void run() {
               
                task.run(); 
                
                // The flag is set and waiters are notified while holding the same lock the caller
                // waits on. The waiter can only resume after this block exits, so the order of the
                // two calls inside it does not matter.
                synchronized(handler) {
                    handler.notifyAll();
                    completed.setObject(true);
                }
            }
        });        
        
        try {

            synchronized(handler) {
                while(((Boolean) completed.getObject()).booleanValue() == false) {
                    handler.wait();
                }
            }
        }
        catch (InterruptedException e) {
            Log.w(TAG, e);
        }

    }

    /**
     * Reads from the app's assets, not the file system. decodeStream returns null when the data
     * cannot be decoded. Closing the buffered stream also closes the asset stream.
     */
    public static Bitmap getBitmapFromFile(AssetManager am, String filePath) throws IOException {
        
        Bitmap bitmap = null; 
        
        InputStream is = null;
        BufferedInputStream bis = null;
        
        is = am.open(filePath);
        bis = new BufferedInputStream(is, 8096);
        
        try {
            bitmap = BitmapFactory.decodeStream(bis);
        } finally {
            bis.close();
        }
        
        return bitmap;
    }

    /**
     * Mutable holder that lets an anonymous class update a value through a final reference, as
     * with the completion flag above.
     */
    public static class ObjectWrapper {
        
        private Object object = null;
        
        public ObjectWrapper() {
            
        }
        
        public ObjectWrapper(Object object) {
            this.object = object;
        }
        
        public Object getObject() {
            
            return object;
        }
        
        public void setObject(Object object) {
            
            this.object = object;
        }
    }
    
    public static abstract class JsonObjectListener {
        
        /**
         * Return true to continue the search or false to stop it everywhere.
         */
        public abstract boolean onObjectFound(JSONObject item) throws JSONException;
    }

    /**
     * A directory is stored with entry names relative to it. The +1 strips the separator after
     * sourcePath, so with sourcePath "/x/case" the file "/x/case/img/a.png" becomes entry
     * "img/a.png". A single file becomes one entry named after its last path segment. The method
     * returns true on success and throws on any I/O error.
     */
    public static boolean zipFileAtPath(String sourcePath, String destinationPath) throws IOException {
        Log.i(TAG, "zipFileAtPath('" + sourcePath + "','" + destinationPath + "')");

        File sourceFile = new File(sourcePath);
        File dir = new File(destinationPath).getParentFile();
        if (dir != null) dir.mkdirs();
        ZipOutputStream out = null;
        BufferedInputStream origin = null;
        try {
            FileOutputStream dest = new FileOutputStream(destinationPath);
            out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            if (sourceFile.isDirectory()) {
                zipSubFolder(out, sourceFile, sourcePath.length() + 1);
            } else {
                byte data[] = new byte[BUFFER];
                FileInputStream fi = new FileInputStream(sourcePath);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(getLastPathComponent(sourcePath));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Could not zip file " + sourcePath, ioe);
            throw ioe;
        } finally {
            if (origin != null) origin.close();
            // Closing the ZipOutputStream writes the archive's central directory, and without it
            // the zip is unreadable.
            if (out != null) out.close();
        }

        return true;
    }

    /**
     * Walks the folder recursively and writes one entry per file. Folders get no entries of their
     * own, so empty subfolders are not stored. Each file's stream is closed in finally before the
     * next file is opened.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        BufferedInputStream origin = null;
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {

                try {
                    String unmodifiedFilePath = file.getPath();
                    byte data[] = new byte[BUFFER];
                    String relativePath = unmodifiedFilePath
                            .substring(basePathLength);
                    Log.i("ZIP SUBFOLDER", "Relative Path : " + relativePath);
                    FileInputStream fi = new FileInputStream(unmodifiedFilePath);
                    origin = new BufferedInputStream(fi, BUFFER);
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                } catch (IOException ioe) {
                    Log.e(TAG, "Could not zip folder " + folder.getAbsolutePath(), ioe);
                    throw ioe;
                } finally {
                    if (origin != null) origin.close();
                }
            }
        }
    }

    /**
     * Splits on "/" only. "a/b/c.txt" gives "c.txt", and "a/b/" gives "b" because split drops
     * trailing empty strings.
     */
    private static String getLastPathComponent(String filePath) {
        String[] segments = filePath.split("/");
        return segments[segments.length - 1];
    }

    // Unzips a casebook, skipping export.xml, and returns the casebook guid
    public static String unzipCasebook(String casebookZipFile, String casebookFolderPath) throws IOException {
        // The target folder is cleared first, so anything already there is lost even if extraction
        // later fails.
        recursiveDelete(casebookFolderPath);
        String casebookGuid = "";
        ZipFile zipFile = new ZipFile(casebookZipFile);
        Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry ze = enumeration.nextElement();
            String name = ze.getName();
            // Only an entry named exactly "export.xml" at the archive root is skipped, while one
            // in a subfolder is extracted.
            if (name.equals("export.xml")) continue;
            else if (name.equals("casebook.json")) {  // capture guid while we're at it
                try {
                    // This read closes the entry stream, and the entry is still copied below
                    // because getInputStream opens a fresh stream. A missing "guid" or a malformed
                    // casebook.json leaves the result as "".
                    JSONObject jObj = getJsonFromInputStream(zipFile.getInputStream(ze));
                    casebookGuid = jObj.optString("guid");
                } catch (JSONException jse) {
                    // ignore a malformed casebook.json here
                }
            }
            File f = new File(casebookFolderPath + File.separator + name);
            // Checked before anything is written for this entry. An escaping name aborts the
            // extraction, but files written for earlier entries stay on disk.
            if (!isInsideFolder(casebookFolderPath, f)) {
                zipFile.close();
                throw new IOException("Zip entry is outside the target folder: " + name);
            }
            if (ze.isDirectory()) {
                f.mkdirs();
                continue;
            }
            // copyFile creates the entry's parent folders and closes the entry stream.
            Utilities.copyFile(zipFile.getInputStream(ze), f);
        }
        zipFile.close();
        return casebookGuid;
    }

     /**
      * Unlike unzipCasebook, the target folder is not cleared, and existing files with the same
      * name are overwritten.
      */
     public static void unzip(String zipFile, String location) throws IOException {
        int size;
        FileInputStream fin;
        ZipInputStream zin;
        ZipEntry ze = null;
        String entryName = "";
         FileOutputStream fout = null;

        fin = new FileInputStream(zipFile);

        zin = new ZipInputStream(new BufferedInputStream(fin));

        try {
            while ((ze = zin.getNextEntry()) != null) {

                // Each entry is read fully into memory before its path is checked or written, so
                // memory use grows with the largest entry.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER];
                while((size = zin.read(buffer)) != -1){
                    bos.write(buffer, 0, size);
                }

                entryName = ze.getName();
                byte[] content = bos.toByteArray();

                String path = location + File.separator + entryName;

                if (!isInsideFolder(location, new File(path))) {
                    throw new IOException("Zip entry is outside the target folder: " + entryName);
                }

                // Entries whose names end in "/" are treated as directories: the slash is trimmed
                // and the folder is created.
                if(path.endsWith("/")){
                    path = path.substring(0, path.length() - 1);
                    File unzipFile = new File(path);
                    unzipFile.mkdirs();
                    continue;
                }

                File file = new File(path);
                file.getParentFile().mkdirs();
                fout = new FileOutputStream(path);
                fout.write(content);
                fout.close();
            }

            zin.close();

        } catch (IOException e) {

            Log.e(TAG, "Could not unzip file " + entryName, e);
            throw e;
        } finally {
            if (zin != null) zin.close();
            if (fout != null) fout.close();
        }
    }
     
    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator on
     * the prefix stops a sibling such as "/data/case2" from passing for the base "/data/case". For
     * example, with base "/data/case", the entry "../x" resolves to "/data/x" and is rejected.
     */
    private static boolean isInsideFolder(String folderPath, File file) throws IOException {
        String base = new File(folderPath + File.separator).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

     /**
      * Only the first entry is read, and its topmost path segment is returned. For example,
      * "root/sub/a.json" gives "root". An archive with no entries gives "".
      */
     public static String getRootOfZip(String zipFile) throws IOException {
     FileInputStream fis = new FileInputStream(zipFile);
     ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
     
     try {
     ZipEntry ze = zis.getNextEntry();
     if (ze != null) {
         File zef = new File(ze.getName());
         while (zef.getParent() != null)
             zef = zef.getParentFile();
         return zef.getName();
     }
     else
         return "";
     }
     finally {
         zis.close();
     }
     }

    public static boolean isIntentAvailable(Context context, String action) {

        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY limits the match to activities that accept CATEGORY_DEFAULT, which
        // are the ones an implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

	/**
	 * NameNotFoundException is the only signal used, so any installed package with that name
	 * returns true.
	 */
	public static boolean isPackageExisted(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);	
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

    /**
     * Turns flat unquoted text such as {a:1, b:x} into {"a":"1","b":"x"}, so every value becomes a
     * string. Any double quote anywhere in the input returns it unchanged. Each pair must contain
     * a colon, otherwise keyval[1] does not exist. Only the text before the first two colons of a
     * pair is kept.
     */
    public static String fixJsonQuotes(String badJson) {

        // if already quoted - do nothing
        if (badJson.indexOf('"') >= 0)
            return badJson;

        StringBuilder sb = new StringBuilder(badJson.length() + 10);

        // Example: "{ a : 1 , b:x }" loses its opening brace to give "a : 1 , b:x }", then loses
        // the closing brace to give "a : 1 , b:x", and then splits into "a : 1" and "b:x".
        String parts[] = badJson.replaceFirst("[ ]*[{][ ]*", "").replaceAll("[ ]*[}][ ]*$", "").split("[ ]*,[ ]*");

        int i = 0;
        sb.append('{');
        for (String part : parts) {
            if (i > 0) sb.append(',');

            String keyval[] = part.split("[ ]*:[ ]*");

            sb.append('"').append(keyval[0]).append("\":\"").append(keyval[1]).append('"');

            i += 1;
        }
        sb.append('}');

        return sb.toString();
    }

    /**
     * Queries ACTION_EDIT activities with no data or type. It returns true if any resolving
     * activity's class name contains "easel", with a case-sensitive match.
     */
    public static boolean easelLinked(Context context) {
        Intent linkIntent = new Intent(Intent.ACTION_EDIT);
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(linkIntent, 0);
        for (ResolveInfo info : infos) {
            if (info.activityInfo.name.contains("easel")) {
                return true;
            }
        }
        return false;
    }

    public static abstract class JsonModListener {

        /**
         * Instead of changing the object directly, the listener adds Runnables to the queue, and
         * they run after the current object's keys have been walked.
         */
        public abstract boolean onObjectFound(JSONObject item, Queue<Runnable> queue) throws JSONException;
    }

    /**
     * Walks the tree just like searchJsonTree. Each call has its own queue, so changes found in a
     * nested object run when that object's walk finishes, before its parent's changes run.
     * Deferring them keeps keys from being added or removed while the key iterator is still in
     * use. If a listener returns false, the tasks queued at this level and at every unfinished
     * outer level are not run.
     */
    public static boolean modJsonTree(JSONObject tree, String key, Object value, String excludeKeys[], JsonModListener modListener) throws JSONException {

        Object item;
        String itemKey;
        Iterator<String> keys = tree.keys();
        Queue<Runnable> queue = new LinkedList<Runnable>();

        while (keys.hasNext()) {
            itemKey = keys.next();

            // skip excluded keys
            if (excludeKeys != null && Utilities.indexOf(itemKey, excludeKeys) >= 0) continue;

            item = tree.get(itemKey);

            // check for key match
            if (itemKey.equals(key) &&
                    (value == null || item.equals(value))) {

                if (!modListener.onObjectFound(tree, queue)) return false;
            }
            else if (item instanceof JSONObject) {
                if (!modJsonTree((JSONObject) item, key, value, excludeKeys, modListener))
                    return false;
            }
            else if (item instanceof JSONArray) {
                if (!modJsonArray((JSONArray) item, key, value, excludeKeys, modListener))
                    return false;
            }
        }

        // run queued modifications after iteration has finished
        while (!queue.isEmpty()) {
            queue.remove().run();
        }

        return true;
    }

    /**
     * Like searchJsonArray, this only visits JSONObject elements, each with its own queue level.
     */
    public static boolean modJsonArray(JSONArray list, String key, Object value, String excludeKeys[], JsonModListener modListener) throws JSONException {

        Object item;

        for (int i = 0; i < list.length(); i += 1) {
            item = list.get(i);
            if (item instanceof JSONObject) {
                if (!modJsonTree((JSONObject) item, key, value, excludeKeys, modListener))
                    return false;
            }
        }

        return true;
    }

    /**
     * True only when every bit of mask is set in bits. For example, bits 0b1011 with mask 0b0011
     * gives true, and with mask 0b0101 gives false. A mask of 0 always gives true.
     */
    public static boolean testBits(int bits, int mask) {

        return ((bits & mask) == mask);
    }
}
