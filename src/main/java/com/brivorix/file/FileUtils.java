package com.brivorix.file;

import android.content.Context;
import android.util.Log;

import com.brivorix.BrivorixApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

//Utility functions for files and strings

public class FileUtils
{
   private final static String TAG = null;
   public final static String DEFAULT_INTERNAL_DIRECTORY = "/data/data/apollomatrix.com.brivorix/";
   public final static String FORMSET_FOLDER = "formdata";
   public final static String ATTAC_DATAFILE_NAME = "data.json";
   public final static String ATTAC_FILE_EXTENSION = ".atam";

   Context mContext = null;

   public FileUtils(Context context)
   {
      mContext = context;
   }

   //write the jsonobject to a file
   public int saveJsonObjectToFile(JSONObject jsonobject, String fileName)
   {
      // Creates the parent directories first, since FileWriter fails when they are missing.
      new File(getDirectoryFromFilePath(fileName, 0)).mkdirs();
      FileWriter jsonWriter;
      try
      {
         jsonWriter = new FileWriter(fileName);
         jsonWriter.write(jsonobject.toString());
         jsonWriter.flush();
         jsonWriter.close();
         // Returns 0 on success and 1 if writing failed.
         return 0;

      }
      catch (IOException e)
      {
         e.printStackTrace();
         return 1;
      }
   }

   //get the directory from a filepath, extraLevels = number of extra ../ levels to strip
   public static String getDirectoryFromFilePath(String filePath, int extraLevels)
   {
      // Runs extraLevels + 1 times, removing the last path segment each pass. "/a/b/c.json" gives
      // "/a/b" with 0 and "/a" with 1. Each pass needs a '/' left in the path, otherwise substring
      // throws.
      for (int i = 0; i <= extraLevels; i++)
         if(filePath != null)
            filePath = filePath.substring(0, filePath.lastIndexOf("/"));
      return filePath;
   }

   //get the name of the file from the file path
   public static String getFileNameFromFilePath(String filePath)
   {
      // A path with no '/' is returned whole.
      if(filePath != null)
         return filePath.substring(filePath.lastIndexOf("/")+1, filePath.length());
      return null;
   }

   //get a list of the entries in the specified directory
   public static ArrayList<FileItem> getDirectoryListing(String directory)
   {
      ArrayList<FileItem> items = new ArrayList<FileItem>();

      File f = new File(directory);
      File[] files = f.listFiles();
      if (files != null)
         for(int i = 0; i < files.length; i++)
            items.add(new FileItem(files[i].getName(), files[i].isFile()));

      return items;
   }

   public static String appendFileExtensionIfNeeded(String filePath, String ext)
   {
      // The check is case-sensitive, and a path already ending in ext is left as is.
      if(filePath != null)
         if (filePath.endsWith(ext) == false)
            filePath += ext;
      return filePath;
   }

   // for a file like xyz.atam, return xyz.
   // as long as there is a '.', a name with no '.' and a name with '.' somewhere in the middle
   // will still work, but names with more than one '.' will have all stuff after the
   // last '.' discarded.
   public static String removeExtension(String filepath)
   {
      // returns -1 if there was no '.'
      int lastdot = filepath.lastIndexOf(".");

      // A '.' in a directory name also counts, so "dir.v/file" becomes "dir".
      if (lastdot >= 0)
         return filepath.substring(0, lastdot);

      return filepath; // filepath had no '.'
   }

   /**
    * Copies a file from one place to another.
    * @param fromPath The path to copy from.
    * @param toPath The path to copy to.
    * @param fromAssets Whether to copy from a place in assets or from an ordinary file
    */
   public static void copyFile(String fromPath, String toPath, boolean fromAssets) { 
      InputStream in = null;
      OutputStream out = null;
      File outFile = new File(toPath);
      try {
         // Asset paths are relative to the app's assets folder. Errors are logged, not thrown.
         if(fromAssets)
            in = BrivorixApplication.getInstance().getApplicationContext().getAssets().open(fromPath);
         else
            in = new FileInputStream(fromPath);
         out = new FileOutputStream(outFile);

         byte[] buf = new byte[1024];
         int len;
         // read returns -1 only at end of stream.
         while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
         }
      } catch (IOException e) {
         Log.d(TAG, "", e);
      } finally {
         try { if (out != null) out.close(); } catch (IOException e) { Log.d(TAG, "", e); }
         try { if (in != null) in.close(); } catch (IOException e) { Log.d(TAG, "", e); }
      }
   }

   /**
    * Copies a file from one location to another. Copy errors are printed, not thrown.
    */
   public static void copyFile(File src, File dst) throws IOException
   {
      InputStream in = null;
      OutputStream out = null;

      try
      {
         in = new FileInputStream(src);
         out = new FileOutputStream(dst);
         // Transfer bytes from in to out
         byte[] buf = new byte[1024];
         int len;
         while ((len = in.read(buf)) > 0)
         {
            out.write(buf, 0, len);
         }
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
      finally
      {
         if (in != null)
            in.close();
         if (out != null)
            out.close();
      }
   }
   /**
    * Also true for directories.
    */
   public static boolean fileExists(String path)
   {
      File file = new File(path);
      if(file.exists())
         return true;
      else
         return false;
   }
}
