/*
 * Binds a form element to an easel diagram that is stored as Base64 text under the "easel_diagram"
 * key of an EaselEvidence JSON object, and gives it buttons to edit, delete and print that
 * diagram. setElement must run before the click handlers are used, since each handler reads
 * getEvidence() and getElement(). setElement finds or creates the evidence file, duplicating it
 * for clones, then links it to a hidden attachment form in the loader's casebook. Editing goes out
 * through getCallbacks().onEaselDiagramRequested with the decoded bytes and any stored
 * coordinates, and setDiagramData writes new bytes back into the same JSON object. Printing
 * renders the decoded bytes as HTML in an off-screen WebView and hands that to the PrintManager.
 */
package com.brivorix.eviews;

import android.content.Context;
import android.content.DialogInterface;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.brivorix.R;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.EaselEvidence;
import com.brivorix.jsonwrappers.Element;
import com.brivorix.utils.CasebookLoader;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EaselLayout extends ImageElementLayout {

    private static final String TAG = EaselLayout.class.getSimpleName();

    public EaselLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EaselLayout(Context context) {
        super(context);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    @Override
    protected void init() {
        // Clearing the children first means a repeated init replaces the frame instead of stacking
        // a second one.
        removeAllViews();
        mLayout = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.easel_diagram_layout_frame, this, false);
        addView(mLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The get, image and annotate targets all route to handleDiagramRequested, so each one
        // opens the same editor request.
        mLayout.findViewById(R.id.getEasel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDiagramRequested(view);
            }
        });

        mLayout.findViewById(R.id.deleteImage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only from the dialog's Delete button; Cancel leaves the stored
                // diagram untouched.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(),R.style.MyAlertDialogTheme);
                builder.setTitle("Delete Diagram?");
                builder.setMessage("Are you sure want to delete this diagram?");

                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleDiagramDelete(v);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Canceled
                    }
                });
                builder.show();
            }
        });

        mLayout.findViewById(R.id.image).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDiagramRequested(view);
            }
        });

        mLayout.findViewById(R.id.annotateImage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleDiagramRequested(view);
            }
        });

        mLayout.findViewById(R.id.printImage).setOnClickListener(new OnClickListener() {

            // Holds the WebView while its page loads, and is cleared once the print job has been
            // created in onPageFinished.
            private WebView mWebView;

            @Override
            public void onClick(View view) {
                WebView webView = new WebView(getContext());
                webView.setWebViewClient(new WebViewClient() {

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i(TAG, "page finished loading " + url);
                        // Printing waits for onPageFinished, so the adapter is built from a
                        // WebView whose content has finished loading.
                        createWebPrintJob(view);
                        mWebView = null;
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return false;
                    }
                });

                String diagram = getEvidence().getJSONObject().optString("easel_diagram");
                byte bytes[] = null;
                if (diagram != null) {
                    bytes = Base64.decode(diagram, Base64.DEFAULT);
                }

                String html = "";
                try {
                    html = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The decoded bytes are used as HTML markup and placed after a header row that
                // holds today's date, in the default locale's date style, and the app name.
                html = "<html><body>"
                        + "<div style=\"float:left;width:20%;\">" + DateFormat.getDateInstance().format(new Date()) + "</div>"
                        + "<div style=\"text-align:center;width:80%;\">" + getContext().getString(R.string.app_name) + " Diagram</div>"
                        + "<div style=\"float:right;width:20%;\"></div>"
                        + html + "</body></html>";
                // A null base URL and a null history URL load the string as a standalone page.
                webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);

                mWebView = webView;
            }
        });
    }

    private void createWebPrintJob(WebView webView) {
        // Get a PrintManager instance
        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);

        // Get a print adapter instance
        String jobName = getContext().getString(R.string.app_name) + " Document";
        // The job uses default PrintAttributes, so page size and margins are left to the system
        // print dialog.
        PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);

        // Create a print job with name and adapter instance
        PrintAttributes.Builder builder = new PrintAttributes.Builder();
        printManager.print(jobName, printAdapter, builder.build());
    }

    public void handleDiagramRequested(View view) {
        byte diagramData[] = null;
        try {
            // A failure here is logged, and the editor is still opened, with null diagram data.
            String diagram = getEvidence().getJSONObject().optString("easel_diagram");
            if (diagram != null) {
                diagramData = Base64.decode(diagram, Base64.DEFAULT);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleDiagramRequested failure to retrieve JSON evidence", e);
            e.printStackTrace();
        }
        Element element = getElement();
        // 1000 marks a missing coordinate, since real latitudes and longitudes lie within ±180.
        // Any value below 1000 is passed on boxed, and anything else becomes null. For example,
        // with no "latitude" key the read gives 1000 and the callback gets null, while 48.2 is
        // passed as 48.2.
        double latitude = element.getObject().optDouble("latitude", 1000);
        double longitude = element.getObject().optDouble("longitude", 1000);
        getCallbacks().onEaselDiagramRequested(this, diagramData, 
                (latitude < 1000) ? latitude : null, 
                (longitude < 1000) ? longitude : null);
    }

    public void handleDiagramDelete(View view) {
        // The key is removed from the evidence even when no element is bound; the element value is
        // cleared and the view updated only when one is.
        getEvidence().getJSONObject().remove("easel_diagram");
        if (getElement() == null) {
            return;
        }
        getElement().deleteValue();
        toggleImageView();
    }

    @Override
    public void setElement(Casebook casebook, Element element) {
        setElement(element);
        EaselEvidence evidence = null;
        // The element's value is the evidence file name. An empty one means no diagram has been
        // stored yet, so fresh evidence is made for the casebook.
        String filename = element.getValue();
        try {
            if (filename == null || filename.trim().length() == 0) {
                evidence = new EaselEvidence(casebook);
            } else {
                // A clone whose data has not yet been copied gets its own evidence file. The
                // metadata is copied, the diagram string is carried over, and the element is
                // repointed at the new file and GUID before saving, so later edits go to the
                // clone's own file. isDataCloned is set so this runs only once per clone.
                if (element.isClone() && !element.isDataCloned()) {
                    // We need to make a copy of the attachment if we don't already have one for this clone.
                    EaselEvidence oldEvidence = new EaselEvidence(filename);
                    evidence = new EaselEvidence(casebook);
                    evidence.copyFrom(casebook, oldEvidence);
                    evidence.getJSONObject().put("easel_diagram", oldEvidence.getJSONObject().optString("easel_diagram", null));
                    element.setIsDataCloned(true);
                    element.setValue(evidence.getFileName());
                    element.setGuid(evidence.getGuid());
                    evidence.save();
                } else {
                    // Setting the value again stores the file name exactly as the evidence object
                    // reports it.
                    evidence = new EaselEvidence(filename);
                    element.setValue(evidence.getFileName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any load or copy failure falls back to empty evidence, so the view still has an
            // object to write to.
            evidence = new EaselEvidence(casebook);
            setEvidence(evidence);
            toggleImageView();
        }

        setEvidence(evidence);
        AttachmentForm form = null;
        ArrayList<AttachmentForm> forms = CasebookLoader.getCasebook().getAttachmentForms();
        // The loop does not stop at a match, so when several forms match, the last form whose
        // evidence file name matches wins.
        for (int i = 0; i < forms.size(); i++) {
            AttachmentForm f = forms.get(i);
            if (evidence.getFileName().equals(f.getEvidenceFileName())) {
                form = f;
            }
        }
        try {
            if (form == null) {
                // With no matching form a new attachment page is added. Either way, the form's
                // first page is marked hidden, and the form is tied to this evidence's GUID and
                // file name and saved.
                form = CasebookLoader.getCasebook().addAttachmentPage(true);
            }
            JSONObject page = form.getPages().getJSONObject(0);
            page.put("hidden", true);
            form.setAttachment(evidence);
            form.setGuid(evidence.getGuid());
            form.setEvidenceFileName(evidence.getFileName());
            form.save();
        } catch (Exception e) {
            e.printStackTrace();
        }

        toggleImageView();
    }

    public void setDiagramData(byte[] data) {
        try {
            // The bytes are stored Base64-encoded with DEFAULT flags, the same form that
            // handleDiagramRequested and the print handler decode.
            getEvidence().getJSONObject().put("easel_diagram", Base64.encodeToString(data, Base64.DEFAULT));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
