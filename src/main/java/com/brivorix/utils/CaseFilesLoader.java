package com.brivorix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.Constants;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lists the casebook files in the casebook directory, newest first by the chosen time source, and
 * reloads whenever a casebook is saved or deleted while the loader is started.
 */
public class CaseFilesLoader extends AsyncTaskLoader<File[]>
{
    private static final String TAG = CaseFilesLoader.class.getSimpleName();

    public static final int SORT_CREATED = 1;
    public static final int SORT_MODIFIED = 2;

    private FileTimeModified timeModified = new FileTimeModified();
    private FileTimeCreated timeCreated = new FileTimeCreated();
    /**
     * Sorting defaults to modification time until setSort is called.
     */
    private FileTimeGetter timeGetter = timeModified;

    private MyBroadcastReceiver receiver = null;
    private boolean receiverRegistered = false;

    private MyFileFilter fileFilter = null;

    private String error = null;


    public CaseFilesLoader(Context context)
    {
        super(context);

        receiver = new MyBroadcastReceiver(this);

        String extension = null;

        try
        {
            // If the resource is missing, extension stays null and the filter accepts every file
            // name.
            extension = context.getResources().getString(R.string.casebook_extension);
        }
        catch(Resources.NotFoundException e)
        {
        }

        this.fileFilter = new MyFileFilter(extension);
    }


    /**
     * Any other value leaves the current order unchanged; the new order applies from the next
     * load.
     */
    public void setSort(int type)
    {
        switch(type)
        {
            case SORT_CREATED                   :   timeGetter= timeCreated; break;
            case SORT_MODIFIED                  :   timeGetter = timeModified; break;
        }
    }


    @Override
    public File[] loadInBackground()
    {
        String path = BrivorixApplication.getInstance().getCasebookPath();
        File[] files = null;

        try
        {
            // listFiles returns null when the path is not a readable directory; sorting then
            // throws, and the load returns null with error set.
            files = new File(path).listFiles(fileFilter);

            // newest first
            Arrays.sort(files, new Comparator<File>()
            {
                public int compare(File file1, File file2)
                {
                    // Reading file2 before file1 reverses the comparison, so larger times come
                    // first.
                    long t1 = timeGetter.getTime(file2);
                    long t2 = timeGetter.getTime(file1);

                    return Long.compare(t1, t2);
                }
            });
        }
        catch(Exception e)
        {
            // On failure files may be null or unsorted; callers get no exception, only this
            // message.
            error = e.getLocalizedMessage();
        }

        return files;
    }


    @Override
    protected void onStartLoading()
    {
        // To ensure that the loader is only listening while it is being used
        // I put this code in onStartLoading
        if(!receiverRegistered)
        {
            IntentFilter filters = new IntentFilter();
            filters.addAction(Constants.INTENT_CASEBOOK_SAVED);
            filters.addAction(Constants.INTENT_CASEBOOK_DELETED);

            // The receiver is registered only between onStartLoading and onStopLoading, so the
            // registered flag must track every call to avoid a double register or unregister.
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filters);
            receiverRegistered = true;
        }

        // Every start re-lists the directory, even when a previous result exists.
        forceLoad(); // This will execute loadInBackground in a different thread
    }


    @Override
    protected void onStopLoading()
    {
        if(receiverRegistered)
        {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
            receiverRegistered = false;
        }

        cancelLoad();
    }


    @Override
    protected void onReset()
    {
        super.onReset();
        // Reset also unregisters the receiver and cancels any running load.
        onStopLoading();
    }


    @Override
    public void deliverResult(File[] data)
    {
        // This method is overriden just to check to make sure
        // the loader has not been reset since returning this method
        // was invoked. If the loader has not been reset (stopped) and
        // it is completed we return the data
        if(isReset())
            return;

        // A result that arrives while stopped but not reset is dropped; the next start loads
        // again.
        if(isStarted())
            super.deliverResult(data);
    }


    private class FileTimeGetter
    {
        public long getTime(File file)
        {
            // Base getter: every file reads as time 0, so the sort keeps no useful order.
            return 0;
        }
    }


    private final class FileTimeCreated extends FileTimeGetter
    {
        @Override
        public long getTime(File file)
        {
            long time = 0;

            String name = file.getName();

            try
            {
                // The first 13 characters of the name are read as a number; a name like
                // "1600000000000_x" gives 1600000000000, and a non-numeric prefix or a shorter
                // name gives 0.
                time = Long.parseLong(name.substring(0, 13));
            }
            catch(NumberFormatException | IndexOutOfBoundsException e)
            {
            }

            return time;
        }
    }


    private final class FileTimeModified extends FileTimeGetter
    {
        @Override
        public long getTime(File file)
        {
            // lastModified returns 0 for a file that no longer exists, which sorts it last.
            return file.lastModified();
        }
    }


    private final class MyFileFilter implements FilenameFilter
    {
        private String extension = null;

        public MyFileFilter(String extension)
        {
            this.extension = extension;
        }


        /**
         * Tests if a specified file should be included in a file list.
         *
         * @param dir  the directory in which the file was found.
         * @param name the name of the file.
         * @return <code>true</code> if and only if the name should be
         * included in the file list; <code>false</code> otherwise.
         */
        public boolean accept(File dir, String name)
        {
            if(extension==null)
                return true;

            // Case-sensitive suffix match against the resource string.
            return name.endsWith(extension);
        }
    }


    private final class MyBroadcastReceiver extends BroadcastReceiver
    {
        private Loader loader = null;

        public MyBroadcastReceiver(Loader loader)
        {
            this.loader = loader;
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Triggers a reload if the loader is started, otherwise marks the content as changed
            // for the next start.
            loader.onContentChanged();
        }
    }
}
