package com.brivorix.file;

/**
 * One directory entry as returned by getDirectoryListing.
 */
public class FileItem
{
   public String mName;
   public boolean mIsFolder;

   /**
    * Package-private, so only built inside com.brivorix.file.
    */
   FileItem(String name, boolean isFolder)
   {
      mName = name;
      mIsFolder = isFolder;
   }
}
