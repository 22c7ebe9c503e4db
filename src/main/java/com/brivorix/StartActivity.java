/*
 * Runs the start screen. It shows a splash panel, three buttons that open MainActivity in form,
 * settings or case-on-file mode, a licence dialog and a permission prompt. onCreate stores the
 * casebook paths, copies casebook files from the old storage folder into the app-specific folder,
 * wires the buttons, hides the splash after three seconds and builds the licence and quit dialogs.
 * onResume then shows the licence again on each return until it is accepted, and asks for
 * permissions until a result has come back once. The "eulaAccepted" and "permissionsAsked" keys in
 * the default preferences carry this state between launches.
 */
package com.brivorix;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.brivorix.file.FileUtils;
import com.brivorix.formengine.FormEngine;
import com.brivorix.jsonwrappers.Formset;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * Request codes echoed back to onRequestPermissionsResult; onResume passes
     * PERMISSIONS_REQUEST_FOR_ACTIVATION.
     */
    private static final int PERMISSIONS_REQUEST_FOR_MISC = 123;
    private static final int PERMISSIONS_REQUEST_FOR_ACTIVATION = 124;

    AlertDialog exitDialog;
    AlertDialog eulaExitDialog;

    /**
     * Built in onCreate and shown from onResume and from the quit dialog's "no" button.
     */
    private Dialog eulaDialog;
    private Button newCasebookButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_start);

        findViewById(R.id.splashPanel).setVisibility(View.VISIBLE);

        // Stored on every creation, so code that reads the paths through BrivorixApplication sees
        // this device's external files folder.
        BrivorixApplication.getInstance().setCasebookPath(getCasebookSavesPath());
        BrivorixApplication.getInstance().setCasebookTempPath(getCasebookTempPath());

        newCasebookButton = (Button)findViewById(R.id.buttonNewCasebook);
        Button settingsButton = (Button)findViewById(R.id.buttonSettings);
        Button caseOnFileButton = (Button)findViewById(R.id.buttonCaseOnFile);

        PreferenceManager.getDefaultSharedPreferences(BrivorixApplication.getInstance().getApplicationContext());


        // The copy repeats on each launch until the flag is set, which happens only once the old
        // folder could be listed.
        if(!BrivorixApplication.getInstance().getLegacyUpgradeFlag()) {
            try {
                String ext = getResources().getString(R.string.casebook_extension);

                // The target folder is created first so the copies have a parent directory.
                File dir = new File(getCasebookSavesPath());
                if(!dir.exists())
                    dir.mkdirs();

                // listFiles returns null when the path is not a readable directory, and the filter
                // keeps only names ending in the casebook extension resource.
                File[] files = new File(getLegacyCasebookSavesPath()).listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return pathname.getPath().endsWith(ext);
                    }
                });
                if(files != null) {
                    for (File f : files) {
                        Log.d("test", "Found old file: " + f.getAbsolutePath());
                        // Each file keeps its name, so a.ext in the old folder becomes <files
                        // dir>/<package name>/a.ext.
                        String path = getCasebookSavesPath() + "/" + f.getName();
                        FileUtils.copyFile(f, new File(path));
                    }
                    // An exception in any copy jumps to the catch before this line, so the whole
                    // folder is copied again on the next launch.
                    BrivorixApplication.getInstance().setLegacyUpgradeFlag();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        newCasebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts empty so a missing or unparsable preference hides no formsets.
                JSONArray offFormsetList = new JSONArray();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(StartActivity.this);
                try {
                    offFormsetList = new JSONArray(prefs.getString( getString(R.string.off_formsets_list),  "[]"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // With no formsets loaded, including when loading failed at application start, the
                // button does nothing.
                if(BrivorixApplication.getInstance().getFormsets() == null || BrivorixApplication.getInstance().getFormsets().size() <= 0)
                    return;

                // Shows the expand_more arrow while the popup is open, and onDismiss puts
                // expand_less back.
                newCasebookButton.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_description, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                        null,
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_expand_more, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                        null);

                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(StartActivity.this, v);

                // Adds one menu item per formset whose formset_name is not in the off list; with
                // the off list [{"formset_name":"A"}] and formsets A and B, only B is offered.
                for (JSONObject formsetJson : BrivorixApplication.getInstance().getFormsets()) {

                    boolean shouldShowFormset = true;
                    final Formset formset = new Formset(formsetJson);
                    for(int j = 0;j < offFormsetList.length(); j++) {
                        if(offFormsetList.optJSONObject(j).optString("formset_name").equals(formsetJson.optString("formset_name"))) {
                            shouldShowFormset = false;
                            break;
                        }
                    }
                    if(shouldShowFormset) {
                        // The listener captures this iteration's final formset, so each item opens
                        // its own formset.
                        popup.getMenu().add(formset.getName()).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                HashMap<String, Integer> questionGroupLimit = new HashMap<String, Integer>();
                                JSONArray newFormsetQuestionArray = new JSONArray();
                                // Hidden items are left out of newFormsetQuestionArray, and the
                                // containsKey check keeps the min_forms of the first item with a
                                // given name: items "x" with 1 and then "x" with 3 give x→1.
                                for (int i = 0; i < formset.getFormItems().length(); i++) {
                                    JSONObject form = null;
                                    try {
                                        form = formset.getFormItems().getJSONObject(i);
                                        if(!form.optBoolean("hidden"))
                                            newFormsetQuestionArray.put(form);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    int min_forms = form.optInt("min_forms");
                                    String question_group = form.optString("name");
                                    if (!questionGroupLimit.containsKey(question_group)) {
                                        questionGroupLimit.put(question_group, min_forms);
                                    }
                                }

                                // Clears any location in the form engine before a new form opens.
                                FormEngine.getInstance().setLocation(null);
                                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                                intent.putExtra("screen_type", MainActivity.SCREEN_TYPE_FORM);
                                // putExtra accepts the Formset object because it is Serializable
                                // or Parcelable.
                                intent.putExtra("formset", formset);
                                startActivity(intent);

                                // Returning false leaves the click unconsumed, so the menu's
                                // default handling still runs.
                                return false;
                            }
                        });
                    }

                }

                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {

                        newCasebookButton.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_description, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                                null,
                                VectorDrawableCompat.create(getResources(), R.drawable.ic_expand_less, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                                null);
                    }
                });
                popup.show();

            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.putExtra("screen_type", MainActivity.SCREEN_TYPE_SETTINGS);
                startActivity(intent);
            }
        });

        caseOnFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StartActivity.this, MainActivity.class);
                intent.putExtra("screen_type", MainActivity.SCREEN_TYPE_CASEONFILE);
                startActivity(intent);
            }
        });

        // A background thread waits 3000 ms, and finally hides the splash even if the sleep is
        // interrupted; the view change is posted with runOnUiThread because views may only be
        // touched on the UI thread.
        new Thread(){
            public void run(){
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                finally{
                    StartActivity.this.runOnUiThread(new Runnable(){

                        @Override
                        public void run() {
                            findViewById(R.id.splashPanel).setVisibility(View.GONE);
                        }
                    });
                }

            }
        }.start();

        // Initial icons, with the collapsed arrow on the new casebook button.
        newCasebookButton.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_description, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                null,
                VectorDrawableCompat.create(getResources(), R.drawable.ic_expand_less, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                null);
        settingsButton.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_settings, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                null, null, null);
        caseOnFileButton.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_case, new ContextThemeWrapper(StartActivity.this, R.style.IconsTheme).getTheme()),
                null, null, null);

        // The quit confirmation opens when the licence is cancelled: yes closes the activity, no
        // reopens the licence, and it cannot be cancelled, so one button must be pressed.
        AlertDialog.Builder exitDialogBuilder = new AlertDialog.Builder(this);
        exitDialogBuilder
                .setTitle("")
                .setMessage("Do you really want to quit?")
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        eulaDialog.show();
                    }
                })
                .setCancelable(false)
        ;
        // Held in eulaExitDialog and shown from the licence's cancel listener.
        eulaExitDialog = exitDialogBuilder.create();

        eulaDialog = new Dialog(this);
        eulaDialog.setContentView(R.layout.dialog_eula);

        WebView eula = (WebView) eulaDialog.findViewById(R.id.eulaTextView);
        // The licence page is loaded from the app's assets with JavaScript turned off.
        eula.getSettings().setJavaScriptEnabled(false);

        eula.loadUrl("file:///android_asset/License.html");

        // Back or an outside touch cancels the licence, which runs the listener below and asks to
        // quit.
        eulaDialog.setCancelable(true);
        eulaDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                eulaExitDialog.show();
            }
        });

        Button eulaAccept = (Button)eulaDialog.findViewById(R.id.eulaAcceptButton);
        eulaAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss rather than cancel, so the cancel listener and the quit prompt do not
                // fire on acceptance.
                eulaDialog.dismiss();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrivorixApplication.getInstance().getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Once set, onResume stops reopening the licence.
                editor.putBoolean("eulaAccepted", true);
                editor.commit();

                //The casebook folder is in /sdcard if this has never been called.
                if(!BrivorixApplication.getInstance().getLegacyUpgradeFlag()) {
                    // Repeats the copy from onCreate so that it is tried again right after
                    // acceptance if the flag is still unset.
                    try {
                        String ext = getResources().getString(R.string.casebook_extension);
                        File dir = new File(getCasebookSavesPath());
                        if(!dir.exists())
                            dir.mkdirs();

                        File[] files = new File(getLegacyCasebookSavesPath()).listFiles(new FileFilter() {
                            public boolean accept(File pathname) {
                                return pathname.getPath().endsWith(ext);
                            }
                        });
                        if(files != null) {
                            for (File f : files) {
                                Log.d("test", "Found old file: " + f.getAbsolutePath());
                                String path = getCasebookSavesPath() + "/" + f.getName();
                                FileUtils.copyFile(f, new File(path));
                            }
                            // As in onCreate, a folder that could not be listed is tried again
                            // on the next launch.
                            BrivorixApplication.getInstance().setLegacyUpgradeFlag();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        Button eulaDecline = (Button)eulaDialog.findViewById(R.id.eulaDeclineButton);
        eulaDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel rather than dismiss, so declining goes through the cancel listener to the
                // quit confirmation.
                eulaDialog.cancel();
            }
        });
    }

    private void checkPermissions(int requestCode) {
        // Both permissions are requested together if either is missing, and nothing is requested
        // when both are already granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    },
                    requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Any result marks the permissions as asked, whether they were granted or not, so onResume
        // does not ask again.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrivorixApplication.getInstance().getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("permissionsAsked", true);
        editor.commit();

        if(requestCode == PERMISSIONS_REQUEST_FOR_MISC){
            if(grantResults.length > 0){
                int i = grantResults[0];
            }
        }
    }

    public String getLegacyCasebookSavesPath() {
        // The old location is <external storage root>/<package name>, outside the app-specific
        // folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getPackageName();
    }

    public String getCasebookSavesPath() {
        // New saves live under the app-specific external files folder, and the temp path is a
        // "temp" subfolder inside it.
        return getExternalFilesDir(null).getAbsolutePath() + File.separator + getPackageName();
    }
    public String getCasebookTempPath() {
        return getExternalFilesDir(null).getAbsolutePath() + File.separator + getPackageName() + File.separator + "temp";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.out.println("==== ON BACK");
    }

    @Override
    public void onResume() {
        super.onResume();

        // A quit dialog left open from before is closed when the screen returns.
        if (exitDialog != null && exitDialog.isShowing())
            exitDialog.dismiss();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BrivorixApplication.getInstance().getApplicationContext());
        // Checked on every resume, so the licence comes back until "eulaAccepted" is stored.
        if(!prefs.getBoolean("eulaAccepted", false)) {
            eulaDialog.show();
        }

        // "permissionsAsked" is written only in onRequestPermissionsResult, so while both
        // permissions are held this check finds nothing to request.
        if(!prefs.getBoolean("permissionsAsked", false)) {
            checkPermissions(PERMISSIONS_REQUEST_FOR_ACTIVATION);
        }

    }
}
