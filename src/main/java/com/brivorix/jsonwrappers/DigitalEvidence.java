package com.brivorix.jsonwrappers;

import android.util.Log;

import com.brivorix.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Evidence metadata is kept as JSON in mFileName, with "data" pointing to the media file. That
 * file is either referenced in place or copied under the atm directory. getType picks the media
 * subfolder.
 */
public abstract class DigitalEvidence {
	private static final String TAG = DigitalEvidence.class.getSimpleName();

	public static final String EVIDENCE_SUBDIR = "evidence";

	private JSONObject mObject;
	private String mFileName;
	
	public static final int TYPE_PHOTO = 1;
	public static final int TYPE_AUDIO = 2;

	public DigitalEvidence() {
		this.mObject = null;
		this.mFileName = null;
	}

	public DigitalEvidence(String filename) throws IOException, JSONException {
		this.mObject = null;
		this.mFileName = null;

		this.mFileName = filename;
		load(filename);
	}

	public DigitalEvidence(Casebook casebook) {
		this.mObject = null;
		this.mFileName = null;

		initNew(casebook);
	}
	
	/**
	 * Returns true if the data field references a file that has been copied to
	 * the app's file space rather than referenced from external storage.
	 */
	protected boolean isDataCopied() {
		// if the data is not present in the object, we don't need to copy anything.
		return !mObject.has("data") || mObject.optBoolean("data_is_copied");
	}
	
	protected void setDataCopied(boolean dataCopied) {
		try {
			mObject.put("data_is_copied", dataCopied);
		} catch (JSONException e) {}
	}
	
	protected File getNewEvidenceFile() {
		File dir = null;
		
		// getType must return TYPE_PHOTO or TYPE_AUDIO. Any other value leaves dir null, and
		// mkdirs then throws NullPointerException.
		switch (getType()) {
			case TYPE_PHOTO:
				dir = new File(this.getAtmDir() + File.separator + "images");
				break;
			case TYPE_AUDIO:
				dir = new File(this.getAtmDir() + File.separator + "audio");
				break;
		}
		
		dir.mkdirs();
		
		// The name is the current time in milliseconds with no extension, e.g. images/<millis>.
		File file = new File(dir, String.valueOf(System.currentTimeMillis()));
		return file;		
	}
	
	/**
	 * Copies the current evidence defined by "data" to local, if not already there. If deleteSourceFile
	 * is true, the source file is deleted afterwards.
	 */
	protected void copyToLocal(boolean deleteSourceFile) throws IOException {
		// if the data is already copied over, we don't have to do anything here
		if(isDataCopied())
			return;
		
		String oldPath = this.getData();
		
		if(oldPath.length() == 0)
			return; // no data to copy
			
		File oldFile = new File(oldPath);
		
		File newFile = getNewEvidenceFile();
	
		// setData does not delete the source here, because the data is not yet marked copied. Only
		// the deleteSourceFile step removes it.
		Utilities.copyFile(oldFile, newFile);
		setData(newFile.getPath());
		
		if(deleteSourceFile) {
			oldFile.delete();
		}
	
		// This must follow setData, which resets the flag to false.
		setDataCopied(true);
	}
	
	public void reload() throws IOException, JSONException {
		if (this.mFileName == null)
			return;

		load(this.mFileName);
	}

	private void load(String filename) throws IOException, JSONException {
		this.mObject = Utilities.getJsonFromFile(filename);
		// A missing file leaves mObject null. After that, every accessor except getGuid throws
		// NullPointerException.
		if (this.mObject == null) {
			Log.e(TAG, "File '" + filename + "' does not exist");
		}
	}

	public void setGuid(String guid) {
		try {
			this.mObject.put("guid", guid);
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}

	}

	public String getGuid() {
		// Creates an empty object so that getGuid returns "" instead of throwing when nothing is
		// loaded.
		if(this.mObject == null)
			this.mObject = new JSONObject();
		
		return this.mObject.optString("guid");
	}

	public void setAtmDir(String atmPath) {
		try {
			mObject.put("atm_path", atmPath);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public JSONObject getJSONObject() {
		return this.mObject;
	}

	public abstract int getType();

	public void setFileName(String filename) {
		this.mFileName = filename;
	}

	public String getFileName() {
		return this.mFileName;
	}

	public String getAtmDir() {
		return this.mObject.optString("atm_path");
	}

	public String getData() {
		return this.mObject.optString("data");
	}

	public boolean delete() {
		// deleteData returns true on every path, so the metadata file is always removed as well.
		if (!deleteData())
			return false;

		new File(getFileName()).delete();
		return true;

	}

	public boolean deleteData() {
		String name = getData();
		boolean copied = isDataCopied();

		// The link and the copied flag are cleared even if deleting the file fails, because the
		// result of File.delete is ignored. As in setData, a file on external storage that was
		// only referenced stays in place.
		mObject.remove("data");
		setDataCopied(false);

		if(name.length() == 0 || !copied)
			return true;
		
		File data = new File(name);
		data.delete();
		return true;

	}

	/**
	 * Use this to change the current file with data. If the current file is in app data,
	 * this will delete it.
	 */
	public boolean setData(String fileName) {
		// Only app-owned copies are deleted. A file on external storage that was only referenced
		// stays in place.
		if (isDataCopied()) {
			File dataFile = new File(getData());
			if (dataFile.exists())
				dataFile.delete();
		}

		try {
			mObject.put("data", fileName);
			// A newly set path counts as external until copyToLocal marks it as copied.
			setDataCopied(false);
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Unable to set the data field", e);
			return false;
		}
	}

	public String getDescription() {
		return this.mObject.optString("description");
	}

	public boolean setDescription(String description) {
		try {
			this.mObject.put("description", description);
			return true;
		} catch (JSONException e) {
		}
		return false;
	}
	
	/**
	 * Saves the evidence metadata and the external data file link. 
	 */
	public void save() {
		this.save(false);
	}

	/**
	 * Saves the evidence metadata and the external data file link. If moveData is true, the 
	 * external data file will be moved to local app storage, and the external file will be deleted
	 * in the process. 
	 */
	public void save(boolean moveData) {
		if (this.mFileName == null)
			return;

		try {
			// The copy happens first so that the written JSON holds the local path. Any failure is
			// logged and the metadata is not written.
			copyToLocal(moveData);
			
			Utilities.writeToFile(this.mFileName, this.mObject.toString());
		} catch (Exception e) {
			Log.e(TAG, "Unable to save attachment", e);
		}
	}

	private void initNew(Casebook casebook) {
		this.mObject = new JSONObject();
		try {
			this.mObject.put("type", getType());
			this.mObject.put("max_photo_resolution", casebook.getFormset()
					.getMaxPhotoResolution());

			long timeStamp = System.currentTimeMillis();

			String fileSep = File.separator;

			// Bumps the timestamp until no metadata file has that name, e.g.
			// evidence/<type>/<t>.json already taken gives <t+1>.json.
			while (true) {
				String filename = casebook.getAtmDir() + fileSep
						+ EVIDENCE_SUBDIR + fileSep + getType() + fileSep
						+ timeStamp + ".json";

				File testFile = new File(filename);
				if (!testFile.exists()) {
					setFileName(filename);
					setAtmDir(casebook.getAtmDir());
					// A name-based UUID from the path, so the same path always yields the same
					// guid. Locale.US keeps uppercasing independent of the device locale.
					setGuid(UUID.nameUUIDFromBytes(filename.getBytes())
							.toString().toUpperCase(Locale.US));
					break;
				}
				timeStamp += 1;
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void copyFrom(Casebook casebook, DigitalEvidence source) {
		// initNew gives this object a fresh metadata file name and guid before anything is copied.
		initNew(casebook);

		try {
			File oldJsonFile = new File(source.getFileName());
			File newJsonFile = new File(getFileName());

			File oldDataFile = new File(source.getData());
			File newDataFile = this.getNewEvidenceFile();

			// These calls copy files only. mObject keeps the fields from initNew plus the new data
			// path, marked as copied.
			Utilities.copyFile(oldJsonFile, newJsonFile);
			Utilities.copyFile(oldDataFile, newDataFile);

			this.setData(newDataFile.getPath());
			// The data file is already a local copy, so save need not copy it again.
			this.setDataCopied(true);

		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return this.mObject.toString();
	}
}
