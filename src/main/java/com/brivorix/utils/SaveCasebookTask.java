/*
 * Saves a casebook in the background: it saves the casebook and its forms, zips the casebook temp
 * directory to archivePath, and collects evidence paths from the attachment forms. It then sends a
 * local INTENT_CASEBOOK_SAVED broadcast with the archive path, casebook guid and attachment list.
 * Any exception is returned instead of thrown, and no broadcast is sent after a failure.
 */
package com.brivorix.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivorix.BrivorixApplication;
import com.brivorix.Constants;
import com.brivorix.Utilities;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;

import java.util.ArrayList;

public class SaveCasebookTask extends AsyncTask<String, Void, Exception>{
	
	public static final String TAG = SaveCasebookTask.class.getSimpleName();
	
	private Context context = null;
	private Casebook casebook = null;
	private String archivePath = null;
	
	public SaveCasebookTask(Context context, Casebook casebook, String archivePath){
		this.context = context;
		this.casebook = casebook;
		this.archivePath = archivePath;
		
		// The null checks throw after the fields are assigned, but the exception means no task
		// object is returned to the caller.
		if( context == null ){
			throw new NullPointerException("The context cannot be null");
		}
		if( casebook == null ){
			throw new NullPointerException("The casebook cannot be null");
		}
		if( archivePath == null ){
			throw new NullPointerException("The casebook archivePath cannot be null");
		}
		
	}
	
	public Context getContext(){
		return context;
	}
	
	@Override
	protected Exception doInBackground(String... params) {
		Exception retVal = null;
		try{
			// save the casebook so any changes are persisted
			casebook.save();
			casebook.saveForms();
			// Zipping runs only after both saves return without throwing, and the broadcast only
			// after the zip.
			Utilities.zipFileAtPath(BrivorixApplication.getInstance().getCasebookTempPath(), this.archivePath);
			
			// Gather up the evidence files that need to be uploaded.
			ArrayList<String> attachmentPaths = new ArrayList<String>();
			for( AttachmentForm f : casebook.getAttachmentForms() ){
				String path = f.getEvidenceFileName();
				if( path != null ){
					try{
						// Empty paths are skipped.
						if( path.length() > 0 ){
							// Keeps the path from "evidence" on; for example,
							// "/data/x/evidence/img1.jpg" becomes "evidence/img1.jpg". A path
							// without "evidence" makes indexOf return -1, so substring throws, and
							// that path is logged and left out.
							String relPath = path.substring(path.indexOf("evidence"));
							attachmentPaths.add(relPath);
						}
					}
					catch(Exception e){
						Log.e(TAG, "path = " + path, e);
					}
				}
			}						
			Intent i = new Intent(Constants.INTENT_CASEBOOK_SAVED);
			i.putExtra(Constants.EXTRAS_PATH, this.archivePath);
			i.putExtra(Constants.EXTRAS_CASEBOOK_GUID, casebook.getGuid());
			// The list travels as a serializable ArrayList of relative paths under the literal key
			// "attachments".
			i.putExtra("attachments", attachmentPaths);
			LocalBroadcastManager.getInstance(context).sendBroadcast(i);
		}
		catch(Exception e){
			retVal = e;
			e.printStackTrace();
		}
		return retVal;
	}

	public String getArchivePath(){
		return this.archivePath;
	}
}
