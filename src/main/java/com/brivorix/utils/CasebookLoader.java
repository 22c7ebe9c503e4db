/*
 * Loads the casebook kept in the application's temporary casebook path and holds it in one static
 * slot shared by every loader and by the static accessors. loadInBackground fills that slot
 * through the private setCasebook(String), which reads the casebook, checks its form engine
 * version, opens its picklist database and hands it to the FormEngine singleton. onStartLoading
 * skips the background work when the slot already holds the wanted casebook. The public
 * setCasebook(Casebook) lets callers swap the slot directly, closing the picklist database of the
 * casebook it replaces.
 */
package com.brivorix.utils;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.brivorix.BrivorixApplication;
import com.brivorix.Constants;
import com.brivorix.formengine.FormEngine;
import com.brivorix.jsonwrappers.Casebook;

public class CasebookLoader extends AsyncTaskLoader<Casebook>
{
    private static Casebook sCaseBook;

    /**
     * Null accepts any casebook; after a successful load it holds the loaded casebook's guid, so
     * later starts can deliver the cached one.
     */
    private String guid = null;
    private Exception exception = null;


    public CasebookLoader(Context context, String guid)
    {
        super(context);
        this.guid = guid;
    }


    public CasebookLoader(Context context)
    {
        this(context, null);
    }


    public boolean hasError()
    {
        return exception != null;
    }


    public Exception getException()
    {
        return exception;
    }


    public static void setCasebook(Casebook casebook)
    {
        // The casebook replaced is done with, so its picklist database is closed.
        if(sCaseBook!=null && sCaseBook!=casebook && sCaseBook.getPicklist()!=null && sCaseBook.getPicklist().isDbOpen())
            sCaseBook.getPicklist().closeDb();
        sCaseBook = casebook;

        if(sCaseBook!=null)
        {
            try
            {
                // sCaseBook already holds this casebook, so the private overload finds a matching
                // or null guid and returns at once; only the picklist setup below does work.
                setCasebook(casebook.getGuid());
                sCaseBook.initPicklists();
                if(sCaseBook.getPicklist()!=null)
                    sCaseBook.getPicklist().openDb();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }


    public static Casebook getCasebook()
    {
        return sCaseBook;
    }


    @Override
    public Casebook loadInBackground()
    {
        try
        {
            setCasebook(guid);

            // The casebook is always read from the temporary path, not looked up by guid, so a
            // different casebook found there is reported as an error instead of being returned.
            if(guid!=null && !guid.equals(sCaseBook.getGuid()))
                throw new Exception("workdir guid = '" + sCaseBook.getGuid() + "', this guid = '" + guid + "'");
            guid = sCaseBook.getGuid();
        }
        catch(Exception e)
        {
            // Every failure, FormEngineVersionException included, is kept for hasError and
            // getException, and null is delivered as the result.
            exception = e;
            e.printStackTrace();
            return null;
        }

        return sCaseBook;
    }


    @Override
    protected void onStartLoading()
    {
        if(sCaseBook!=null && (guid==null || guid.equals(sCaseBook.getGuid())))
        {
            deliverResult(sCaseBook);
            return;
        }

        forceLoad(); // This will execute loadInBackground in a different thread
    }


    @Override
    protected void onStopLoading()
    {
        cancelLoad();
    }


    /**
     * Synchronized so only one thread builds a casebook at a time; a second caller then finds it
     * installed and returns early when the guid matches or is null.
     */
    private synchronized static void setCasebook(String guid) throws Exception
    {
        if(guid==null && sCaseBook!=null)
            return;

        if((sCaseBook != null && guid == null) || (sCaseBook != null && guid != null && sCaseBook.getGuid().equals(guid)))
            return;

        // The new casebook is installed before the version check; an incompatible one is dropped
        // again, with its picklist closed, so no later loader is handed it.
        sCaseBook = new Casebook(BrivorixApplication.getInstance().getCasebookTempPath());

        if(sCaseBook.getFormEngineVersion() != Constants.FORM_ENGINE_VERSION)
        {
            setCasebook((Casebook) null);
            throw new FormEngineVersionException();
        }

        sCaseBook.initPicklists();
        if(sCaseBook.getPicklist()!=null)
            sCaseBook.getPicklist().openDb();

        sCaseBook.copyScripts();
        FormEngine formEngine = FormEngine.getInstance();
        formEngine.setCasebook(sCaseBook);

         // execute scripts after picklist has been filled
        formEngine.loadScripts();
    }


    public static class FormEngineVersionException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }
}
