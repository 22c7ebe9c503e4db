/*
 * Takes files shared to the app through send intents, turns each into a local file path and
 * uploads them in a background task while a dialog shows progress. onStart reads the saved
 * settings, collects paths through handleSendFile or handleSendMultipleFiles (both use getPath),
 * drops unusable entries, then shows the dialog and starts UploadTask. The task listens to its
 * ExplorerUploader: each callback publishes a message that onProgressUpdate writes into the
 * dialog, and completed files are collected for deletion or a delete prompt. uploadSelection,
 * explorerOption and progressDialog are shared between the activity and the task, and onDestroy
 * cancels a running task.
 */
package com.brivorix;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivorix.cases.DeleteCasesDialog;
import com.brivorix.cases.ExplorerStrings;
import com.brivorix.preferences.ExplorerPreferenceHolder;
import com.brivorix.utils.ExplorerUploader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class UploadActivity extends AppCompatActivity {

    private Dialog progressDialog;
    /**
     * With delete, each file is removed as soon as it finishes uploading; with prompt, the user is
     * asked once all uploads end; any other option keeps the files. It stays delete if the saved
     * JSON cannot be parsed.
     */
    private ExplorerPreferenceHolder.Option explorerOption = ExplorerPreferenceHolder.Option.delete;
    /**
     * The same list object is handed to UploadTask rather than copied, and onPostExecute clears
     * it.
     */
    private ArrayList<String> uploadSelection = new ArrayList<>();
    /**
     * True from onPreExecute until onPostExecute ends.
     */
    private boolean isUploading = false;
    private UploadTask uploadTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Coming back to the activity starts no second upload of the same files.
        if(uploadTask != null){return;}
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            String key = getResources().getString(R.string.explorer_settings);
            // Used only when no setting has been saved under the key, after passing through
            // Utilities.fixJsonQuotes.
            String def = Utilities.fixJsonQuotes(getResources().getString(R.string.default_explorer_settings));
            String json = sp.getString(key, def);
            explorerOption = new ExplorerPreferenceHolder(json).getOption();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Only MIME types starting with "application/" are taken. For example, "application/pdf"
        // is accepted, while "image/png" leaves the list empty and the activity closes.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("application/")) {
                handleSendFile(intent);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("application/")) {
                handleSendMultipleFiles(intent);
            }
        } else if (type != null && type.startsWith("application/")) {
            handleSendFile(intent);
        }

        // A URI that getPath refused or could not read (null) is not uploaded.
        uploadSelection.removeAll(Collections.singleton(null));
        // With nothing to upload, the activity closes without showing a dialog.
        if(uploadSelection.size() == 0){finish(); return;}

        progressDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme)
                .setTitle("Uploading")
                .setView(getLayoutInflater().inflate(R.layout.dialog_upload,null))
                .create();
        progressDialog.show();

        // The task must start after the dialog exists, because its progress messages are written
        // into the dialog.
        uploadTask = new UploadTask(this, uploadSelection);
        uploadTask.execute();

    }

    void handleSendFile(Intent intent) {
        Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // An intent without a stream extra adds nothing.
        if (fileUri != null) {
            uploadSelection.add(getPath(fileUri));
        }
    }

    void handleSendMultipleFiles(Intent intent) {
        ArrayList<Uri> fileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (fileUris != null) {
            // A URI that fails to resolve adds null here; the null is removed in onStart.
            for (Uri fileUri : fileUris) uploadSelection.add(getPath(fileUri));
        }
    }

    /**
     * The app's own shares are FileProvider content URIs, whose "files" root is the app's external
     * files folder (res/xml/provider_paths.xml); other content URIs are read into a file of their
     * name in the external cache folder; other URIs are taken as file paths. A file in the app's
     * private data folder, or one that cannot be read, gives null, so it is neither uploaded nor
     * deleted.
     */
    private String getPath(Uri uri) {
        String path = uri.getPath();
        try {
            if ((getPackageName() + ".provider").equals(uri.getAuthority()))
                path = new File(getExternalFilesDir(null), path.replaceFirst("^/files/", "")).getAbsolutePath();
            else if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                String name = uri.getLastPathSegment();
                try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    // The display name is used when present; otherwise the last path segment names
                    // the copy.
                    if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
                }
                // getName keeps only the final component, so a name like "x/y.zip" becomes
                // cache/y.zip and cannot leave the cache folder.
                File copy = new File(getExternalCacheDir(), new File(name).getName());
                Utilities.copyFile(getContentResolver().openInputStream(uri), copy);
                path = copy.getAbsolutePath();
            }
            // Both paths are canonical, so ".." and links are resolved. The trailing separator
            // keeps a sibling folder whose name merely starts with the data folder's name from
            // matching.
            String data = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(data) ? null : path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        try{
            // Exceptions are ignored because the activity is already going away.
            if(uploadTask != null){uploadTask.cancelMe();}
        }catch (Exception e){e.printStackTrace();}

    }

    private final class UploadTask extends AsyncTask<String, String, Exception>
            implements ExplorerUploader.ExplorerUploaderListener {

        private final String TAG = UploadTask.class.getSimpleName();
        private ArrayList<String> paths;
        /**
         * Absolute paths of files reported complete; the delete prompt offers these.
         */
        private ArrayList<String> successfulUploads = new ArrayList<>();
        private Context context;
        private ExplorerUploader uploader = null;
        /**
         * Per-file values, reset by onFtpStart for each new file.
         */
        private long totalBytes = 0;
        private int lastPcnt = -1;
        private String fileName = null;
        public final int STATE_CONNECTING = 0;
        public final int STATE_STARTING = 1;
        public final int STATE_UPLOADING = 2;
        public final int STATE_CONVERTING = 3;
        public final int STATE_FAILED = 4;
        public final int STATE_COMPLETED = 5;
        public int UPLOAD_STATE = STATE_CONNECTING;
        private ExplorerStrings strings = null;

        public UploadTask(Context context, ArrayList<String> pathsToUpload) {
            this.context = context;
            this.paths = pathsToUpload;
            strings = new ExplorerStrings(context);
            uploader = new ExplorerUploader(context);
            // Uploader callbacks pass through publishProgress, which AsyncTask delivers to
            // onProgressUpdate on the main thread.
            uploader.setListener(this);
        }

        @Override
        protected void onPreExecute(){
            isUploading = true;
        }

        @Override
        // Do not do ui stuff here!!
        protected Exception doInBackground(String... strings) {
            try{
                // attempt upload to explorer server
                UPLOAD_STATE = STATE_CONNECTING;
                publishProgress(this.strings.connecting());
                // Any exception is returned rather than thrown, so onPostExecute can show its
                // message.
                uploader.upload(paths);
            }catch(Exception e){
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception e) {
            // The prompt appears only when at least one file finished uploading; otherwise the
            // activity finishes at the end of this method.
            boolean prompting = explorerOption == ExplorerPreferenceHolder.Option.prompt && successfulUploads.size() > 0;
            if(prompting){
                DeleteCasesDialog dialog = new DeleteCasesDialog(successfulUploads, UploadActivity.this);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        for(String p: successfulUploads){
                            // The broadcast goes out only for files actually removed, each
                            // carrying its path as "filepath".
                            if(new File(p).delete()){
                                Intent delBroadcast = new Intent("com.brivorix.intent.casebook_deleted");
                                delBroadcast.putExtra("filepath", p);
                                LocalBroadcastManager.getInstance(UploadActivity.this).sendBroadcast(delBroadcast);
                            }
                        }
                        successfulUploads.clear();
                    }
                });
                // The activity closes once the prompt is answered.
                dialog.setOnDismissListener(d -> finish());
                dialog.show();
            }
            // An error reported by the uploader takes precedence over the returned exception and
            // the success message.
            if(uploader.hasError()){
                Toast.makeText(context, R.string.explorer_upload_fail, Toast.LENGTH_LONG).show();
            }else{
                if(e == null) {
                    Toast.makeText(context, R.string.explorer_upload_success, Toast.LENGTH_SHORT).show();
                } else{Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();}
            }
            uploadSelection.clear();
            isUploading = false;
            if(!prompting) finish();
        }

        @Override
        public void onFtpStart(File f){
            lastPcnt = -1;
            totalBytes = f.length();
            // Removes the first run of digits and underscores. For example, "20_case.zip" becomes
            // "case.zip" and "case1.zip" also becomes "case.zip".
            fileName = f.getName().replaceFirst("[0-9_]+", "");
            UPLOAD_STATE = STATE_STARTING;
            publishProgress(String.format(strings.uploadStart(),fileName));
        }

        @Override
        public void onBytesTransferred(long byteCount, int avgBytesPerMilli, long elapsedTime){
            UPLOAD_STATE = STATE_UPLOADING;
            // A length of 0 (for an empty or missing file) would divide by zero, so no percentage
            // is shown.
            if(totalBytes <= 0){return;}
            // For example, 512 of 2048 bytes gives 25. The cast truncates, and only increases are
            // published, so there are at most about 101 messages per file.
            int percentComplete = (int)(1.0 * byteCount / totalBytes * 100);
            if(percentComplete > lastPcnt){
                publishProgress(String.format(strings.uploadProgress(),fileName, percentComplete));
                lastPcnt = percentComplete;
            }
        }

        @Override
        public void onConversionStart(File f){
            UPLOAD_STATE = STATE_CONVERTING;
            publishProgress(String.format(strings.converting(),fileName));
        }

        @Override
        public void onUploadFailed(File f, Exception e){
            UPLOAD_STATE = STATE_FAILED;
            // A failed file is not added to successfulUploads, so it is never deleted or offered
            // for deletion.
            publishProgress(e.getMessage());
        }

        @Override
        public void onUploadCompleted(File f){
            UPLOAD_STATE = STATE_COMPLETED;
            // Recorded here, once for the file that finished, not when the message is shown.
            if(explorerOption == ExplorerPreferenceHolder.Option.delete){
                // The path is recorded even if this delete fails.
                f.delete();
            }
            successfulUploads.add(f.getAbsolutePath());
            publishProgress(String.format(strings.uploadSuccess(),fileName));
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // After cancelMe the dialog may already be closed, so late messages are dropped.
            if(isCancelled()){return;}
            String message = values[0];
            // The message view belongs to the inflated dialog_upload layout, found through the
            // dialog itself.
            TextView messageTextView = progressDialog.findViewById(R.id.message);
            messageTextView.setText(message);
        }

        public void cancelMe(){
            try{
                uploader.cancel();
                if(progressDialog != null && progressDialog.isShowing()){progressDialog.cancel();}
            }catch (Exception e){}
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no toast,
            // prompt or finish follows.
            this.cancel(true);
        }

    }
}
