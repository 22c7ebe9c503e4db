/*
 * Keeps a case record as a JSON object tied to a working directory that holds formset.json, which
 * describes the allowed forms, and casebook.json, whose "items" array lists form instances in
 * formset order. A new casebook is built from a Formset, and an existing one is read back by
 * load(); both then run init(), which finds the attachment form entry and counts items per form
 * id. Items map by index to Form objects cached in a SparseArray. Attachment pages are
 * AttachmentForm directories whose first-page JSON is mirrored, in the same order, in a separate
 * array. Edits report through notifyDataSetChanged, while save() and saveForms() write JSON, copy
 * templates and prune directories and evidence files that no item references.
 */
package com.brivorix.jsonwrappers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivorix.Constants;
import com.brivorix.R;
import com.brivorix.BrivorixApplication;
import com.brivorix.Utilities;
import com.brivorix.file.FileUtils;
import com.brivorix.file.XmlFileExportUtils;
import com.brivorix.formengine.FormEngine;
import com.brivorix.provider.models.PicklistValues;
import com.brivorix.utils.CaseNotesScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;

public class Casebook {
    /**
     * Bit flags that callers combine with | into the "change_type" extra; for example
     * CHANGE_ITEMS_ADDED | CHANGE_ITEMS_INVALIDATED is 16 | 1 = 17.
     */
    public static final int CHANGE_FORMS_INVALIDATED = 0x01 << 1;
    public static final int CHANGE_ITEMS_ADDED = 0x01 << 4;
    public static final int CHANGE_ITEMS_INVALIDATED = 0x01 << 0;
    public static final int CHANGE_ITEMS_REMOVED = 0x01 << 5;
    public static final int CHANGE_ITEMS_VISIBLE = 0x01 << 6;
    private static final String TAG = Casebook.class.getSimpleName();
    /**
     * Observers registered here are only notified when notifyDataSetChanged runs on the main
     * looper.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private Formset mFormset = null;
    /**
     * Root of casebook.json. mItems is the same array as its "items" key until
     * removeItemAtPosition swaps in a rebuilt array; saveItems and save put it back before
     * writing.
     */
    private JSONObject mObject = null;
    private JSONArray mItems = null;
    private JSONArray mAttachmentItems = null;
    /**
     * Set by init() to the formset entry marked as the attachment form; addAttachmentPage and
     * addItem dereference it.
     */
    private FormsetItem mAttachmentFormsetItem = null;
    /**
     * Number for the next attachment directory; loadAttachments raises it past the highest numeric
     * directory name found.
     */
    private int mNextAttachmentNo = 1;
    private String mWorkingDir = null;
    /**
     * Forms cached by item index and filled lazily by loadForm, so an index can be empty until
     * getForm or loadAllForms reaches it.
     */
    private SparseArray<Form> mFormHolder = new SparseArray<Form>();
    /**
     * Per form name, the last sequence number handed to qualified names by getNextFormIndex.
     */
    private HashMap<String, Integer> mFormIndexes = new HashMap<String, Integer>();
    /**
     * Number of items per form id; init only creates keys for non-attachment formset entries, and
     * the add and remove paths keep it in step with mItems.
     */
    private HashMap<String, Integer> mFormIdCounts = new HashMap<String, Integer>();
    private Boolean mDirty = false;
    private String mEditorVersion = null;
    private PicklistValues mPickListValues;
    /**
     * Filled by addValueToSet.
     */
    final List<ValueToSet> valuesToSet = new ArrayList<>();
    /**
     * Attachment pages; position x here matches position x in mAttachmentItems, and every method
     * that removes a page rebuilds that array to keep them aligned.
     */
    private ArrayList<AttachmentForm> mAttachments;

    public Casebook(Formset formset, String workingDir) throws NoAttachmentFormException, JSONException {
        mFormset = formset;
        mObject = new JSONObject();
        mAttachments = new ArrayList<AttachmentForm>();
        mWorkingDir = workingDir;
        mItems = new JSONArray();
        mAttachmentItems = new JSONArray();

        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(BrivorixApplication.getInstance().getApplicationContext());
        // A stored value of 0 (also the default when unset) is treated as 1; the result indexes
        // the editor_versions string array.
        int editorVersion = sPref.getInt("editor_version", 0);
        editorVersion = editorVersion == 0 ? 1 : editorVersion;
        mEditorVersion = BrivorixApplication.getInstance().getApplicationContext().getResources()
                .getStringArray(R.array.editor_versions)[editorVersion];

        long unixTime = System.currentTimeMillis();
        // Millisecond time plus the formset name stripped to letters, digits, underscore and
        // space; for example time 1234 with name "Site Visit #2" gives "1234_Site Visit 2".
        String archiveName = unixTime + "_" + mFormset.getName().replaceAll("[^0-9a-zA-Z_ ]", "");
        // A name-based UUID derived from the archive name bytes and upper-cased with Locale.US, so
        // the same archive name always yields the same guid.
        String guid = UUID.nameUUIDFromBytes(archiveName.getBytes()).toString().toUpperCase(Locale.US);

        try {
            // form_int starts at 1, so the first template copied by copyFormTemplate lands in
            // forms/0001.
            mObject.put("form_int", 1);
            mObject.put("items", mItems);
            mObject.put("picklist_path", mFormset.getPicklistPath());
            mObject.put("archive_name", archiveName);
            mObject.put("name", mFormset.getName());
            mObject.put("guid", guid);
            mObject.put("create_millitime", unixTime);
            mObject.put("form_engine_version", 1);
            mObject.put("editorversion", mEditorVersion);

            // init() needs mItems and mFormset in place; a JSONException from it is only printed,
            // which leaves a partly initialised object.
            init();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Opens an existing casebook from its directory; the application must already report a
     * casebook temp path, or an IOException is thrown before any file is read.
     */
    public Casebook(String workingDir) throws IOException, JSONException, NoAttachmentFormException {
        mWorkingDir = workingDir;
        mAttachments = new ArrayList<AttachmentForm>();
        mAttachmentItems = new JSONArray();
        if (BrivorixApplication.getInstance().getCasebookTempPath() == null) {
            throw new IOException("Shared preferences returned nothing for the temp dir");
        }
        load();
    }

    /**
     * DataSetObservable throws IllegalStateException for an observer that is already registered;
     * that is swallowed, so registering twice has no effect.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            mDataSetObservable.registerObserver(observer);
        } catch (IllegalStateException e) {
        }
        return;
    }

    /**
     * Unregistering an observer that was never registered throws IllegalStateException inside
     * DataSetObservable, which is ignored here.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            mDataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
        }
        return;
    }

    /**
     * Sends a local broadcast carrying this casebook's guid and the change bits, then notifies
     * observers, but only on the main thread; calls from other threads reach broadcast receivers
     * only.
     */
    public void notifyDataSetChanged(int changeType) {
        try {
            Intent intent = new Intent("com.brivorix.intent.casebook_changed");
            intent.putExtra("casebook_guid", getGuid());
            intent.putExtra("change_type", changeType);
            LocalBroadcastManager
                    .getInstance(BrivorixApplication.getInstance().getApplicationContext())
                    .sendBroadcast(
                            intent
                    );
        } catch (Exception e) {
            // A failed broadcast is logged and the observer notification below still runs.
            Log.e(TAG, "Unable to send broadcast -- "
                    + e.getLocalizedMessage());
            e.printStackTrace();
        }

        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            mDataSetObservable.notifyChanged();
        }

        return;
    }

    /**
     * Boxed so callers can tell a missing "create_millitime" (null) from a stored value.
     */
    public Long getCreatedMillitime() {
        return mObject.has("create_millitime")
                ? mObject.optLong("create_millitime")
                : null;
    }

    public String getGuid() {
        return mObject.optString("guid");
    }

    public String getArchiveName() {
        return mObject.optString("archive_name");
    }

    /**
     * Falls back to 0 when "form_engine_version" is absent.
     */
    public int getFormEngineVersion() {
        return mObject.optInt("form_engine_version", 0);
    }

    /**
     * Loads Casebook based off of {this.workingDir}
     *
     * @throws IOException
     * @throws JSONException
     */
    public void load() throws IOException, JSONException, NoAttachmentFormException {
        // formset.json must be parsed before init(), because init() walks the formset entries to
        // build the per-id counts.
        String formsetPath = mWorkingDir + File.separator + "formset.json";
        String casebookPath = mWorkingDir + File.separator + "casebook.json";
        mFormset = new Formset(formsetPath);
        if (mFormset == null) {
            throw new IOException("Invalid formset file given - '" + formsetPath + "'");
        }

        mObject = Utilities.getJsonFromFile(casebookPath);
        if (mObject == null) {
            throw new IOException("Invalid casebook file given - '" + casebookPath + "'");
        }

        // An absent "items" key gets an empty array that is also stored in mObject, so later puts
        // on mItems show up in the saved JSON.
        mItems = mObject.optJSONArray("items");
        if (mItems == null) {
            mItems = new JSONArray();
            mObject.put("items", mItems);
        }

        // A missing "editorversion" defaults to "V7".
        mEditorVersion = mObject.optString("editorversion", "V7");
        if (mEditorVersion.equals("V6"))
            mEditorVersion = "V7"; // V6 is handled as V7

        // init() runs before the forms and attachments load, so counts and the attachment formset
        // entry already exist while they are built.
        init();

        loadAllForms();
        loadAttachments();

        // Failures in picklist, script or engine setup are only printed, so the casebook stays
        // loaded and the change notification below is still sent.
        try {
            initPicklists();
            if (mPickListValues != null)
                mPickListValues.openDb();
            copyScripts();
            FormEngine formEngine = FormEngine.getInstance();
            formEngine.setCasebook(this);

            // The engine receives this casebook before loadScripts runs, after copyScripts has
            // placed the script files in the working directory.
            formEngine.loadScripts();
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged(Casebook.CHANGE_ITEMS_ADDED | Casebook.CHANGE_ITEMS_INVALIDATED);
    }

    public void initPicklists() {
        try {
            // If "picklist_path" is missing, getString throws, the exception is printed and any
            // previous picklist stays in place.
            File f = new File(mObject.getString("picklist_path"));
            // Only the file name of the stored picklist path is kept. It is looked up in the
            // working dir, where copyPicklistTemplate writes its copy. The one it replaces is closed.
            if (mPickListValues != null && mPickListValues.isDbOpen())
                mPickListValues.closeDb();
            mPickListValues = new PicklistValues(mWorkingDir + File.separator + f.getName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public PicklistValues getPicklist() {
        return mPickListValues;
    }

    /**
     * Counts cached forms only, which can be fewer than the items until every index has been
     * loaded.
     */
    public int getFormSize() {
        return mFormHolder.size();
    }

    /**
     * Returns null for an index outside mItems, and also when loadForm fails and leaves the slot
     * empty.
     */
    public Form getForm(int index) {
        if (index < 0 || index >= mItems.length()) {
            return null;
        }
        if (mFormHolder.get(index) == null) {
            loadForm(index);
        }

        return mFormHolder.get(index);
    }

    /**
     * Counts from 0 per name: the first call for "visit" returns 0, the next returns 1, and so on;
     * each call uses up a number.
     */
    private int getNextFormIndex(String formName) {
        int ret = -1;

        if (mFormIndexes.containsKey(formName)) {
            ret = mFormIndexes.get(formName).intValue();
        }
        mFormIndexes.put(formName, ret + 1);

        return ret + 1;
    }

    public void loadAllForms() {
        for (int i = 0; i < mItems.length(); i++) {
            loadForm(i);
        }
    }

    /**
     * Reads the item at index, opens its form file relative to the working directory and caches
     * it. Qualified names get a per-name sequence number only when the item allows more than one
     * form; otherwise they get -1. For example, two items of a form with max 3 get 0 and 1. JSON
     * and IO errors are logged and the cache slot stays empty.
     */
    private void loadForm(int index) {
        try {
            CasebookItem item = new CasebookItem(mItems.getJSONObject(index));
            Form form = new Form(mWorkingDir + File.separator + item.getFormPath());
            form.setName(item.getFormName());
            // Add indexes for qualified names
            int n = item.getMaxForms() > 1 ? getNextFormIndex(item.getFormName()) : -1;
            form.generateQualifiedNames(n);
            mFormHolder.put(index, form);
        } catch (JSONException e) {
            Log.e(TAG, "Error getting the form", e);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return;
    }

    public SparseArray<Form> getFormHolder() {
        return mFormHolder;
    }

    public String getAtmDir() {
        return mWorkingDir;
    }

    /**
     * Linear search using equals on each haystack element; returns -1 when there is no match.
     */
    public <T> int indexOf(T needle, T[] haystack) {
        for (int i = 0; i < haystack.length; i++) {
            if (haystack[i].equals(needle)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Will make a callback for each object found matching the inputted criteria.
     *
     * @param obj       JSONObject to start the search at.
     * @param search    String key name to search the JSONObject tree for.
     * @param valueObj  Object Value to match the key to. If null then it will only match against the key.
     * @param ignore    Array of key names to be skipped if ran across in the tree.
     * @param objectFnc Callback object to be fired if search object is found.
     * @return          boolean False if the callback stopped the search, true otherwise.
     * @throws JSONException
     */
    public boolean searchJsonTree(JSONObject obj, String search, Object valueObj, String[] ignore, JsonObjectListener objectFnc) throws JSONException {
        // Depth-first walk over the object's keys, skipping ignored keys at every depth. On a
        // match, the callback receives the parent object holding the key, and that key's value is
        // not searched further.
        Iterator<String> it = obj.keys();

        while (it.hasNext()) {
            String key = it.next();

            if (ignore != null && indexOf(key, ignore) >= 0) {
                // ignore this key
                continue;
            }

            Object subObj = obj.get(key);

            // yes this is a strict equals, meaning if its a string them it must be the
            // exact same {'date' vs "date"}
            if (key.equals(search) && (valueObj == null || subObj.equals(valueObj))) {
                if (!objectFnc.onObjectFound(obj)) {
                    return false;
                }
            } else if (subObj instanceof JSONObject) {
                if (!searchJsonTree((JSONObject) subObj, search, valueObj, ignore, objectFnc)) {
                    return false;
                }
            } else if (subObj instanceof JSONArray) {
                if (!searchJsonArray((JSONArray) subObj, search, valueObj, ignore, objectFnc)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Will make a callback upon finding a JSONObject in the inputted JSONArray.
     *
     * @param obj       JSONArray to start the search at.
     * @param search    String key name to search the JSONObject tree for.
     * @param valueObj  Object Value to match the key to. If null then it will only match against the key.
     * @param ignore    Array of key names to be skipped if ran across in the tree.
     * @param objectFnc Callback object to be fired when the match is made.
     * @return          boolean False if the callback stopped the search, true otherwise.
     * @throws JSONException
     */
    public boolean searchJsonArray(JSONArray obj, String search, Object valueObj, String[] ignore, JsonObjectListener objectFnc) throws JSONException {
        // Only object elements are searched; primitives and nested arrays inside the array are
        // skipped.
        for (int i = 0; i < obj.length(); i++) {
            Object subObj = obj.get(i);
            if (subObj instanceof JSONObject) {
                if (!searchJsonTree((JSONObject) subObj, search, valueObj, ignore, objectFnc)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Adds to the valuesToSet list to be set later.
     *
     * @param obj   JSONObject to set the key/value to.
     * @param key   String key name of the JSONObject.
     * @param value Object value of that JSONObject at the key.
     */
    private void addValueToSet(JSONObject obj, String key, Object value) {
        // Appends without checking for duplicates, so the same object and key can be queued more
        // than once.
        valuesToSet.add(new ValueToSet(obj, key, value));
        return;
    }

    /**
     * Holds a JSONObject together with a key and a value to be set on it later.
     */
    private static class ValueToSet {
        JSONObject obj;
        String key;
        Object value;

        public ValueToSet(JSONObject o, String k, Object v) {
            obj = o;
            key = k;
            value = v;
        }
    }

    /**
     * Abstract callback for any interaction that needs a callback once a JSONObject is reached in the tree.
     */
    public abstract class JsonObjectListener {
        /**
         * Return false to stop the search; the search methods then return false to their callers.
         */
        public abstract boolean onObjectFound(JSONObject obj) throws JSONException;
    }

    /**
     * Steps run in order: the loop saves each loaded form, the globals and notes files are
     * written, evidence is synced into attachment pages, pages with evidence are saved, XML is
     * exported, and unreferenced evidence is deleted. Forms never loaded are skipped. The first
     * form that fails to save throws, so nothing after it is written and the dirty flag stays set.
     */
    public synchronized void saveForms() throws Exception {
        Form form;
        Globals globals = new Globals();
        CaseNotesScanner scanner = new CaseNotesScanner();

        for (int i = 0; i < mItems.length(); i++) {
            // Saves each form
            form = mFormHolder.get(i);
            if (form != null) {
                // Globals and case notes are collected from each form before it is saved, and the
                // collected results are written after the loop.
                globals.parseGlobals(form);
                scanner.parseForm(form);

                if (!form.save()) {
                    throw new Exception("Unable to save form[" + i + "]");
                }
            }
        }

        Utilities.writeToFile(mWorkingDir + File.separator + "globals.json", globals.toString());
        Utilities.writeToFile(mWorkingDir + File.separator + "notes.json", scanner.toString());

        updateAttachments();
        // save attachments
        saveAttachmentForms();

        // Export the casebook as XML.
        exportXml(new File(mWorkingDir + File.separator + "export.xml"));

        //Now remove any orphaned evidences.
        File evidencesDir = new File(mWorkingDir + File.separator + "evidence");
        // Passing null makes removeOrphanedEvidence build its keep-list from the attachment pages,
        // so it has to run after updateAttachments has linked new evidence files.
        removeOrphanedEvidence(evidencesDir, null);

        mDirty = false;
        return;
    }

    /**
     * Pages without evidence are not written.
     */
    public void saveAttachmentForms() throws IOException, JSONException {
        for (AttachmentForm attForm : mAttachments) {
            if (attForm.hasEvidence()) {
                attForm.save();
            }
        }

        return;
    }

    public JSONArray getAttachmentItems() {
        return mAttachmentItems;
    }

    /**
     * Items without a "hidden" key count as visible; the returned array is new but holds the same
     * item objects.
     */
    public JSONArray getVisibleAttachmentItems() {
        JSONArray items = new JSONArray();
        JSONArray attItems;
        JSONObject item;
        try {
            attItems = getAttachmentItems();
            for (int i = 0; i < attItems.length(); i++) {
                item = attItems.getJSONObject(i);
                if (!item.optBoolean("hidden")) {
                    items.put(item);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
        }

        return items;
    }

    /**
     * Visibility is read from the first page of each attachment form's JSON; a missing "hidden"
     * flag means visible.
     */
    public ArrayList<AttachmentForm> getAttachmentVisibleForms() {
        ArrayList<AttachmentForm> forms = new ArrayList<>();
        for (int x = 0; x < mAttachments.size(); x++) {
            JSONObject obj = null;
            try {
                obj = mAttachments.get(x).getJsonObject().getJSONArray("pages").getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (!obj.optBoolean("hidden", false)) {
                forms.add(mAttachments.get(x));
            }
        }
        return forms;
    }

    public ArrayList<AttachmentForm> getAttachmentForms() {
        return mAttachments;
    }

    public AttachmentForm getAttachmentForm(int i) {
        return mAttachments.get(i);
    }

    /**
     * Returns 0 for any name without a counter, which includes the attachment form id.
     */
    public int getFormCount(String formName) {
        return mFormIdCounts.containsKey(formName)
                ? mFormIdCounts.get(formName)
                : 0;
    }

    /**
     * Returns null when the index is out of range or the item has no "name"; the exception is
     * swallowed.
     */
    public String getFormId(int index) {
        String formId = null;
        try {
            formId = mItems.getJSONObject(index).getString("name");
        } catch (JSONException e) {
        }
        return formId;
    }

    /**
     * An out-of-range index is ignored. Otherwise the page's files are deleted, the page is
     * removed, mAttachmentItems is rebuilt from the remaining first pages so positions line up
     * again, and a change is reported. mNextAttachmentNo is not lowered, so directory numbers are
     * not reused.
     */
    public void removeAttachmentPage(int index) throws JSONException {
        if (mAttachments.size() <= index || index < 0) {
            // invalid index
            return;
        }
        mAttachments.get(index).delete();
        mAttachments.remove(index);
        mAttachmentItems = new JSONArray();
        for (AttachmentForm attForm : mAttachments) {
            mAttachmentItems.put(attForm.getPages().getJSONObject(0));
        }
        notifyDataSetChanged(CHANGE_ITEMS_REMOVED | CHANGE_ITEMS_INVALIDATED);
        return;
    }

    public void removeAttachmentLastVisiblePage() throws JSONException {
        if (mAttachments.size() <= 0) {
            // no attachments
            return;
        }

        int indexToRemove = -1;
        // Keeps overwriting indexToRemove, so it ends on the highest visible position; for pages
        // [visible, hidden, visible, hidden] it is 2, and when no page is visible it stays -1.
        for (int x = 0; x < mAttachments.size(); x++) {
            JSONObject obj = mAttachments.get(x).getPages().getJSONObject(0);
            if (!obj.optBoolean("hidden", false)) {
                indexToRemove = x;
            }
        }

        if (indexToRemove > -1) {
            mAttachments.get(indexToRemove).delete();
            mAttachments.remove(indexToRemove);
            mAttachmentItems = new JSONArray();
            for (AttachmentForm atf : mAttachments) {
                mAttachmentItems.put(atf.getPages().getJSONObject(0));
            }
            notifyDataSetChanged(CHANGE_ITEMS_REMOVED | CHANGE_ITEMS_INVALIDATED);
        }

        return;
    }

    /**
     * Creates a page directory named with four zero-padded digits, so counter 7 gives
     * ATTACHMENTS_DIR/0007. The counter advances before the template opens, so a failed open still
     * uses up the number. The page's first JSON page is the same object placed in
     * mAttachmentItems, so marking it hidden affects both.
     */
    public AttachmentForm addAttachmentPage(boolean isHidden) throws IOException, JSONException {
        String pageDir = mWorkingDir + File.separator + Constants.ATTACHMENTS_DIR
                + File.separator + String.format("%04d", mNextAttachmentNo);
        mNextAttachmentNo++;
        String templatePath = mAttachmentFormsetItem.getTemplatePath();
        InputStream copyFrom = BrivorixApplication.getTemplateManager().open(templatePath);
        AttachmentForm attForm = new AttachmentForm(copyFrom, pageDir);
        // Generate qualified names
        attForm.generateQualifiedNames(mAttachments.size());
        mAttachments.add(attForm);
        JSONObject attFormObj = attForm.getPages().getJSONObject(0);
        if (isHidden) {
            attFormObj.put("hidden", true);
        }
        mAttachmentItems.put(attFormObj);
        notifyDataSetChanged(CHANGE_ITEMS_ADDED | CHANGE_ITEMS_INVALIDATED);
        return attForm;
    }

    /**
     * Scans only evidence/1 under the working directory and reads each file as photo evidence; a
     * missing directory makes listFiles return null and nothing changes.
     */
    public void updateAttachments() throws JSONException,
            IOException {
        // read evidence dir
        File evidenceDir = new File(getAtmDir() + File.separator + "evidence" + File.separator + "1");
        File[] files = evidenceDir.listFiles();
        if (files == null) {
            return;
        }

        for (File file : files) {
            // evidence
            DigitalEvidence photoEvidence = new PhotoEvidence(
                    file.getAbsolutePath());
            updateAttachment(photoEvidence.getGuid(),
                    photoEvidence.getFileName(),
                    photoEvidence.getDescription());
        }

        return;
    }

    /**
     * Matches pages by guid. An empty guid or a blank file name removes the matched page;
     * otherwise the page takes the new file name and is saved. Evidence whose guid matches no page
     * gets a new hidden page that carries its guid, file name and description.
     */
    private void updateAttachment(String sGUID, String sFileName, String sDescription)
            throws JSONException, IOException {
        Boolean found = false;
        for (int ndx = 0; ndx < mAttachments.size(); ++ndx)
            if (mAttachments.get(ndx).getGuid().equals(sGUID)) {
                if (sFileName == null || sFileName.trim().length() == 0 || sGUID.length() == 0) {
                    // if file is null then remove
                    removeAttachmentPage(ndx);
                } else {
                    mAttachments
                            .get(ndx)
                            .setEvidenceFileName(sFileName);
                    mAttachments.get(ndx).save();
                }
                found = true;
            }
        if (!found) {
            AttachmentForm attachmentForm = addAttachmentPage(true);
            attachmentForm.setGuid(sGUID);
            attachmentForm.setEvidenceFileName(sFileName);
            attachmentForm.setDescription(sDescription);
            attachmentForm.save();
        }
    }

    public int getAttachmentSize() {
        return mAttachments.size();
    }

    /**
     * Rebuilds both attachment lists from disk. Every entry in the attachments directory is opened
     * as a page, and its name must parse as an integer or parseInt throws NumberFormatException.
     * Directories 0001 and 0003, for example, leave mNextAttachmentNo at 4. The order follows
     * File.listFiles, which does not promise sorting.
     */
    public void loadAttachments() throws IOException, JSONException {
        mAttachmentItems = new JSONArray();
        mAttachments = new ArrayList<AttachmentForm>();
        File atmsDir = new File(mWorkingDir + File.separator + Constants.ATTACHMENTS_DIR);
        if (!atmsDir.exists()) {
            return;
        }

        AttachmentForm attForm = null;
        int curDir = 0;
        JSONObject obj;
        for (File subdir : atmsDir.listFiles()) {
            attForm = new AttachmentForm(subdir.getAbsolutePath());
            mAttachments.add(attForm);
            obj = attForm.getPages().getJSONObject(0);
            mAttachmentItems.put(obj);

            curDir = Integer.parseInt(subdir.getName());
            if (curDir >= mNextAttachmentNo) {
                mNextAttachmentNo = curDir + 1;
            }
        }

        return;
    }

    /**
     * Writes casebook.json only, first putting back mItems if removeItemAtPosition replaced it
     * with a new array.
     */
    public void saveItems() throws Exception {
        if (mItems != mObject.opt("items")) {
            mObject.put("items", mItems);
        }

        Utilities.writeToFile(
                mWorkingDir + File.separator + "casebook.json",
                mObject.toString()
        );
    }

    /**
     * Templates are copied before casebook.json is written, so the "_id", "atm_path", "form_int"
     * and "picklist_copied" values they set are saved. Orphan pruning runs last, against the
     * atm_path values just assigned.
     */
    public void save() throws Exception {
        if (mItems != mObject.opt("items")) {
            mObject.put("items", mItems);
        }

        Utilities.writeToFile(
                mWorkingDir + File.separator + "formset.json",
                mFormset.toString()
        );

        copyFormTemplates();
        copyPicklistTemplate();

        Utilities.writeToFile(
                mWorkingDir + File.separator + "casebook.json",
                mObject.toString()
        );

        removeOrphanedFormDirs();

        mDirty = false;
        return;
    }

    /**
     * Creates the file if it is missing; DOM and IO errors are printed rather than thrown.
     */
    public void exportXml(File file) {
        XmlFileExportUtils xmlFileExportUtils = new XmlFileExportUtils();
        try {
            if (!file.exists())
                file.createNewFile();
            xmlFileExportUtils.exportCasebook(file, this);
        } catch (DOMException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getEditorVersion() {
        return mEditorVersion;
    }

    /**
     * This function will copy the picklist to the casebook working dir if it has not yet been copied
     * during the casebook's lifetime.
     *
     * @throws IOException
     */
    private void copyPicklistTemplate() throws IOException {
        try {
            // has the picklist been copied?
            if (!mObject.optBoolean("picklist_copied", false)) {
                String path = mObject.getString("picklist_path");
                InputStream templateSrc = BrivorixApplication.getTemplateManager().open(path);
                // The copy keeps only the file name and sits in the working directory, the same
                // place initPicklists opens it from.
                File f = new File(mWorkingDir + File.separator
                        + FileUtils.getFileNameFromFilePath(path));
                try {
                    Utilities.copyFile(templateSrc, f);
                    // The flag is set only after a successful copy, so a failed copy is tried
                    // again on the next save.
                    mObject.put("picklist_copied", true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Copies every script named by the formset from the template manager into the working scripts
     * directory. A per-script failure is printed and the remaining scripts are still copied.
     */
    public void copyScripts() {
        JSONArray scripts = getFormset().getScriptFiles();
        if (scripts == null) {
            //No script file defined.
            return;
        }
        for (int x = 0; x < scripts.length(); x++) {
            try {
                String script = scripts.getString(x);
                if (script != null && script.length() > 0) {
                    //Strip a leading scripts dir prefix and its separator, since the script
                    //is copied into our scripts directory directly.
                    if (script.startsWith(Constants.SCRIPTS_DIR)) {
                        // Drops the prefix and one separator, so "<SCRIPTS_DIR>/calc.js" becomes
                        // "calc.js"; the source is still opened with the unstripped path below.
                        script = script.substring(Constants.SCRIPTS_DIR.length() + 1);
                    }

                    String sDest = getScriptDir() + File.separator + script;
                    InputStream is = BrivorixApplication.getTemplateManager().open(scripts.getString(x));
                    Utilities.copyFile(is, new File(sDest));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getScriptDir() {
        return mWorkingDir + File.separator + Constants.SCRIPTS_DIR;
    }

    private void copyFormTemplates() throws Exception {
        JSONObject item;
        for (int i = 0; i < mItems.length(); ++i) {
            item = mItems.getJSONObject(i);
            copyFormTemplate(item);
        }
        return;
    }

    /**
     * Items that already have "atm_path" are skipped, so repeated saves copy each template once.
     * For example, form_int 3 gives "_id" 3 and forms/0003/form.json, and form_int then becomes 4.
     * If the copy throws, "_id" is set but "atm_path" and form_int are not, so the next attempt
     * reuses the same number.
     */
    private void copyFormTemplate(JSONObject item) throws Exception {
        int n = getFormInt();
        if (item.has("atm_path")) {
            return;
        }
        item.put("_id", n);

        String atmPath = "forms" + File.separator + String.format("%04d", n);
        String templatePath = item.getString("template_path");
        InputStream is = BrivorixApplication.getTemplateManager().open(templatePath);
        File dest = new File(
                mWorkingDir + File.separator
                        + atmPath + File.separator
                        + "form.json"
        );
        Log.d("casebook.java", "copied form template");
        Utilities.copyFile(is, dest);
        item.put("atm_path", atmPath);

        setFormInt(n + 1);
        return;
    }

    public Formset getFormset() {
        return mFormset;
    }

    public FormsetItem getAttachmentFormsetItem() {
        return mAttachmentFormsetItem;
    }

    /**
     * Ignores an out-of-range index and refuses removal when the form id's count is already at the
     * formset minimum.
     */
    public void removeItemAtPosition(int index) {
        if (index < 0 || index >= mItems.length()) {
            // invalid index
            return;
        }

        try {
            String formIdToRemove = mItems.getJSONObject(index).getString("name");

            FormsetItem item = mFormset.getFormsetItem(formIdToRemove);

            // Enforce minimum: only remove if the form count by formId is greater than the minimum
            if (mFormIdCounts.get(formIdToRemove) > item.getMin()) {
                // Move all the forms down before we delete the current form:
                int i;
                // Shifts cached forms down one slot: removing index 1 of 4 moves 2 to 1 and 3 to
                // 2, then drops slot 3.
                for (i = index; i < mItems.length() - 1; i++) {
                    mFormHolder.put(i, mFormHolder.get(i + 1));
                }
                // Remove the last form
                mFormHolder.remove(i);

                // Rebuild the items jsonarray without the removed item
                JSONArray newItems = new JSONArray();
                for (int j = 0; j < mItems.length(); j++) {
                    if (j != index) {
                        newItems.put(mItems.opt(j));
                    }
                }

                // The rebuilt array is a new object, so mObject's "items" still holds the old
                // array until saveItems or save puts it back.
                mItems = newItems;
                //Reduce mFormIdCounts by 1
                mFormIdCounts.put(formIdToRemove, mFormIdCounts.get(formIdToRemove).intValue() - 1);

                // Let all the UI widgets know what just happened
                notifyDataSetChanged(Casebook.CHANGE_ITEMS_REMOVED | Casebook.CHANGE_ITEMS_INVALIDATED);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return;
    }

    /**
     * Marks every entry under forms as orphaned, then clears the mark for each item's "atm_path",
     * and deletes whatever is still marked. Keys are compared as plain strings, so a directory is
     * kept only when mWorkingDir, a separator and atm_path spell the same path as the directory's
     * absolute path. If any item lacks "atm_path", the error is logged and nothing is deleted.
     */
    private void removeOrphanedFormDirs() {
        HashMap<String, Boolean> orphanedDirs = new HashMap<String, Boolean>();
        File formDir = new File(mWorkingDir + File.separator + "forms");
        if (!formDir.isDirectory()) {
            return;
        }
        for (File f : formDir.listFiles()) {
            orphanedDirs.put(f.getAbsolutePath(), true);
        }
        try {
            for (int x = 0; x < mItems.length(); x++) {
                orphanedDirs.put(
                        mWorkingDir + File.separator + mItems.getJSONObject(x).getString("atm_path"),
                        false
                );
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to remove orphaned form directories - ", e);
            return;
        }

        for (String dir : orphanedDirs.keySet()) {
            if (!orphanedDirs.get(dir)) {
                continue;
            }
            // The directory is orphaned, so we delete it
            Utilities.recursiveDelete(new File(dir));
        }

        return;
    }

    /**
     * Adds each item without a per-item notification and sends one change at the end; items that
     * addItem rejects with -1 are dropped without notice.
     */
    public void addItems(List<JSONObject> itemsToAdd) {
        if (itemsToAdd == null || itemsToAdd.size() == 0) {
            return;
        }

        for (JSONObject obj : itemsToAdd) {
            addItem(new CasebookItem(obj), false);
        }

        notifyDataSetChanged(Casebook.CHANGE_ITEMS_ADDED | Casebook.CHANGE_ITEMS_INVALIDATED);
        return;
    }

    public int addItem(CasebookItem item) {
        return addItem(item, true);
    }

    /**
     * Returns -1 for the attachment form (matched by display name), when the form id is at its
     * formset maximum, or on any exception. Otherwise it places the item after the existing items
     * of its id and returns its index.
     */
    public int addItem(CasebookItem item, boolean notify) {
        String name = item.getFormName();
        int index = 0;
        FormsetItem formsetItem = mFormset.getFormsetItem(name);

        if (mAttachmentFormsetItem.getDisplayName().equals(item.getDisplayName())) {
            // Can't add the Attachment form since it is a special form
            return -1;
        }

        if (mFormIdCounts.get(name) >= formsetItem.getMax()) {
            // The maximum number of forms of this kind has been reached
            return -1;
        }

        try {
            String currName, prevName = "", compareName = mFormset.getFormsetItem(0).getFormId();
            // Position in the formset order; kept across the items
            int x = 0;

            // Walks the items while x advances through the formset order. When the formset reaches
            // the new item's id, existing items of that id are skipped and the new one goes before
            // the next item. With formset A,B,C and items [A,A,C], adding B inserts at 2, giving
            // [A,A,B,C]; adding C runs past the end and appends at 3.
            for (; index < mItems.length(); index++) {
                currName = mItems.getJSONObject(index).getString("name");
                if (currName.equals(prevName)
                        || currName.equals(compareName)) {
                    continue;
                }

                for (; !compareName.equals(currName); x++) {
                    prevName = currName;
                    compareName = mFormset.getFormsetItem(x).getFormId();
                    if (compareName.equals(name)) {
                        while (name.equals(currName)) {
                            index++;
                            if (index == mItems.length()) {
                                appendItem(item);
                                return index;
                            }
                            currName = mItems.getJSONObject(index).getString("name");
                        }

                        insertItemAt(index, item);
                        return index;
                    }
                }
            }
            // When the scan finds no place, as when every existing item belongs to earlier ids,
            // the item is appended and index equals the old length.
            appendItem(item);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        if (notify) {
            notifyDataSetChanged(CHANGE_ITEMS_ADDED | CHANGE_ITEMS_INVALIDATED);
            return index;
        }

        return index;
    }

    /**
     * Appends the item, bumps its count, and copies its template right away, so the item gets
     * "atm_path" before any save.
     */
    private boolean appendItem(CasebookItem item) throws Exception {
        String name = item.getFormName();
        mItems.put(item.getJSON());
        mFormIdCounts.put(name, mFormIdCounts.get(name) + 1);
        copyFormTemplate(item.getJSON());

        return true;
    }

    /**
     * Only accepts an index inside the current items. Writes the new item at i, carries each
     * displaced item and its cached form one slot along, and appends the last one; inserting B at
     * 1 into [A,C] gives [A,B,C]. The new item's form slot is null, so getForm loads it later.
     */
    private boolean insertItemAt(int i, CasebookItem item) throws Exception {
        if (i < 0 || i >= mItems.length()) {
            return false;
        }

        try {
            Form form = null, nextForm;
            JSONObject formJson = item.getJSON(), nextFormJson;
            while (true) {
                // Put the current casebook item and forms first
                nextFormJson = mItems.getJSONObject(i);
                nextForm = mFormHolder.get(i);

                // Insert the next form from the last iteration
                mItems.put(i, formJson);
                mFormHolder.put(i, form);

                // Shift the two forms before it can be put again
                formJson = nextFormJson;
                form = nextForm;

                i++;
                if (i >= mItems.length()) {
                    mFormHolder.put(i, form);
                    mItems.put(formJson);
                    break;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to insert the casebook item - ", e);
            return false;
        }

        mFormIdCounts.put(item.getFormName(), mFormIdCounts.get(item.getFormName()) + 1);
        copyFormTemplate(item.getJSON());

        return true;
    }

    public JSONArray getItems() {
        return mItems;
    }

    /**
     * Same rule as the attachment version: an item without "hidden" counts as visible.
     */
    public JSONArray getVisibleItems() {
        JSONArray items = new JSONArray();
        JSONArray allItems;
        JSONObject item;
        try {
            allItems = getItems();
            for (int i = 0; i < allItems.length(); i++) {
                item = allItems.getJSONObject(i);
                if (!item.optBoolean("hidden")) {
                    items.put(item);
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, e);
        }

        return items;
    }

    /**
     * Maps a position among visible items to its index in all items. For hidden flags [F,T,F,F],
     * visible 1 becomes 2, decreases at x=0 and x=2, and returns 2. The scan stops before the last
     * item, and when no match is found it returns x, which is length minus one, or 0 for an empty
     * list.
     */
    public int getActualItemIndex(int visible) throws Exception {
        JSONArray items = getItems();

        int x;
        for (x = 0, visible++; x < items.length() - 1; x++) {
            if (!items.getJSONObject(x).optBoolean("hidden")) {
                visible--;
                if (visible == 0) {
                    return x;
                }
            }
        }

        return x;
    }

    /**
     * Wraps each matching item JSON in a new CasebookItem, in item order.
     */
    public List<CasebookItem> findCasebookItemsByName(String name) throws JSONException {
        List<CasebookItem> formNames = new ArrayList<CasebookItem>();
        JSONArray items = getItems();
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("name").equals(name)) {
                formNames.add(new CasebookItem(items.getJSONObject(i)));
            }
        }

        return formNames;
    }

    /**
     * Goes through getForm, so every form up to the match is loaded and cached; returns the first
     * form whose name matches.
     */
    public Form findFormByName(String name) throws JSONException {
        for (int i = 0; i < mItems.length(); i++) {
            Form f = getForm(i);
            if (f != null && f.getName().equals(name)) {
                return f;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return mObject.toString();
    }

    /**
     * The last formset entry marked as an attachment form wins, and every other entry starts at
     * count 0. With no attachment entry the counts are cleared. Existing items then raise the
     * count of their own id; names without a counter are not counted.
     */
    private void init() throws JSONException, NoAttachmentFormException {
        for (int i = 0; i < mFormset.formsetCount(); i++) {
            FormsetItem item = mFormset.getFormsetItem(i);
            if (item.isAttachmentForm()) {
                mAttachmentFormsetItem = item;
            } else {
                mFormIdCounts.put(item.getFormId(), 0);
            }
        }
        if (mAttachmentFormsetItem == null) {
            mFormIdCounts.clear();
        }

        String name;
        for (int i = 0; i < mItems.length(); i++) {
            name = mItems.getJSONObject(i).getString("name");
            if (mFormIdCounts.get(name) != null) {
                mFormIdCounts.put(name, mFormIdCounts.get(name) + 1);
            }
        }

        return;
    }

    /**
     * Returns 0 when "form_int" is absent or not an int.
     */
    private int getFormInt() {
        int n = 0;

        try {
            if (mObject.has("form_int")) {
                n = mObject.getInt("form_int");
            }
        } catch (JSONException e) {
        }

        return n;
    }

    private void setFormInt(int n) throws JSONException {
        mObject.put("form_int", n);
        return;
    }

    /**
     * Recursively deletes files under the given path whose absolute path is not an attachment's
     * evidence file name. The keep-list is built once on the first call and passed down. For an
     * unreferenced .json file, the file at its "data" path is deleted first. Directories are
     * walked but never deleted themselves.
     */
    private void removeOrphanedEvidence(File file, ArrayList<String> evidenceNames) throws JSONException {
        if (evidenceNames == null) {
            //First get all evidence file names.
            evidenceNames = new ArrayList<String>();
            int attachmentCount = mAttachments.size();
            String evidenceFile = null;
            for (int i = 0; i < attachmentCount; i++) {
                evidenceFile = mAttachments.get(i).getEvidenceFileName();
                if (evidenceFile != null && evidenceFile.trim().length() > 0) {
                    evidenceNames.add(evidenceFile);
                }
            }

        }

        if (file.isFile()) {
            String fileName = file.getAbsolutePath();
            if (!evidenceNames.contains(fileName)) {
                //This is not being referenced by any attachment form therefore must be deleted!
                try {
                    if (fileName.endsWith(".json")) {
                        //We need to read and see if there is any picture file that needs to be first deleted.
                        JSONObject obj = Utilities.getJsonFromFile(fileName);
                        if (obj.has("data") == true) {
                            File pictureFile = new File(obj.getString("data"));
                            if (pictureFile.exists() == true) {
                                pictureFile.delete();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                file.delete();
            }
            return;
        } else if (file.isDirectory()) {
            for (File evidence : file.listFiles()) {
                removeOrphanedEvidence(evidence, evidenceNames);
            }
        }
        return;
    }

    public void setName(String name) {
        try {
            mObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getName() {
        return mObject.optString("name");
    }

    /**
     * Set by setDirty and cleared by save, saveForms and setNotDirty.
     */
    public Boolean isDirty() {
        return mDirty;
    }

    public void setDirty() {
        Log.i(TAG, "Casebook has been changed.");
        mDirty = true;
    }

    public void setNotDirty() {
        mDirty = false;
    }

    public void transferToDb(Context context) {
    }

    public class NoAttachmentFormException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoAttachmentFormException() {
            super(
                    "Casebook JSON has no form marked as an attachment form. "
                            + "A formset for a casebook requires a form marked as an attachment form"
            );
            return;
        }
    }
}
