/*
 * Runs the casebook screen: a three-group side list (forms, cases on file, settings) whose group
 * clicks swap fragments into one placeholder. A casebook is either built from a formset passed in
 * the intent (LoadFormsetTask) or unzipped from an archive (LoadCasebookTask). Both tasks store a
 * guid and then restart the loader, and onLoadFinished fills the list adapter and shows the forms
 * fragment. As the form engine's callback target, the activity launches camera, gallery, map
 * capture and an in-dialog diagram editor, and routes each result back into the waiting image
 * layout and its attachment form. The current casebook lives in CasebookLoader's static holder;
 * the pending layouts, photo path, context and progress dialog are static fields here.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.brivorix.eviews.DiagramCallback;
import com.brivorix.eviews.EaselLayout;
import com.brivorix.eviews.EvidenceCollectionCallbacks;
import com.brivorix.eviews.GeoMapElementLayout;
import com.brivorix.eviews.ImageElementLayout;
import com.brivorix.eviews.ImageEvidenceView;
import com.brivorix.formengine.FormEngine;
import com.brivorix.formengine.fields.LocationField;
import com.brivorix.geocoding.IReverseGeoCoderListener;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.CasebookItem;
import com.brivorix.jsonwrappers.Element;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.Formset;
import com.brivorix.jsonwrappers.FormsetItem;
import com.brivorix.utils.CasebookLoader;
import com.brivorix.utils.SaveCasebookTask;
import com.brivorix.views.ESDWebView;
import com.brivorix.views.ExpandableListAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the form engine in onResume for element changes and evidence requests, with the
 * diagram web view as its DiagramCallback, and with the loader manager for casebook delivery.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Casebook>,
        Element.ElementChangedObserver, EvidenceCollectionCallbacks, DiagramCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Group positions follow the order the headers are added in onCreate: 0 is FORMS, 1 is CASES
     * ON FILE, 2 is SETTINGS. The list listeners test raw positions, so that order must not
     * change.
     */
    private List<Header> listDataHeader;
    private HashMap<ExpandableListAdapter.Header, List<ExpandableListAdapter.FormChild>> listDataChild;

    private ExpandableListView    			pageList      		= null;
    private MyExpandableListAdapter 	    listAdapter 		= null;

    private Formset formset = null;

    private static final int CB_LOADER_ID = 1;

    /**
     * These values are compared against the "screen_type" intent extra, Header.type and
     * selectedGroupType.
     */
    public static int SCREEN_TYPE_FORM = 0;
    public static int SCREEN_TYPE_CASEONFILE = 1;
    public static int SCREEN_TYPE_SETTINGS = 2;



    private FormsFragment formsFragment;
    private CasesOnFileFragment caseOnFileFragment;
    private SettingsFragment settingsFragment ;

    /**
     * Request codes keep activity results apart in handleResult, so each value must be distinct.
     */
    private static final int REQUEST_CAMERA 	  = 2;
    private static final int REQUEST_GALLERY 	  = 3;
    private static final int REQUEST_CROP_IMAGE = 5;

    private static final int REQUEST_EASEL 		  = 9;
    private static final int REQUEST_GEOMAP = 12;
    private static final int REQUEST_ESD_CAMERA = 13;

    /**
     * Maps a form name to how many pages of it the casebook should hold. It is seeded from
     * "min_forms", changed by the + and − buttons in PageCountHandler, and read by
     * LoadFormsetTask.loadCasebookItems to decide how many copies of each form to create. The same
     * map object is shared with LoadFormsetTask.
     */
    private HashMap<String, Integer> formCounts = new HashMap<String, Integer>();

    private boolean isFirstFill = false;

    /**
     * Tells getGroupView which header to draw in bold, and tells the group-click and back handlers
     * whether the settings fragment must be saved first; -1 means no group is selected yet.
     */
    private int selectedGroupType = -1;

    /**
     * Read only by onCreateLoader. It must be set before restartLoader is called, which both
     * loading tasks do.
     */
    protected String mCasebookGuid;

    /**
     * Set by the diagram editor through editorReady and polled every 100 ms by the task in
     * onEaselDiagramRequested.
     */
    private boolean isEditorReady = false;

    /**
     * Target archive path for SaveTask and SaveRunnable. LoadCasebookTask sets it to the opened
     * archive, and LoadFormsetTask sets it to a path built from the new casebook's archive name.
     */
    protected String mArchivePath;
    /**
     * Blocks saveCasebook from starting a second SaveTask while one runs. It is cleared in
     * SaveTask.onPostExecute and again on every resume.
     */
    boolean isSaving = false;

    /**
     * Static, so the layout and path chosen before an external activity is started are still
     * available when onActivityResult arrives. Each request overwrites them, so only the latest
     * request is answered.
     */
    protected static String mCurrentPhotoPath = null;
    protected static ImageEvidenceView mCurrentImageLayout = null;
    protected static GeoMapElementLayout mCurrentGeoMapLayout = null;

    /**
     * Assigned in onCreate to the most recent instance. The static progress helpers and the
     * adapter and handler icon code build dialogs and themes from it.
     */
    private static Context context;

    /**
     * Stays null until onLoadFinished creates it, so a pause before any casebook has loaded saves
     * nothing.
     */
    private PauseRunnable pauseRunnable = null;

    private MyBroadcastReceiver receiver = null;

    /**
     * The diagram editor web view lives inside the full-screen esdDialog. initESDView creates it
     * on its first call, and later calls only re-initialise it.
     */
    private ESDWebView webView;
    private Dialog esdDialog;

    @Override
    public void editorReady() {
        isEditorReady = true;
    }

    /**
     * Receives the editor's diagram text and rendered image. The image goes to disk on the calling
     * thread, and the layout and attachment updates run on the UI thread. The evidence is linked
     * to an existing attachment form with the same evidence file name, or to a new one.
     */
    @Override
    public void saveDiagram(String diagramText, byte[] imageBytes) {
        try {
            // A fixed name, so each diagram save overwrites the previous exported image in the
            // casebook temp directory.
            String fileName = "tetonexportimage.jpg";
            String easelImgPath = saveFile(fileName, imageBytes);

            // The pending layout must be an EaselLayout. Any other type throws ClassCastException,
            // which the outer catch only prints.
            final EaselLayout myLayout = (EaselLayout) mCurrentImageLayout;
            // getBytes uses the platform default charset, so the stored diagram bytes depend on
            // it.
            myLayout.setDiagramData(diagramText.getBytes());
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    myLayout.setPhotoPath(easelImgPath);
                    myLayout.saveEvidence();

                    ArrayList<AttachmentForm> attForms = CasebookLoader.getCasebook().getAttachmentForms();

                    AttachmentForm attachmentForm = null;

                    // The scan does not stop at the first match, so when several forms share the
                    // file name the last one wins.
                    for (int i = 0; i < attForms.size(); i++) {
                        AttachmentForm af = attForms.get(i);

                        if(myLayout.getEvidence().getFileName().equals(af.getEvidenceFileName())) {
                            attachmentForm = af;
                        }
                    }

                    try {
                        // No form holds this evidence yet, so a new attachment page is created for
                        // it.
                        if (attachmentForm == null) {
                            attachmentForm = CasebookLoader.getCasebook().addAttachmentPage(true);
                        }
                        attachmentForm.setAttachment(myLayout.getEvidence());
                        attachmentForm.setGuid(myLayout.getEvidence().getGuid());
                        attachmentForm.setEvidenceFileName(myLayout.getEvidence().getFileName());
                        attachmentForm.save();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog opens with the web view hidden. After an 800 ms delay the view is shown, any
     * progress dialog is dismissed and the editor is told to zoom to fit, so the diagram first
     * appears already fitted.
     */
    @Override
    public void showDiagram() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.GONE);
                esdDialog.show();
                webView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
                        MainActivity.dismissProgress();
                        webView.loadUrl("javascript:editor.executeCommand('zoomToFit');");
                    }
                }, 800);
            }
        });
    }


    /**
     * Writes bytes to a file in the casebook temp directory and returns its path. IO errors are
     * only logged, so the path is returned even when nothing or only part of the data was written.
     */
    private String saveFile(String fileName, byte[] bytes) {
        String tempImage = BrivorixApplication.getInstance().getCasebookTempPath() + "/" + fileName;

        File tempFile = new File(tempImage);
        try {
            // createNewFile returns false when the file already exists; the stream below truncates
            // it anyway.
            tempFile.createNewFile();
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                IOUtils.write(bytes, out);
            }
        }
        catch (FileNotFoundException fnfe) {
            Log.e(TAG, String.format("onEaselDiagramRequested FileNotFound exception for tempFile=%1$s", tempFile), fnfe);
        }
        catch (IOException ioe) {
            Log.e(TAG, String.format("onEaselDiagramRequested IOException exception for tempFile=%1$s", tempFile), ioe);
        }

        return tempImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before anything calls showProgress, which LoadFormsetTask.onPreExecute does
        // later in this method.
        context = this;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The no-title window feature must be requested before setContentView, or the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        esdDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // The formset extra is cast from whatever object was put in the extras. Without extras, or
        // with no "formset" entry, an empty Formset is used, so the adapter starts with that
        // formset's items.
        if(getIntent().getExtras()!=null) {
            formset = (Formset)getIntent().getExtras().get("formset");
        }

        if(formset == null) {
            formset = new Formset();
        }

        getSupportActionBar().setTitle("Home");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.formsFragment = new FormsFragment();
        this.caseOnFileFragment = new CasesOnFileFragment();
        this.settingsFragment = new SettingsFragment();

        this.pageList = (ExpandableListView)this.findViewById(R.id.expList);

        listDataHeader = new ArrayList<Header>();

        listDataHeader.add(new Header(SCREEN_TYPE_FORM,"FORMS"));
        listDataHeader.add(new Header(SCREEN_TYPE_CASEONFILE,"CASES ON FILE"));
        listDataHeader.add(new Header(SCREEN_TYPE_SETTINGS,"SETTINGS"));

        this.listAdapter = new MyExpandableListAdapter(formset.getFormItems(),listDataHeader,this.getLayoutInflater());

        View casesOnFileHeader = getLayoutInflater().inflate(R.layout.list_group, null);
        TextView casesOnFileText = (TextView)casesOnFileHeader.findViewById(R.id.listHeader);
        casesOnFileText.setText("CASES ON FILE");

        View settingsHeader = getLayoutInflater().inflate(R.layout.list_group, null);
        TextView settingsText = (TextView)settingsHeader.findViewById(R.id.listHeader);
        settingsText.setText("SETTINGS");

        TextView settingsLabel = (TextView)settingsHeader.findViewById(R.id.listHeader);
        Drawable drawableSettings = VectorDrawableCompat.create(getResources(), R.drawable.ic_settings, new ContextThemeWrapper(this,R.style.IconsTheme).getTheme());
        settingsLabel.setCompoundDrawablesWithIntrinsicBounds(drawableSettings, null, null, null);

        TextView casesOnFileLabel = (TextView)casesOnFileHeader.findViewById(R.id.listHeader);
        Drawable drawableCase = VectorDrawableCompat.create(getResources(), R.drawable.ic_case, new ContextThemeWrapper(this,R.style.IconsTheme).getTheme());
        casesOnFileLabel.setCompoundDrawablesWithIntrinsicBounds(drawableCase, null, null, null);

        settingsHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDirtyAndShowSettingsPage();
            }
        });

        casesOnFileHeader.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkDirtyAndShowCasesOnFilePage();
            }
        });

        this.pageList.setAdapter(this.listAdapter);

        // Expanding the FORMS group shows the forms fragment, but only once a casebook is loaded.
        // Before that, the expansion changes nothing in the placeholder.
        this.pageList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {

                if(groupPosition == 0) {

                    if(CasebookLoader.getCasebook()==null) return;

                    selectedGroupType = SCREEN_TYPE_FORM;
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.replace(R.id.fragment_placeholder, formsFragment);
                    ft.commitAllowingStateLoss();
                }
            }
        });

        // Collapsing FORMS clears the checked state of the first three flat list positions, which
        // cover the group headers and any child rows left at those positions.
        this.pageList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                if(groupPosition == 0) {
                    pageList.setItemChecked(0,false);
                    pageList.setItemChecked(1, false);
                    pageList.setItemChecked(2, false);
                }
            }
        });

        // A form row click makes sure the forms fragment is in the placeholder, then scrolls it to
        // the form named by the row's PageCountHandler tag. Returning false leaves default click
        // handling in place.
        this.pageList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, final View v, final int groupPosition,
                                        final int childPosition, long id) {

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                if(getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder) instanceof FormsFragment) {

                    selectedGroupType = SCREEN_TYPE_FORM;
                }
                else {
                    ft.replace(R.id.fragment_placeholder, formsFragment);
                    ft.commitAllowingStateLoss();
                }

                final PageCountHandler h = (PageCountHandler)v.getTag();
                formsFragment.focusOnView(h.item.optString("name"));
                return false;
            }
        });

        // Leaving SETTINGS saves its fragment first. For groups 1 and 2, selectedGroupType is set
        // to FORM, and the dirty-check call then changes it only if the page really switches.
        // Example: tapping CASES ON FILE with unsaved changes and answering "no" leaves it at
        // FORM. Returning false lets the list expand or collapse as usual, and only group 0 has
        // children.
        this.pageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {

                if(selectedGroupType == SCREEN_TYPE_SETTINGS && groupPosition!=2) {
                    settingsFragment.save();
                }

                if(groupPosition>0) {
                    selectedGroupType = SCREEN_TYPE_FORM;
                }

                if(groupPosition==1) {
                    checkDirtyAndShowCasesOnFilePage();
                }
                else if(groupPosition==2) {
                    checkDirtyAndShowSettingsPage();
                }
                return false;
            }
        });

        // Picks the first screen from the "screen_type" extra. With extras present but no such
        // key, getInt returns 0, which equals SCREEN_TYPE_FORM, so the form path is taken. With no
        // extras at all, no branch runs and the placeholder stays empty.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if( (getIntent().getExtras() != null) && (getIntent().getExtras().getInt("screen_type") == SCREEN_TYPE_FORM)) {

            // On the form path nothing is placed yet. The empty transaction is committed, and
            // onLoadFinished shows the forms fragment once the new casebook is loaded.
            isFirstFill = true;

            selectedGroupType = SCREEN_TYPE_FORM;

            (new LoadFormsetTask(formset,formCounts)).execute();
            ft.commitAllowingStateLoss();
            return;
        }
        else if( (getIntent().getExtras() != null) && (getIntent().getExtras().getInt("screen_type") == SCREEN_TYPE_CASEONFILE)) {

            selectedGroupType = SCREEN_TYPE_CASEONFILE;

            ft.replace(R.id.fragment_placeholder, caseOnFileFragment);
            ft.commitAllowingStateLoss();
            return;
        }
        else if((getIntent().getExtras() != null) && (getIntent().getExtras().getInt("screen_type") == SCREEN_TYPE_SETTINGS)) {

            // The settings branch falls through to the shared commit below.
            selectedGroupType = SCREEN_TYPE_SETTINGS;

            ft.replace(R.id.fragment_placeholder, settingsFragment);
        }
        ft.commitAllowingStateLoss();
    }

    public ExpandableListView getListView() {return this.pageList;}
    public MyExpandableListAdapter getAdapter() {return this.listAdapter;}

    /**
     * The form engine is a singleton, so each resume points its observers back at this instance.
     */
    @Override
    protected void onResume() {
        super.onResume();

        FormEngine engine = FormEngine.getInstance();
        engine.setElementChangedObserver(this);
        engine.setEvidenceCollectionCallbacks(this);

        // Registers only when a casebook is already loaded. On the first resume during a formset
        // load there is none yet, so onLoadFinished registers it instead.
        registerBroadcastReceiver();

        isSaving = false;
    }

    @Override
    protected void onPause() {

        // Saving runs on a plain thread so that onPause does not block on disk IO. The thread is
        // not joined, so the save can still be running after the activity is paused.
        unregisterBroadcastReceiver();

        if(pauseRunnable!=null) {
            Thread t = new Thread(pauseRunnable);
            t.start();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The picklist database belongs to the casebook in the static holder, so it is closed only
        // if a casebook is still held when this activity is destroyed.
        Casebook cb = CasebookLoader.getCasebook();

        if(cb!=null && cb.getPicklist()!=null) {
            cb.getPicklist().closeDb();
        }
        super.onDestroy();
    }


    /**
     * Saves the casebook that was loaded when it was created, not whatever the holder holds later.
     */
    private final class PauseRunnable implements Runnable {

        private Casebook casebook = null;

        public PauseRunnable(Casebook casebook) {
            this.casebook = casebook;
        }


        @Override
        public void run() {
            save();
        }

        /**
         * synchronized on the runnable, so pauses that start overlapping threads with the same
         * instance save one after another.
         */
        private synchronized void save() {
            try {
                this.casebook.saveItems();
            }
            catch(Exception ex) {
                Log.e(MainActivity.TAG,"unable to save casebook items - " + ex.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onElementChanged(Element element, Element.ChangeType changeType) {
        CasebookLoader.getCasebook().setDirty();
    }

    public void initESDView() {

        // With no casebook loaded there is no editor version yet. The forms shown once one is
        // loaded call this again.
        if (CasebookLoader.getCasebook() == null) return;
        String editorVersion = CasebookLoader.getCasebook().getEditorVersion();

        // On later calls the dialog already exists; the view is re-initialised only when
        // setEditorVersion returns true, and the call returns without rebuilding the dialog.
        if(this.webView != null) {
            if (this.webView.setEditorVersion(editorVersion)) {
                this.webView.init();
                this.webView.setDiagramCallback(this);
            }
            return;
        }

        this.esdDialog.setContentView(R.layout.activity_esd);

        // This static WebView setting applies to every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);

        this.webView = (ESDWebView)this.esdDialog.findViewById(R.id.webview);

        this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.webView.getSettings().setDomStorageEnabled(true);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(esdDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        this.esdDialog.setTitle(null);
        // Not cancelable, so the back key does not close the editor; only the Cancel and Save
        // toolbar items dismiss it.
        esdDialog.setCancelable(false);
        esdDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


        Toolbar myToolbar = (Toolbar) esdDialog.findViewById(R.id.toolbar);
        myToolbar.setTitle("");

        Menu menu = myToolbar.getMenu();

        // Menu ids 1 and 2 are not looked up anywhere; each item's action comes from its own click
        // listener. The order argument puts Cancel before Save.
        MenuItem cancelItem = menu.add(0, 1, 0, "Cancel");
        cancelItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem saveItem = menu.add(0, 2, 1, "Save");
        saveItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        cancelItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                webView.loadUrl("javascript:savePreferences()");
                esdDialog.dismiss();
                return false;
            }
        });

        // Save asks the page for its preferences and then for the diagram output before the dialog
        // is dismissed. The web view keeps running while hidden, so those scripts can still
        // finish.
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                webView.loadUrl("javascript:savePreferences()");
                webView.loadUrl("javascript:showDiagramSVGAndImage()");
                esdDialog.dismiss();
                return false;
            }
        });

        this.webView.setEditorVersion(editorVersion);
        this.webView.init();
        this.webView.setDiagramCallback(this);
    }

    @Override
    public void onNewPhotoRequested(ImageEvidenceView imageLayout, String fileName) {

        mCurrentImageLayout = imageLayout;
        try {
            File file = new File(Utilities.getAlbumDirectory() + File.separator + fileName + ".png");
            mCurrentPhotoPath = file.getAbsolutePath();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (Exception e) {
            Log.e(TAG, "Unable to create the image file");
            e.printStackTrace();

            onNewPhotoRequestedNew(imageLayout, fileName);
        }
    }

    public void onNewPhotoRequestedNew(ImageEvidenceView imageLayout, String fileName) {
        mCurrentImageLayout = imageLayout;

        try {

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With no camera activity installed, nothing is launched and no error is shown.
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File aPictureFile = null;
                try {
                    // createTempFile places random digits between the prefix and ".png", so the
                    // saved name differs from fileName. A prefix shorter than three characters
                    // throws IllegalArgumentException, leaving the file null and the camera
                    // unlaunched.
                    aPictureFile = File.createTempFile(fileName, ".png", getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES));
                    mCurrentPhotoPath = aPictureFile.getAbsolutePath();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (aPictureFile != null) {
                    // The authority is the package name plus ".provider", which must match a
                    // FileProvider declared for this app, or getUriForFile throws.
                    Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", aPictureFile);
                    takePictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to create the image file");
        }
    }

    @Override
    public void onGalleryPhotoRequested(ImageEvidenceView imageLayout) {
        mCurrentImageLayout = imageLayout;

        Intent aGalleryActivityRequestIntent = new Intent();
        aGalleryActivityRequestIntent.setAction("transapps.gallery.SELECT_AND_SEND_MEDIA");

        final PackageManager packageManager = getPackageManager();
        List<ResolveInfo> galleryActivityList = packageManager.queryIntentActivities(aGalleryActivityRequestIntent, 0);

        if(galleryActivityList.size() > 0) {
            aGalleryActivityRequestIntent.putExtra("single-select", true);
            aGalleryActivityRequestIntent.putExtra("provider-filter-mime", "image");
            startActivityForResult(aGalleryActivityRequestIntent, REQUEST_GALLERY);
        }
        else {
            Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            galleryIntent.setType("image/*");

            try {
                startActivityForResult(galleryIntent, REQUEST_GALLERY);
            } catch (Exception e ) {
                e.printStackTrace();
                Log.e(TAG, "Unable to start gallery activity - " + e.getMessage());
            }
        }
    }



    @Override
    public void onEaselDiagramRequested(ImageEvidenceView layout, byte[] diagramData, Double latitude, Double longitude) {


        new AsyncTask<Void,Void,Void>() {

            // Holds the task so the cancel listener below can reach it; inside that listener, this
            // refers to the listener itself.
            AsyncTask<Void,Void,Void> task = this;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if(!isEditorReady) {
                    // The progress dialog is cancelable. Cancelling calls cancel(true), which
                    // interrupts the polling sleep, so doInBackground returns and onCancelled runs
                    // instead of onPostExecute.
                    MainActivity.showProgress("Please wait", "Loading diagram editor...", true);
                    MainActivity.getProgressDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            task.cancel(true);
                        }
                    });
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                MainActivity.dismissProgress();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // poll until the diagram editor reports it is ready
                while(!isEditorReady) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                MainActivity.dismissProgress();

                // Re-checked because doInBackground also returns early when interrupted.
                if(isEditorReady) {

                    mCurrentImageLayout = layout;

                    webView.applyUserSettings();
                    webView.applyMapSettings();

                    if (diagramData != null) {
                        if (diagramData.length > 0) {
                            MainActivity.showProgress("Please Wait", "Loading diagram...", true);

                            webView.clearDiagram();
                            webView.loadDiagram(diagramData);
                        }
                        else {
                            MainActivity.showProgress("Please Wait", "Opening diagram...", true);

                            webView.clearDiagram();
                        }
                    }
                }
            }
        }.execute();
    }


    @Override
    public void onMapsRequested(ImageEvidenceView view, String filepath) {

        if(!Utilities.isPackageExisted(this, "transapps.maps")) {
            Toast.makeText(this, "Error load map", Toast.LENGTH_LONG).show();
            return;
        }

        String action = "transapps.maps.screencapture.ACTION_SCREEN_CAPTURE";
        if(!Utilities.isIntentAvailable(this, action)) {
            Toast.makeText(this, "Incorrect Maps version installed", Toast.LENGTH_LONG).show();
            return;
        }
        mCurrentGeoMapLayout = (GeoMapElementLayout) view;

        // The output file is passed under the same extra name that handleResult reads back for
        // REQUEST_GEOMAP.
        Intent aMapsRequestIntent = new Intent(action)
                .putExtra("transapps.maps.screencapture.EXTRA_OUTPUT_FILE", filepath);

        startActivityForResult(aMapsRequestIntent, REQUEST_GEOMAP);
    }

    public void loadCasebook(String archivePath, boolean showPrgress) {

        if(showPrgress) {
            // Progress is optional here; the task below does not dismiss it.
            showProgress("Please Wait", "Opening...", true);
        }
        new LoadCasebookTask().execute(archivePath);
    }

    /**
     * Unzips an archive into the casebook temp directory, recording the archive path and the
     * casebook's guid, then builds the Casebook on the UI thread and restarts the loader for it.
     */
    private final class LoadCasebookTask extends AsyncTask<String,Void,Exception> {

        @Override
        protected Exception doInBackground(String... params) {
            Log.i(TAG, "unzipping the casebook in the background");

            // mArchivePath and mCasebookGuid are written on the background thread. onCreateLoader
            // reads the guid only after onPostExecute calls restartLoader.
            mArchivePath = params[0];

            try {
                String unzipPath = BrivorixApplication.getInstance().getCasebookTempPath();

                File dir = new File(unzipPath);
                // The temp directory is wiped and recreated so that files from an earlier casebook
                // cannot mix with the new one.
                Utilities.recursiveDelete(dir);
                dir.mkdirs();

                mCasebookGuid = Utilities.unzipCasebook(mArchivePath, BrivorixApplication.getInstance().getCasebookTempPath());
            }
            catch(Exception ex) {
                Log.e(MainActivity.TAG,"Problem unzipping the casebook",ex);
                return ex;
            }
            return null;
        }


        @Override
        protected void onPostExecute(Exception exception) {

            // An unzip failure shows a generic error and closes the activity.
            if(exception != null) {
                Toast.makeText(MainActivity.this, R.string.general_app_error, Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
                return;
            }

            try
            {
                // If the constructor throws, the failure is only printed. The holder then keeps
                // its previous casebook, and the loader below is still restarted.
                Casebook cb = new Casebook(BrivorixApplication.getInstance().getCasebookTempPath());
                CasebookLoader.setCasebook(cb);

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Casebook.NoAttachmentFormException e) {
                e.printStackTrace();
            }

            // restartLoader drops a loader left from an earlier casebook, so onCreateLoader runs
            // again and the casebook just set is delivered.
            getSupportLoaderManager().restartLoader(CB_LOADER_ID, null, MainActivity.this);
        }
    }

    /**
     * Stores a reverse-geocoded location in the form engine and resets the diagram. Its methods
     * synchronize on the listener, so callbacks do not overlap. Multi-location results are
     * ignored.
     */
    private final class GeoListener implements IReverseGeoCoderListener {

        public GeoListener() {}

        @Override
        public synchronized void onLocation(Location location) {


            try {
                FormEngine.getInstance().setLocation(location);
                MainActivity.showProgress("Please Wait","Opening diagram...",true);
                webView.clearDiagram();
            }
            catch(Exception ex) {
                Log.e(LocationField.TAG, ex.getMessage(), ex);
            }
        }

        @Override
        public synchronized void onLocations(List<Location> locations) {
        }

        @Override
        public synchronized void onError(Exception ex) {
            Log.e(LocationField.TAG,"onError",ex);
        }
    }

    /**
     * Creates a fresh casebook from a formset in the temp directory, with each form repeated its
     * minimum number of times. It then saves the casebook and sets the guid and archive path that
     * the loader and the save tasks use.
     */
    private final class LoadFormsetTask extends AsyncTask<Void,Void,Exception> {


        private Formset formset = null;
        private HashMap<String,Integer> formCounts = null;
        private Casebook casebook = null;

        public LoadFormsetTask(Formset formset, HashMap<String,Integer>formCounts) {
            this.formset = formset;
            this.formCounts = formCounts;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            MainActivity.showProgress("Please Wait","Loading...",true);
        }

        @Override
        protected Exception doInBackground(Void... params) {

            try {

                File dir = new File(BrivorixApplication.getInstance().getCasebookTempPath());
                // The temp directory is wiped and recreated, so files left over from a previous
                // casebook are gone before the new one is written.
                Utilities.recursiveDelete(dir);
                dir.mkdirs();


                Casebook cb = new Casebook(formset,BrivorixApplication.getInstance().getCasebookTempPath());
                casebook = cb;
                // Counts are rebuilt from scratch for each new casebook.
                formCounts.clear();

                JSONArray jsonFormset = new JSONArray();

                for(int i = 0;i<formset.getFormItems().length();i++) {

                    JSONObject formItem = null;
                    try {
                        formItem = formset.getFormItems().getJSONObject(i);
                         if(!formItem.optBoolean("hidden")) {
                             jsonFormset.put(formItem);
                         }
                    }
                    catch (JSONException exc) {
                        exc.printStackTrace();
                    }
                    int iMinForm = formItem.optInt("min_forms");
                    String name = formItem.optString("name");

                    // Only the first item with a given name sets its count. Example: two items
                    // named "A" with min_forms 2 and 3 give "A" a count of 2.
                    if(!formCounts.containsKey(name)) {
                        formCounts.put(name,iMinForm);
                    }
                }

                loadCasebookItems(cb, formset);

                cb.save();

                mCasebookGuid = cb.getGuid();
                // Example with illustrative values: casebook path "/cases", archive name "c1" and
                // extension "zip" give "/cases/c1.zip".
                mArchivePath = (BrivorixApplication.getInstance().getCasebookPath() + File.separator) +
                        cb.getArchiveName() + "." + MainActivity.this.getString(R.string.casebook_extension);

            }
            catch(Exception ex) {
                Log.e(MainActivity.TAG,"Error creating a new casebook from the formset",ex);
                return ex;
            }
            Log.d(MainActivity.TAG,"Casebook created from the formset");
            return null;
        }

        @Override
        protected void onPostExecute(Exception exception) {

            // A build failure shows a generic error and closes the activity; otherwise the loader
            // is restarted and picks up the guid set above.
            if(exception != null) {
                Toast.makeText(MainActivity.this, R.string.general_app_error, Toast.LENGTH_LONG).show();
                MainActivity.this.finish();
                return;
            }

            getSupportLoaderManager().restartLoader(CB_LOADER_ID, null, MainActivity.this);
        }

        /**
         * Adds formCounts[name] copies of each formset item to the casebook; names without a count
         * get none. Example: a count of 2 adds two CasebookItems. Each copy is cloned through
         * toString, so pages never share one JSONObject. A missing "name" throws JSONException to
         * the caller.
         */
        private void loadCasebookItems(Casebook cb,Formset formset) throws JSONException {

            JSONArray jArray = formset.getFormItems();
            for(int i = 0;i<jArray.length();i++) {
                JSONObject jObj = jArray.getJSONObject(i);
                // Removes "atm_path" from the formset's own item, not from a copy, so the formset
                // is changed as well.
                jObj.remove("atm_path");
                String name = jObj.getString("name");
                int iCount = (formCounts.containsKey(name) ? formCounts.get(name) : 0);
                for(int n = 0;n<iCount;n++) {
                    JSONObject clone = new JSONObject(jObj.toString());
                    CasebookItem cbi = new CasebookItem(clone);
                    cb.addItem(cbi);
                }
            }
        }
    }



    /**
     * Handles local "casebook_changed" broadcasts. When the broadcast's guid matches the current
     * casebook, it reloads the list from the casebook's formset and re-shows the forms fragment.
     * Broadcasts for any other guid are ignored.
     */
    private final class MyBroadcastReceiver extends BroadcastReceiver {

        private Casebook casebook = null;

        public MyBroadcastReceiver(Casebook casebook) {
            this.casebook = casebook;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The casebook passed to the constructor is replaced by the holder's current one on
            // every broadcast.
            this.casebook = CasebookLoader.getCasebook();

            Log.i(TAG, "onReceive: " + casebook);
            String casebookGuid = intent.getStringExtra("casebook_guid");
            intent.getIntExtra("change_type",0);

            if(casebookGuid != null && casebookGuid.equals(this.casebook.getGuid())) {

                formset = CasebookLoader.getCasebook().getFormset();

                try {
                    listAdapter.changeJsonArray(formset.getFormItems(),new JSONObject(CasebookLoader.getCasebook().getAttachmentFormsetItem().toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Fragment changes must happen on the main thread, so they are posted there.
                Utilities.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        formsFragment.refresh();
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.replace(R.id.fragment_placeholder, formsFragment);
                        ft.commitAllowingStateLoss();
                    }
                });
            }
        }
    }

    /**
     * Unregisters any earlier receiver first, so at most one is registered at a time. Nothing is
     * registered while no casebook is loaded.
     */
    private void registerBroadcastReceiver() {


        if(receiver != null) {
            unregisterBroadcastReceiver();
        }

        Casebook casebook = CasebookLoader.getCasebook();

        if(casebook!=null) {
            receiver = new MyBroadcastReceiver(casebook);

            IntentFilter filter = new IntentFilter("com.brivorix.intent.casebook_changed");
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
            manager.registerReceiver(receiver, filter);
        }
        else {
            Log.w(TAG,"Not registering broadcast receiver");
        }
    }

    private void unregisterBroadcastReceiver() {

        // The field is cleared after unregistering so that registerBroadcastReceiver always
        // creates a fresh receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        this.receiver = null;
    }

    /**
     * Pulls a returned file path from a result intent, in this order: the first entry of the
     * EXTRA_TEXT list, then an EXTRA_OUTPUT string, then "filename". Example: an EXTRA_TEXT list
     * of ["a.png", "b.png"] returns "a.png". Null data or none of the three gives null.
     */
    public String readDarpaReturn(Intent data) {

        if(data==null) return null;

        ArrayList<String> matches = data.getStringArrayListExtra(Intent.EXTRA_TEXT);

        if(matches!=null) {
            return matches.get(0);
        }
        else if(data.hasExtra(MediaStore.EXTRA_OUTPUT)) {
            return data.getStringExtra(MediaStore.EXTRA_OUTPUT);
        }
        else if(data.hasExtra("filename")) {
            return data.getStringExtra("filename");
        }
        return null;
    }

    /**
     * Points the pending image layout at the photo, links its evidence to an attachment form (an
     * existing one with the same evidence file name, otherwise a new one) and asks the media
     * scanner to index the file. A null or blank path returns before anything changes.
     */
    protected void handleNewPhoto(final String photoPath) {

        if (photoPath == null || photoPath.trim().length() == 0) {
            return;
        }

        ((ImageElementLayout)mCurrentImageLayout).setPhotoPath(photoPath);

        AttachmentForm attachmentForm = null;

        // The match uses the evidence file name after setPhotoPath has run. As in saveDiagram, the
        // last matching form wins.
        ArrayList<AttachmentForm> attachmentForms = CasebookLoader.getCasebook().getAttachmentForms();

        for (int i = 0; i < attachmentForms.size(); i++) {
            AttachmentForm f = attachmentForms.get(i);

            if(mCurrentImageLayout.getEvidence().getFileName().equals(f.getEvidenceFileName())) {
                attachmentForm = f;
            }
        }

        try {
            if (attachmentForm == null) {
                attachmentForm = CasebookLoader.getCasebook().addAttachmentPage(true);
            }
            attachmentForm.setAttachment(mCurrentImageLayout.getEvidence());
            attachmentForm.setGuid(mCurrentImageLayout.getEvidence().getGuid());
            attachmentForm.setEvidenceFileName(mCurrentImageLayout.getEvidence().getFileName());
            attachmentForm.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Let the media scanner pick up the new photo
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File file = new File(photoPath);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        this.sendBroadcast(intent);
    }

    /**
     * Lets the layout import the picked image through the content resolver and keeps the returned
     * path as the current photo path. The evidence is then linked to an attachment form the same
     * way as in handleNewPhoto, but no media scan is sent.
     */
    protected void handleGalleryPhoto(Intent data) {

        mCurrentPhotoPath = ((ImageElementLayout)mCurrentImageLayout).setImage(data, this.getContentResolver());

        ArrayList<AttachmentForm> attachmentForms = CasebookLoader.getCasebook().getAttachmentForms();

        AttachmentForm attachmentForm = null;

        for (int i = 0; i < attachmentForms.size(); i++) {
            AttachmentForm f = attachmentForms.get(i);
            if(mCurrentImageLayout.getEvidence().getFileName().equals(f.getEvidenceFileName())) {
                attachmentForm = f;
            }
        }

        try {
            if (attachmentForm == null) {
                attachmentForm = CasebookLoader.getCasebook().addAttachmentPage(true);
            }
            attachmentForm.setAttachment(mCurrentImageLayout.getEvidence());
            attachmentForm.setGuid(mCurrentImageLayout.getEvidence().getGuid());
            attachmentForm.setEvidenceFileName(mCurrentImageLayout.getEvidence().getFileName());
            attachmentForm.save();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(MainActivity.TAG,"CaseNavigator OnActivityResult " + requestCode + " " + resultCode);

        // These two result codes are handled before requestCode is looked at, so they end this
        // activity whatever was requested. They are custom codes above RESULT_FIRST_USER (1).
        if(resultCode == Constants.RESULT_GOHOME) {
            setResult(resultCode);
            setIntent(data);
            finish();
            return;
        }
        else if(resultCode == Constants.RESULT_THEME_CHANGED) {
            // This code starts the zip-and-save on a background thread and calls finish without
            // waiting for it. The caller receives only the result code; data is kept through
            // setIntent.
            setResult(resultCode);
            setIntent(data);
            (new Thread(new SaveRunnable(CasebookLoader.getCasebook()))).start();
            finish();
            return;
        }
        else if(resultCode != RESULT_OK) {
            if(requestCode == REQUEST_ESD_CAMERA) {
                webView.cancelPhotoRequest();
            }
            return;
        }
        handleResult(resultCode, requestCode, data);
    }

    private void handleResult(int resultCode, int requestCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_GALLERY: {
                if (data != null) {
                    // A non-null path means the custom gallery returned a file path. A null path
                    // means the standard picker returned a content Uri, which handleGalleryPhoto
                    // reads instead.
                    String nameReturn = readDarpaReturn(data);
                    if (nameReturn != null) {
                        BitmapFactory.Options o = new BitmapFactory.Options();

                        // Decoding only the bounds checks that the file is a readable image
                        // without loading its pixels. On failure the width and height stay -1 and
                        // the photo is skipped.
                        o.inJustDecodeBounds = true;

                        BitmapFactory.decodeFile(nameReturn, o);

                        if (o.outHeight != -1 && o.outWidth != -1) {
                            handleNewPhoto(nameReturn);
                        }
                    } else {
                        //default gallery
                        handleGalleryPhoto(data);
                    }
                }
                break;
            }
            case REQUEST_CAMERA:
            {
                // A path in the result overrides the one chosen when the camera was launched.
                // Without one, the remembered mCurrentPhotoPath is used.
                if (data != null) {
                    String nameReturn = readDarpaReturn(data);
                    if (nameReturn != null) {
                        mCurrentPhotoPath = nameReturn;
                    }
                }
                handleNewPhoto(mCurrentPhotoPath);
                break;
            }

            case REQUEST_CROP_IMAGE: {
                if (data == null) {
                    Log.e(TAG, "No data???");
                    return;
                }
                else {
                    Bundle extras = data.getExtras();

                    // The crop rect is optional. The photo path is reapplied and the evidence
                    // saved either way.
                    if(extras.containsKey("cropped-rect")) {

                        Rect rect = (Rect) extras.get("cropped-rect");
                        ((ImageElementLayout)mCurrentImageLayout).setCropRect(rect);
                    }

                    ((ImageElementLayout)mCurrentImageLayout).setPhotoPath(mCurrentPhotoPath);

                    mCurrentImageLayout.saveEvidence();
                }

                break;
            }
            case REQUEST_EASEL: {

                if (data == null) {
                    Log.e(TAG, "No data???");
                    Toast.makeText(getApplicationContext(), "Easy Street Draw returned no diagram data", Toast.LENGTH_SHORT ).show();
                }
                else {
                    try {
                        String easelDiagramFilePath = data.getStringExtra("filepath");
                        String easelImgPath = data.getStringExtra("image_path");

                        // Reads the diagram file as text with the default charset and stores its
                        // bytes, along with the returned image path, on the pending EaselLayout.
                        byte[] easelData = FileUtils.readFileToString(new File(easelDiagramFilePath)).getBytes();

                        EaselLayout easel = (EaselLayout)mCurrentImageLayout;
                        easel.setDiagramData(easelData);
                        easel.setPhotoPath(easelImgPath);
                    }
                    catch (FileNotFoundException fnf) {
                        Log.e(TAG, "onActivityResult REQUEST_EASEL FileNotFoundException", fnf);
                    }
                    catch (IOException ioe) {
                        Log.e(TAG, "onActivityResult REQUEST_EASEL IOException", ioe);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "onActivityResult REQUEST_EASEL Exception", e);
                    }
                }
                break;
            }

            case REQUEST_GEOMAP: {
                Log.d(TAG, "Result: Constants.REQUEST_GEOMAP");
                // With no pending map layout, the result is ignored.
                if(mCurrentGeoMapLayout != null) {

                    Bundle bundle = data.getExtras();
                    if(bundle != null) {
                        mCurrentGeoMapLayout.onSnapshotCompleted(bundle.getString("transapps.maps.screencapture.EXTRA_OUTPUT_FILE"));
                    }
                }
                break;
            }

            case REQUEST_ESD_CAMERA: {
                // The whole result intent is passed to the editor's web view.
                webView.onPhotoReceived(data);
                break;
            }
        }
    }

    /**
     * Controls one form row's + and − buttons and its page count. It is stored as the row view's
     * tag so the child-click handler can find the row's JSON item. The count stays within
     * [minForms, maxForms], and each change is mirrored into formCounts and applied to the
     * casebook and the forms fragment.
     */
    public final class PageCountHandler implements View.OnClickListener {

        public boolean isSelected = false;

        private int position = -1;

        public JSONObject item = null;
        private String name = null;

        private ImageView addButton = null;
        private ImageView deleteButton = null;

        public TextView pageCountTextView = null;

        private int pageCount = 0;

        private int maxForms;
        private int minForms;



        public PageCountHandler(JSONObject item, ImageView addButton,ImageView deleteButton,TextView pageCountTextView, int position) throws Exception {

            this.item = item;
            this.addButton = addButton;
            this.deleteButton = deleteButton;
            this.pageCountTextView = pageCountTextView;
            this.position = position;
            init();
        }

        private void init() throws Exception {

            CasebookItem cbi = new CasebookItem(item);
            this.maxForms = cbi.getMaxForms();
            this.minForms = cbi.getMinForms();
            addButton.setOnClickListener(this);
            deleteButton.setOnClickListener(this);

            name = item.optString("name");

            pageCount = 0;

            // Attachment rows count visible attachment items, and other rows count forms with this
            // name. Without a loaded casebook the count starts at 0 and is then clamped.
            if(CasebookLoader.getCasebook()!=null) {

                if (item.optBoolean("attachment_form")) {
                    pageCount = CasebookLoader.getCasebook().getVisibleAttachmentItems().length();
                } else {
                    pageCount = CasebookLoader.getCasebook().getFormCount(name);
                }
            }

            // Example: minForms 1, maxForms 5 and a casebook with 0 pages of this form show 1 and
            // set formCounts[name] to 1. A count already in range leaves formCounts unchanged.
            if(pageCount < minForms) {
                pageCount = minForms;
                formCounts.put(name, pageCount);
            }
            else if(pageCount > maxForms ) {
                pageCount = maxForms;
                formCounts.put(name,pageCount);
            }

            refreshButtons(this.addButton,this.deleteButton);
            pageCountTextView.setText(String.valueOf(pageCount));
        }

        @Override
        public void onClick(View v) {

            if(v == addButton) {
                // At the limit a click does nothing. Otherwise the count is increased before the
                // casebook and fragment are changed.
                if(pageCount == maxForms) return;
                formCounts.put(name,++pageCount);

                if(item.optBoolean("attachment_form")) {
                    try {
                        formsFragment.addAttachmentForm(CasebookLoader.getCasebook().addAttachmentPage(false));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    CasebookItem cbItem = null;
                    try {
                        cbItem = new CasebookItem(new FormsetItem(item));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // addItem returns the new item's index, which is used to fetch its Form for
                    // the fragment.
                    int index = CasebookLoader.getCasebook().addItem(cbItem);
                    Form form = CasebookLoader.getCasebook().getForm(index);
                    formsFragment.addForm(form);
                }
                pageCountTextView.setText(String.valueOf(pageCount));
                refreshButtons(this.addButton, this.deleteButton);
            }

            else if(v == deleteButton) {
                if(pageCount == minForms) return;
                formCounts.put(name,--pageCount);

                if(item.optBoolean("attachment_form")) {
                    formsFragment.removeAttachmentForm();

                }
                else {
                    // The scan keeps the last index whose name matches, so the highest-index page
                    // of this form is removed.
                    int index = -1;
                    for(int i = 0;i<CasebookLoader.getCasebook().getItems().length();i++) {
                        try {
                            if(item.optString("name").equals(CasebookLoader.getCasebook().getItems().getJSONObject(i).getString("name"))) {
                                index = i;
                            }
                        }
                        catch(Exception exc) {
                            exc.printStackTrace();
                        }
                    }
                    if(index!=-1) {
                        CasebookLoader.getCasebook().removeItemAtPosition(index);
                    }
                    formsFragment.removeForm(index);
                }

                pageCountTextView.setText(String.valueOf(pageCount));
                refreshButtons(this.addButton, this.deleteButton);
            }
        }

        /**
         * Icons are black when the action is still possible and gray at the bound. Example:
         * minForms = maxForms = 1 makes both icons gray.
         */
        private void refreshButtons(ImageView addButton,ImageView deleteButton) {

            if(pageCount < maxForms) {
                addButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_add_circle_outline, new ContextThemeWrapper(context,R.style.IconsBlack).getTheme()));

            }
            else {
                addButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_add_circle_outline, new ContextThemeWrapper(context,R.style.IconsGray).getTheme()));
            }
            if (pageCount > minForms) {
                deleteButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_remove_circle_outline, new ContextThemeWrapper(context,R.style.IconsBlack).getTheme()));

            }
            else {
                deleteButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_remove_circle_outline, new ContextThemeWrapper(context,R.style.IconsGray).getTheme()));
            }
        }
    }

    /**
     * A side-list group: type is one of the SCREEN_TYPE values and is matched against
     * selectedGroupType, and description is the label getGroupView shows through toString.
     */
    public class Header {

        public int type;
        public String description;

        public Header(int type,String description) {
            this.type = type;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	switch(item.getItemId()) {
	    	// The action-bar up arrow goes through onBackPressed, so the unsaved-changes prompt
	    	// applies to it too.
	    	case android.R.id.home: {
	    		this.onBackPressed();
	    		return true;
	    	}
    	}
    	
    	return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {


        Casebook cb = CasebookLoader.getCasebook();
        // With unsaved changes, leaving needs confirmation. "Yes" drops the casebook, wipes the
        // temp directory and then performs the default back. "No" stays on the screen.
        if(cb!=null && cb.isDirty() ) {

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("You have made changes to the casebook that have not been saved. Do you really want to quit?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CasebookLoader.setCasebook(null);

                            File dir = new File(BrivorixApplication.getInstance().getCasebookTempPath());
                            Utilities.recursiveDelete(dir);
                            dir.mkdirs();

                            // Calls the superclass directly, since calling this override again
                            // would show the prompt a second time.
                            MainActivity.super.onBackPressed();
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        else {

            // With no unsaved changes, the settings fragment is saved first if it is the current
            // screen.
            if(selectedGroupType == SCREEN_TYPE_SETTINGS) {
                settingsFragment.save();
            }
            super.onBackPressed();
        }
    }

    protected void saveCasebook() {

        // A second request while a save is running is ignored rather than queued.
        if(this.isSaving) return;
        (new SaveTask(this, CasebookLoader.getCasebook(), this.mArchivePath)).execute();
    }

    /**
     * Shows a saving dialog while the base task writes the casebook to the archive path. The busy
     * flag is cleared when it ends, and the outcome is only logged.
     */
    protected final class SaveTask extends SaveCasebookTask {

        private ProgressDialog mSavingDialog = null;

        public SaveTask(Context context, Casebook casebook, String archivePath) {
            super(context, casebook, archivePath);
        }

        @Override
        protected void onPreExecute()
        {
            MainActivity.this.isSaving = true;

            this.mSavingDialog = new ProgressDialog(this.getContext());
            this.mSavingDialog.setMessage(MainActivity.this.getString(R.string.saving_casebook));
            this.mSavingDialog.setCanceledOnTouchOutside(false);
            this.mSavingDialog.show();
        }

        @Override
        protected void onPostExecute(Exception exception) {

            MainActivity.this.isSaving = false;

            // The flag is cleared before this check, so a later save can still start after this
            // task.
            if(this.isCancelled()) return;

            if(this.mSavingDialog != null)
            {
                this.mSavingDialog.dismiss();
            }

            if(exception == null)
            {
                String message = MainActivity.this.getApplicationContext().getString(R.string.casebook_saved);
                Log.i(TAG,message);
            }
            else
            {
                String message = MainActivity.this.getApplicationContext().getString(R.string.casebook_save_failed);
                Log.e(MainActivity.TAG,message);
            }
        }
    }

    /**
     * Saves the casebook and its forms, then zips the whole temp directory into mArchivePath.
     * Errors are only logged. It is started just before finish, so the activity may close before
     * the zip is written.
     */
    private final class SaveRunnable implements Runnable {

        private Casebook casebook = null;

        public SaveRunnable(Casebook casebook) {
            this.casebook = casebook;
        }


        @Override
        public void run() {

            try {

                casebook.save();
                casebook.saveForms();

                Utilities.zipFileAtPath(BrivorixApplication.getInstance().getCasebookTempPath(), MainActivity.this.mArchivePath);
            }
            catch(Exception e) {
                Log.e(MainActivity.TAG, "Unable to save casebook", e);
            }
        }
    }

    /**
     * Supplies the three headers as groups and the formset items as rows under group 0 only. Each
     * row gets a PageCountHandler as its tag. changeJsonArray replaces the rows and rebuilds
     * formCounts.
     */
    public final class MyExpandableListAdapter extends BaseExpandableListAdapter {

        private JSONArray mJsonArray = null;
        private List<Header> listDataHeader;

        private LayoutInflater inflater = null;

        public int selectedForm = 0;

        public MyExpandableListAdapter(JSONArray jsonArray,List<Header> listDataHeader,LayoutInflater inflater) {

            this.mJsonArray = jsonArray;
            this.listDataHeader = listDataHeader;
            this.inflater = inflater;
        }

        public Object getItem(int i) {

            // opt returns null for an index out of range, and bindView then leaves the row
            // unchanged.
            if (mJsonArray == null) return null;
            return mJsonArray.opt(i);
        }

        public View newView(ViewGroup viewGroup) {
            return this.inflater.inflate(R.layout.list_item, viewGroup, false);
        }

        public void bindView(final int position, View view) {

            final JSONObject item = (JSONObject)this.getItem(position);

            if(item==null) return;

            TextView headingTextLabel = (TextView) view.findViewById(R.id.formName);

            headingTextLabel.setText(item.optString("display_name"));

            final ImageView addButton = (ImageView) view.findViewById(R.id.addFormImageView);
            final ImageView removeButton = (ImageView) view.findViewById(R.id.removeFormImageView);

            final TextView pageCountTextView = (TextView) view.findViewById(R.id.pageCount);
            // Recycled rows are reset to a blank count and gray icons before the handler sets the
            // real state, so values from a previous row never show.
            pageCountTextView.setText("");

            addButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_add_circle_outline, new ContextThemeWrapper(context,R.style.IconsGray).getTheme()));
            removeButton.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_remove_circle_outline, new ContextThemeWrapper(context,R.style.IconsGray).getTheme()));

            try {
                PageCountHandler handler = new PageCountHandler(item, addButton, removeButton, pageCountTextView, position);
                view.setTag(handler);

                handler.refreshButtons(addButton,removeButton);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Rebuilds formCounts from each item's "min_forms" (first name wins) and then swaps in
         * jArr as the row data. A non-null attachment item gets its count under the key
         * "attachment" and is appended to jArr itself, so the caller's array gains it as a row.
         */
        public synchronized void changeJsonArray(JSONArray jArr,JSONObject jAttach) {
            formCounts.clear();
            JSONArray jsonFormset = new JSONArray();
            for(int i = 0;i<jArr.length();i++) {
                JSONObject formItem = null;
                try {
                    formItem = jArr.getJSONObject(i);
                    if(!formItem.optBoolean("hidden")) {
                        jsonFormset.put(formItem);
                    }
                }
                catch (JSONException exc) {
                    exc.printStackTrace();
                }
                int iMinForms = formItem.optInt("min_forms");
                String name = formItem.optString("name");
                if(!formCounts.containsKey(name)) {
                    formCounts.put(name, iMinForms);
                }
            }

            if(jAttach!=null) {
                int iMinForms = jAttach.optInt("min_forms");
                formCounts.put("attachment", iMinForms);
                jArr.put(jAttach);
            }

            mJsonArray = jArr;
            this.notifyDataSetChanged();
        }

        @Override
        public int getChildrenCount(int groupPosition) {

            if(mJsonArray==null) return 0;

            // Only the FORMS group has rows; the other two groups never expand to show children.
            if(groupPosition > 0) return 0;

            return mJsonArray.length();
        }

        @Override
        public Object getChild(int groupPosition, int childPosititon) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // All children of a group share one id; hasStableIds returns false, so the list does
            // not rely on these ids.
            return groupPosition;
        }

        @Override
        public View getChildView(
                int groupPosition,
                final int childPosition,
                boolean isLastChild,
                View view,
                ViewGroup viewGroup) {

            // A recycled row view is reused; newView inflates a fresh one only when there is none.
            if (view == null) {
                view = this.newView(viewGroup);
            }

            this.bindView(childPosition, view);

            return view;
        }

        @Override
        public int getGroupCount() {
            return this.listDataHeader.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listDataHeader.get(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
            // Every header gets an icon for its type, and FORMS also gets an expand or collapse
            // arrow for its state.
            Header header = (Header) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.list_group, null);
            }

            TextView lblListHeader = (TextView) convertView.findViewById(R.id.listHeader);


            lblListHeader.setText(header.toString());

            if(header.type == SCREEN_TYPE_FORM) {
                if (isExpanded) {
                    Drawable drawableLeft = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_description, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                    Drawable drawableRight = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_less, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                    lblListHeader.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
                }
                else {
                    Drawable drawableLeft = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_description, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                    Drawable drawableRight = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_expand_more, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                    lblListHeader.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, drawableRight, null);
                }
            }
            else if(((Header)getGroup(groupPosition)).type == SCREEN_TYPE_CASEONFILE) {
                Drawable drawableCase = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_case, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                lblListHeader.setCompoundDrawablesWithIntrinsicBounds(drawableCase, null, null, null);
            }
            else if(((Header)getGroup(groupPosition)).type == SCREEN_TYPE_SETTINGS) {
                Drawable drawableSettings = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_settings, new ContextThemeWrapper(context,R.style.IconsTheme).getTheme());
                lblListHeader.setCompoundDrawablesWithIntrinsicBounds(drawableSettings, null, null, null);
            }

            // Example: with selectedGroupType equal to SCREEN_TYPE_SETTINGS, only the SETTINGS
            // header is bold.
            if(header.type == selectedGroupType) {
                lblListHeader.setTypeface(null,Typeface.BOLD);
            }
            else {
                lblListHeader.setTypeface(null,Typeface.NORMAL);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Maps the display density to a bucket name by lower bound. Example: 2.625 gives "xhdpi" and
     * 0.75 gives "ldpi".
     */
    private static String getDensityName(Context context) {

        double density = context.getResources().getDisplayMetrics().density;

        String densityName = null;
        if (density >= 4.0) {
            densityName = "xxxhdpi";
        } else if (density >= 3.0) {
            densityName = "xxhdpi";
        } else if (density >= 2.0) {
            densityName = "xhdpi";
        } else if (density >= 1.5) {
            densityName = "hdpi";
        } else if (density >= 1.0) {
            densityName = "mdpi";
        } else {
            densityName = "ldpi";
        }
        return densityName;
    }


    /**
     * One dialog shared across instances. It is built from the static context, so it belongs to
     * the most recently created activity.
     */
    private static AlertDialog progressDialog;

    /**
     * Creates a dialog if none exists. Right after showProgress this returns the dialog just
     * shown, which onEaselDiagramRequested uses to attach its cancel listener.
     */
    public static AlertDialog getProgressDialog() {
        if(progressDialog==null) {
            progressDialog = new AlertDialog.Builder(context).create();
        }
        return progressDialog;
    }

    public static void showProgress(String title,String message,boolean canCancel) {

        // dismissProgress always nulls the field, so every call builds a new dialog and any
        // listener set on an earlier one is dropped.
        dismissProgress();

        if(progressDialog == null){
            progressDialog = new AlertDialog.Builder(context).create();
        }

        progressDialog.setMessage(message);
        progressDialog.setTitle(title);
        progressDialog.setCancelable(canCancel);

        progressDialog.show();
    }

    /**
     * Clears the cancel listener before dismissing, and swallows the IllegalArgumentException a
     * dismiss can throw once the window is detached. The field is nulled even when nothing was
     * showing.
     */
    public static void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {

            if (progressDialog.getWindow() != null) {
                try {
                    progressDialog.setOnCancelListener(null);
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // Do nothing
                }
            }
        }
        progressDialog = null;
    }

    @Override
    public Loader<Casebook> onCreateLoader(int id, Bundle args) {
        // Uses the guid current when restartLoader runs, which is why both loading tasks set
        // mCasebookGuid before calling it.
        return new CasebookLoader(this, mCasebookGuid);
    }

    @Override
    public void onLoadFinished(Loader<Casebook> loader, Casebook data) {
        CasebookLoader cbLoader = (CasebookLoader) loader;

        // A formset version mismatch shows a blocking dialog. Both it and the generic-error path
        // end the activity with RESULT_FIRST_USER.
        if (cbLoader.hasError())
        {
            Log.e(TAG, "error loading the casebook", cbLoader.getException());

            if (cbLoader.getException() instanceof CasebookLoader.FormEngineVersionException)
            {

                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(R.string.error_formset_version_incomatible)
                        .setNegativeButton(R.string.button_ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                MainActivity.this.setResult(RESULT_FIRST_USER);
                                MainActivity.this.finish();
                            }

                        })
                        .setCancelable(false)
                        .show();

                return;
            }

            Toast.makeText(this, R.string.general_app_error, Toast.LENGTH_SHORT).show();
            setResult(RESULT_FIRST_USER);

            finish();

            return;
        }

        // A casebook now exists, so the receiver that onResume may have skipped is registered
        // here.
        registerBroadcastReceiver();

        pauseRunnable = new PauseRunnable(data);

        formset = CasebookLoader.getCasebook().getFormset();

        try {
            // The attachment item is cloned through toString before being handed to the adapter,
            // which appends it to the formset's item array.
            listAdapter.changeJsonArray(formset.getFormItems(),new JSONObject(CasebookLoader.getCasebook().getAttachmentFormsetItem().toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Utilities.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if(isFirstFill) {
                    isFirstFill = false;
                }

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.fragment_placeholder, formsFragment);
                ft.commitAllowingStateLoss();

                // Expanding group 0 is posted so it runs after the list has laid out the new data.
                // It also fires the expand listener, which replaces the fragment again.
                pageList.post(new Runnable() {
                    @Override
                    public void run() {
                        pageList.expandGroup(0);
                    }
                });

            }
        });
    }

    @Override
    public void onLoaderReset(Loader<Casebook> loader) {
        // on reset, unregister the casebook broadcast receiver
        this.unregisterBroadcastReceiver();
    }

    /**
     * The casebook reset is posted to the list and runs after the settings transaction is queued.
     * It empties the form rows, drops the casebook from the holder and collapses FORMS.
     */
    private void showSettingsPage() {

        pageList.post(new Runnable() {
            @Override
            public void run() {
                formset = new Formset();
                listAdapter.changeJsonArray(formset.getFormItems(),null);
                CasebookLoader.setCasebook(null);
                pageList.collapseGroup(0);
            }
        });
        selectedGroupType = SCREEN_TYPE_SETTINGS;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_placeholder, settingsFragment);
        ft.commitAllowingStateLoss();
    }
    /**
     * With unsaved changes, "yes" marks the casebook clean and then switches, and "no" stays put.
     * With no changes it switches straight away.
     */
    private void checkDirtyAndShowSettingsPage() {

        Casebook cb = CasebookLoader.getCasebook();
        if(cb!=null && cb.isDirty()) {

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("You have made changes to the casebook that have not been saved. Do you really want to quit?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CasebookLoader.getCasebook().setNotDirty();
                            showSettingsPage();
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        else {
            showSettingsPage();
        }
    }

    private void showCasesOnFilePage() {

        // Refuses to switch while the casebook is dirty, so callers must clear the dirty flag
        // first, as the confirm dialog in checkDirtyAndShowCasesOnFilePage does.
        if(CasebookLoader.getCasebook()!=null && CasebookLoader.getCasebook().isDirty()) {
            return;
        }

        // Uses the same posted reset as showSettingsPage: empty rows, no casebook and FORMS
        // collapsed.
        pageList.post(new Runnable() {
            @Override
            public void run() {
                formset = new Formset();
                listAdapter.changeJsonArray(formset.getFormItems(),null);
                CasebookLoader.setCasebook(null);
                pageList.collapseGroup(0);
            }
        });
        selectedGroupType = SCREEN_TYPE_CASEONFILE;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_placeholder, caseOnFileFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Same confirm-then-switch flow as checkDirtyAndShowSettingsPage. Marking the casebook clean
     * before the call is required, because showCasesOnFilePage returns early on a dirty casebook.
     */
    private void checkDirtyAndShowCasesOnFilePage() {

        Casebook cb = CasebookLoader.getCasebook();
        if(cb!=null && cb.isDirty()) {

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage("You have made changes to the casebook that have not been saved. Do you really want to quit?")
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CasebookLoader.getCasebook().setNotDirty();
                            showCasesOnFilePage();
                        }

                    })
                    .setNegativeButton(R.string.no, null)
                    .show();
        }
        else {
            showCasesOnFilePage();
        }
    }
}
