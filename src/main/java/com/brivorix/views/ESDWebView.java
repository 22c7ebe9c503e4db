/*
 * Hosts an editor page from the app's assets and answers the page's template and resource requests
 * from two SQLite databases copied out of the assets onto device storage. Callers set the version
 * with setEditorVersion, then call init, which builds the static paths from it, copies the
 * databases, installs a request-intercepting WebViewClient and a WebChromeClient for alerts and
 * image picking, sets up the JavaScript bridge and loads the start page. The path and name fields
 * are static, so every instance uses the values set by the latest init. Picking an image is split
 * in two: openFileChooser starts an activity with request code 13, and the host must then pass its
 * result to onPhotoReceived or call cancelPhotoRequest.
 */
package com.brivorix.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.brivorix.R;
import com.brivorix.WebAppInterface;
import com.brivorix.eviews.DiagramCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESDWebView extends WebView {
  private static String DB_RESOURCES_NAME = "editor_resource_prod.db";
  private static String DB_TEMPLATES_NAME = "ESDtemplates.db";
  /**
   * Names the version subfolder used in both the asset path and the on-device database path;
   * setEditorVersion must set it before init builds the paths from it.
   */
  private static String DB_VERSION = "";
  /**
   * Ends with a separator, so database names are appended directly; checkdatabase adds another
   * "/", which java.io.File collapses when it normalizes the path.
   */
  private static String DB_PATH;
  private static String EASEL_PATH;
  
  /**
   * Holds the pending chooser callback from openFileChooser; onPhotoReceived and
   * cancelPhotoRequest call it directly, so they may only run after a chooser was opened.
   */
  public ValueCallback<Uri[]> mUploadMessage;
  /**
   * File Uri of the temporary camera output, returned when the camera result carries no data Uri.
   */
  private Uri mCurrentPhotoPath;

  WebAppInterface webAppInterface;
	Context context;
	
	/**
	 * Returns true only when the stored version changes: "a" then "b" gives true, and "b" again
	 * gives false. Paths are not rebuilt here; that happens in init.
	 */
	public Boolean setEditorVersion(String version) {
	  if (!DB_VERSION.equals(version)) {
      DB_VERSION = version;
      return true;
	  }
	  return false;
	}
	
	public ESDWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public void init() {
    // The feature resource is a comma-separated list (split the same way for the /info reply);
    // containing STRUCTURES switches the static templates name for the rest of the process.
    String features = context.getResources().getString(R.string.teton_features);
    if (features.contains("STRUCTURES")) {
      DB_TEMPLATES_NAME = "SPDtemplates.db";
    }

		DB_PATH = context.getFilesDir().toString() + "/databases/" + DB_VERSION + "/";
		EASEL_PATH = "file:///android_asset/appFiles/" + DB_VERSION + "/easel.html";
	
		// Both databases are copied unconditionally, overwriting earlier copies; createdatabase
		// then copies only a file still missing. A missing asset shows a toast instead of
		// throwing, and any other failure is printed so the WebView is still set up.
		try {
			copydatabase(DB_RESOURCES_NAME, DB_VERSION);
			copydatabase(DB_TEMPLATES_NAME, DB_VERSION);
			createdatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

    setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        WebResourceResponse response = handleUri(view, url);
        return ((response != null) ? response : super.shouldInterceptRequest(view, request));
      }

      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      	WebResourceResponse response = handleUri(view, url);
      	return ((response != null) ? response : super.shouldInterceptRequest(view, url));
      }

      // Routes by substring tests in this order, so matches anywhere in the URL count; for example
      // any URL containing "/info", even an http one, is answered locally before the http check. A
      // null result means "let the WebView load it normally".
      private WebResourceResponse handleUri(WebView view, String url) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String deviceId = prefs.getString("deviceId", "MobileUser");

      	WebResourceResponse response = null;
	      JSONObject obj  = new JSONObject();
      	// The resources database is opened read-only on every request, even for template routes
      	// that open the templates database themselves; the finally block closes it.
      	SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_RESOURCES_NAME, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
      	try {
              // An "s" query parameter turns the listing into a name search; for example
              // ".../templates/allgroups?s=door" returns only names containing "door".
              if (url.contains("/templates/allgroups")) {
                  Uri uri = Uri.parse(url);
                  String s = uri.getQueryParameter("s");
                  if (s != null) {
                      response = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(searchAllTemplates(s).getBytes("UTF-8")));
                  } else {
                      response = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(getAllTemplates().getBytes("UTF-8")));
                  }
              } else if (url.contains("/templates/groups")) {
      			response = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(getTemplateGroups().getBytes("UTF-8")));
              } else if (url.contains("/templates/group/")) {
                  Uri uri = Uri.parse(url);
                  String s = uri.getQueryParameter("s");
                  if (s != null) {
                      Uri tempUri = Uri.parse(url);
                      // Uri decodes the last path segment, so ".../templates/group/My%20Group"
                      // queries the group "My Group".
                      String groupName = tempUri.getLastPathSegment();
                      response = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(searchTemplates(groupName, s).getBytes("UTF-8")));
                  } else {
                      Uri tempUri = Uri.parse(url);
                      String groupName = tempUri.getLastPathSegment();
                      response = new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(getGroupTemplates(groupName).getBytes("UTF-8")));
                  }
              } else if (url.contains("/templates/template/")) {
                  Uri uri = Uri.parse(url);
                  String templateId = uri.getLastPathSegment();
                  response = new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(getTemplateSVG(templateId).getBytes("UTF-8")));
              } else if (url.contains("/templates/location/")) {
                  // Location and timestamp routes return fixed bodies: an empty JSON array and
                  // "0".
                  response = new WebResourceResponse("text/plain", "UTF-8",  new ByteArrayInputStream("[]".getBytes("UTF-8")));
      			} else if (url.contains("/templates/timestamp")) {
                  response = new WebResourceResponse("application/json", "UTF-8", new ByteArrayInputStream("0".getBytes()));
      			} else if (url.contains("/rasterize")) {
      // Rasterization requests get an empty SVG.
                  response = new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream("".getBytes()));
              } else if (url.contains("/info")) {
                  // Opens a connection to the same URL only to read its "encoding" header for the
                  // reply; when the header is absent the encoding is null. The stream is then
                  // closed without being read.
                  URL urlconn = new URL(url);
                  URLConnection connection = urlconn.openConnection();
                  obj.put("userId", deviceId);
                  // Splits the feature list on commas into a JSON array; for example "A,B" becomes
                  // ["A","B"].
                  obj.put("features", new JSONArray(Arrays.asList(context.getResources().getString(R.string.teton_features).split(","))));
                  obj.put("licenseId", "12345678");
                  obj.put("productId", context.getResources().getString(R.string.product_id));
                  obj.put("versionInfo", "8.0.0.151");
                  ByteArrayInputStream stream = new ByteArrayInputStream(obj.toString().getBytes("UTF-8"));
                  response = new WebResourceResponse("text/plain", connection.getHeaderField("encoding"), stream);
                  connection.getInputStream().close();
              } else if (url.startsWith("http")) {
                  return super.shouldInterceptRequest(view, url);
              } else if (url.startsWith("blob")) {
                  return super.shouldInterceptRequest(view, url);
              } else {
                  String uri = url.replaceAll("file:///?", "").trim();
                  String pathWithoutQuery = uri.split("\\?")[0];
                  boolean found = false;
                  boolean needMoreBytes = true;
                  // SQLite substr is 1-based, so reading starts at 1 and advances by 2,000,000
                  // bytes; a 4,500,000-byte item is read at offsets 1, 2000001 and 4000001, and
                  // offset 6000001 returns empty and ends the loop.
                  int offset = 1;
                  int length = 2000000;

                  Cursor cursor = null;
                  String mimeType = "";
                  byte[] composedBlob;
                  byte[] fileBlob = {};
                  ArrayList<byte[]> byteBlobs = new ArrayList<>();

                  // read the stored content in chunks until an empty chunk comes back
                  while (needMoreBytes) {
                      // Only the path is a bound parameter and it matches case-insensitively;
                      // offset and length are ints, so concatenating them yields a plain SQL
                      // number.
                      String sqlStatment = "SELECT path, mimeType, substr(content, " + offset + ", " + length + ") AS content FROM items WHERE path = ? COLLATE NOCASE";
                      cursor = sqlitedatabase.rawQuery(sqlStatment, new String[] {pathWithoutQuery});

                      // No row on the first pass leaves found false; a row whose content is empty
                      // sets found with zero bytes and still gets its MIME type.
                      if (cursor.moveToFirst()) {
                          found = true;
                          mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
                          fileBlob = cursor.getBlob(cursor.getColumnIndex("content"));
                          if (fileBlob.length > 0) {
                              byteBlobs.add(fileBlob);
                          } else {
                              needMoreBytes = false;
                          }
                          offset = offset + length;
                      } else {
                          needMoreBytes = false;
                      }

                      cursor.close();
                  }

                  // Sums the chunk sizes, then copies them in order into one exactly sized buffer,
                  // whose backing array becomes the body.
                  int len = 0;
                  for(int i=0;i<byteBlobs.size();i++){
                      len += byteBlobs.get(i).length;
                  }
                  ByteBuffer bg = ByteBuffer.allocate(len);
                  for(int i=0;i<byteBlobs.size();i++){
                      bg.put(byteBlobs.get(i));
                  }
                  composedBlob = bg.array();
                  sqlitedatabase.close();
                  if (found) {
                      // The encoding is null because the body is the raw stored bytes of any type.
                      response = new WebResourceResponse(mimeType, null, new ByteArrayInputStream(composedBlob));
                  } else {
                      Log.d("HandleUri", "404 not found");
                      // A missing item gets a non-null response with no body, so the WebView does
                      // not fall back to loading the URL itself.
                      response = new WebResourceResponse("text/plain", "UTF-8", null);
                  }
              }
      	} catch(Exception ex) {
      		ex.printStackTrace();
      	} finally {
      		sqlitedatabase.close();
      	}
      	return response;
      }
    });
		
    setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
	      // Shows a page alert() as a non-cancelable native dialog; result.confirm runs only on
	      // OK, so the script stays paused until then, and returning true marks the alert as
	      // handled.
	      new AlertDialog.Builder(context).setTitle("javaScript dialog").setMessage(message)
                                     	.setPositiveButton(android.R.string.ok,
		      new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
              result.confirm();
            }
          })
          .setCancelable(false).create().show();
        return true;
      }
   
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,FileChooserParams fileChooserParams) {
        openFileChooser(filePathCallback);
        return true;
      }
    
      // Walks the ContextWrapper chain down to the hosting Activity, returning null when none is
      // found.
      private Activity getActivity() {
        Context context = ESDWebView.this.getContext();
        while (context instanceof ContextWrapper) {
          if (context instanceof Activity) {
            return (Activity)context;
          }
          context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
      }
    
      // Offers the gallery picker with the camera as an extra initial choice; the Activity result
      // under request code 13 must be routed back to onPhotoReceived or cancelPhotoRequest.
      public void openFileChooser( ValueCallback<Uri[]> uploadMsg) {
        mUploadMessage = uploadMsg;
    
        //Capture photo
        final Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        String imageFileName = "photo_" + System.currentTimeMillis();
        // A camera output file is set up only when some app can handle image capture.
        if (captureIntent.resolveActivity(context.getPackageManager()) != null) {
          File photoFile = null;
          try {
            // createTempFile adds a random part between "photo_<millis>" and ".jpg" in the
            // app-specific external pictures folder.
            photoFile = File.createTempFile(imageFileName, ".jpg",context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            mCurrentPhotoPath = Uri.fromFile(photoFile);
          } catch (Exception ex) {
            ex.printStackTrace();
          }
    
          if (photoFile != null) {
            // The camera app receives a content Uri from the FileProvider with authority
            // "<package>.provider", while the file Uri kept above is what gets handed back to the
            // page.
            Uri photoURI = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", photoFile);
            captureIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
          }
        }
        //Select photo from gallery
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");
        // Create the chooser
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose Image Source");
        //Add the capture intent.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {captureIntent});
        getActivity().startActivityForResult(chooserIntent, 13);
      }
    });
		
    // Hardware layers from KitKat on, software layers below it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // enable hardware acceleration
      this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    } else {
      // older android version, disable hardware acceleration
      this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    WebSettings settings = getSettings();
  	settings.setJavaScriptEnabled(true);
    // The page and its template requests are file URLs answered from the databases above: file
    // URLs may read file URLs, but not the file system (assets stay readable) nor other origins.
    settings.setAllowFileAccess(false);
    // Pages are always loaded without the HTTP cache.
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    // Both file-URL access setters exist only from Jelly Bean on.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      settings.setAllowUniversalAccessFromFileURLs(false);
      settings.setAllowFileAccessFromFileURLs(true);
    }
    
    // The bridge is visible to page scripts as "Android" and is added before the start page loads
    // so the first page already has it; the methods below that delegate to webAppInterface need
    // init to have run.
    webAppInterface = new WebAppInterface(context, this);
    addJavascriptInterface(webAppInterface, "Android");

    loadStartPage();
	}
	
	  /**
	   * A gallery result carries a data Uri. A camera result written to EXTRA_OUTPUT usually does
	   * not, so the stored file Uri is used; with neither, a toast is shown and the callback gets
	   * an empty array.
	   */
	  public void onPhotoReceived(Intent intent) {
	    if (intent == null || intent.getData() == null) {
	      if (mCurrentPhotoPath != null) {
	        mUploadMessage.onReceiveValue(new Uri[] { mCurrentPhotoPath });
	      } else {
	        Toast.makeText(context, "Error: no image found!", Toast.LENGTH_SHORT).show();
	        cancelPhotoRequest();
	      }
	    } else {
	      mUploadMessage.onReceiveValue(new Uri[] { intent.getData() });
	    }
	  }
	  
    /**
     * Completes the pending callback with an empty array, meaning no file was chosen.
     */
    public void cancelPhotoRequest() {
      mUploadMessage.onReceiveValue(new Uri[] {});
    }

    public void loadStartPage() {
      try {
        // Loading errors are printed, not rethrown.
        loadUrl(EASEL_PATH);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

	/**
	 * Tests only whether the file exists, not its contents; the version is already part of
	 * DB_PATH.
	 */
	private boolean checkdatabase(String databaseName, String dbVersion) {
		boolean checkdb = false;
		String myPath = DB_PATH + "/" + databaseName;
		File dbfile = new File(myPath);
		checkdb = dbfile.exists();
		return checkdb;
	}

	/**
	 * Copies each database only when its file is missing; copy failures are printed and the method
	 * goes on.
	 */
	public void createdatabase() throws IOException {
		boolean dbexist = checkdatabase(DB_RESOURCES_NAME, DB_VERSION);
		if (dbexist) {
		} else {
			try {
				copydatabase(DB_RESOURCES_NAME, DB_VERSION);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		dbexist = checkdatabase(DB_TEMPLATES_NAME, DB_VERSION);
		if (dbexist) {
		} else {
			try {
				copydatabase(DB_TEMPLATES_NAME, DB_VERSION);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Streams asset "<version>/<name>" to DB_PATH + name in 1 KB blocks, creating the folder first
	 * and overwriting any file already there. A missing asset only shows a toast; other I/O errors
	 * reach the caller.
	 */
	private void copydatabase(String DB_NAME, String VERSION)
			throws IOException {
		try {
			File file = new File(DB_PATH);
			if (!file.exists()) {
				file.mkdirs();
			}
			InputStream myinput = context.getAssets().open(VERSION + "/" + DB_NAME);
			// Path of the database copy
			String outputfilename = DB_PATH + DB_NAME;
			OutputStream myoutput = new FileOutputStream(outputfilename);
			// transfer bytes from the input file to the output file
			byte[] buffer = new byte[1024];
			int length;

			// read returns -1 at end of stream, which ends the loop.
			while ((length = myinput.read(buffer)) > 0) {
				myoutput.write(buffer, 0, length);
			}
			// Close the streams
			myoutput.flush();
			myoutput.close();
			myinput.close();
		} catch (FileNotFoundException e) {
			Toast.makeText(context, DB_NAME + " not found!",Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a JSON array of distinct group names by concatenation; the separator is added only
	 * once the text is longer than "[", so groups A and B give ["A", "B"].
	 */
	private String getTemplateGroups() {
		SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		String response = "[";
		Cursor cursor = sqlitedatabase.rawQuery("SELECT DISTINCT groupName FROM template ORDER BY groupName ASC", new String[]{});
		if (cursor.moveToFirst()) {
			do {
				if (response.length() > 1) {
					response += ", ";
				}
				response += "\"" + cursor.getString(0) + "\"";
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		sqlitedatabase.close();
		return response + "]";
	}
  /**
   * Each row becomes {"name" : "...","templateId" : "42"}, with the numeric id written as a JSON
   * string, sorted by name.
   */
  private String getAllTemplates() {
		SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		String response = "[";
		Cursor cursor = sqlitedatabase.rawQuery("SELECT ftstemplate.templateId, ftstemplate.name, ftstemplate.description, ftstemplate.keywords "
                + "FROM template JOIN ftstemplate USING (templateId) ORDER BY ftstemplate.name ASC", new String[]{});
		if (cursor.moveToFirst()) {
		    do {
			    if (response.length() > 1) {
			      response += ", ";
			    }
			    response += "{";
			    response += "\"name\" : \"" + cursor.getString(1) + "\",";
			    response += "\"templateId\" : \"" + cursor.getInt(0) + "\"}";
		    } while (cursor.moveToNext());
		}
		
		cursor.close();
		sqlitedatabase.close();
		return response + "]";
	} 
  /**
   * Same output as getAllTemplates, limited to one group by a bound parameter.
   */
  private String getGroupTemplates(String groupName) {
		SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		String response = "[";
		Cursor cursor = sqlitedatabase.rawQuery("SELECT ftstemplate.templateId, ftstemplate.name, ftstemplate.description, ftstemplate.keywords "
                + "FROM template JOIN ftstemplate USING (templateId) WHERE template.groupName = ? ORDER BY ftstemplate.name ASC", new String[]{groupName});
	    if (cursor.moveToFirst()) {
	        do {
		        if (response.length() > 1) {
		          response += ", ";
		        }
		        response += "{";
		        response += "\"name\" : \"" + cursor.getString(1) + "\",";
		        response += "\"templateId\" : \"" + cursor.getInt(0) + "\"}";
	        } while (cursor.moveToNext());
	    }
		
		cursor.close();
		sqlitedatabase.close();
		return response + "]";
	}
  /**
   * Wraps the filter in % so LIKE matches it anywhere in the name; SQLite LIKE ignores ASCII case,
   * so "door" also finds "Front Door".
   */
  private String searchAllTemplates(String filter) {
    SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
    String response = "[";
    String query = "SELECT ftstemplate.templateId, ftstemplate.name, ftstemplate.description, ftstemplate.keywords "
                 + "FROM template JOIN ftstemplate USING (templateId) WHERE ftstemplate.name like ? ORDER BY ftstemplate.name ASC";
    String[] selectionArgs = new String[]{"%" + filter + "%"};
    Cursor cursor = sqlitedatabase.rawQuery(query, selectionArgs);
		if (cursor.moveToFirst()) {
		    do {
			    if (response.length() > 1) {
			      response += ", ";
			    }
			    response += "{";
			    response += "\"name\" : \"" + cursor.getString(1) + "\",";
			    response += "\"templateId\" : \"" + cursor.getInt(0) + "\"}";
		    } while (cursor.moveToNext());
		}
		
		cursor.close();
		sqlitedatabase.close();
		return response + "]";
	} 
  /**
   * Combines the group restriction and the name filter, both as bound parameters.
   */
  private String searchTemplates(String groupName, String filter) {
    SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
                                    SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
    String response = "[";
    String query = "SELECT ftstemplate.templateId, ftstemplate.name, ftstemplate.description, ftstemplate.keywords "
                 + "FROM template JOIN ftstemplate USING (templateId) WHERE template.groupName = ? and ftstemplate.name like ? ORDER BY ftstemplate.name ASC";
    String[] selectionArgs = new String[]{groupName, "%" + filter + "%"};
    Cursor cursor = sqlitedatabase.rawQuery(query, selectionArgs);
		if (cursor.moveToFirst()) {
	      do {
		      if (response.length() > 1) {
		        response += ", ";
		      }
		      response += "{";
		      response += "\"name\" : \"" + cursor.getString(1) + "\",";
		      response += "\"templateId\" : \"" + cursor.getInt(0) + "\"}";
	      } while (cursor.moveToNext());
		}
		
		cursor.close();
		sqlitedatabase.close();
		return response + "]";
	}
	
	/**
	 * Keeps the last matching row's SVG and returns an empty string when the id is not found,
	 * which the caller then serves as an empty SVG body.
	 */
	private String getTemplateSVG(String templateId) {
		SQLiteDatabase sqlitedatabase = SQLiteDatabase.openDatabase(DB_PATH + DB_TEMPLATES_NAME, null,
				SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
		String response = "";
		Cursor cursor = sqlitedatabase.rawQuery("SELECT svgString FROM template WHERE templateId = ?", new String[]{templateId});
		if (cursor.moveToFirst()) {
			do {
				response = cursor.getString(0);
			} while (cursor.moveToNext());
		}

		cursor.close();
		sqlitedatabase.close();
		return response;
	}
	
	public void clearDiagram() {
		// Needs init to have created the bridge first.
		webAppInterface.reset();
	}

	public void loadDiagram(byte[] SVG) {
		// The bytes are handed to the bridge before the javascript: URL runs loadSVG, so they are
		// in place when the page function executes.
		webAppInterface.setSVGData(SVG);
		loadUrl("javascript:loadSVG()");
	}
	
  public void applyMapSettings() {
    // Runs a page function through a javascript: URL, so it has an effect only once the editor
    // page is loaded.
    loadUrl("javascript:setGisConfiguration();");
  }

	public void applyUserSettings() {
		loadUrl("javascript:setUserPreferences();");
	}
	
	public void setDiagramCallback(DiagramCallback callback) {
		// Passes the callback to the bridge, so init must already have created it.
		webAppInterface.setDiagramCallback(callback);
	}
}
