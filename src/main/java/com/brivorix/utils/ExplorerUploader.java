/*
 * Uploads local files to an FTP or FTPS server and then asks a conversion web service to convert
 * each one. The constructor reads the user id, password, service host and SSL flag from a JSON
 * preference string. Each verifyConnection or upload call first fetches the service's ping URL
 * over HTTPS. That XML reply wraps a JSON object whose ftpServer and ftpPath fields pick the FTP
 * host and directory. Files are stored one at a time, and each stored file is followed by a
 * conversion request. Progress and per-file outcomes go to an ExplorerUploaderListener, cancel
 * sets a flag that each stage checks, and hasError reports whether any file failed.
 */
package com.brivorix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Xml;

import com.brivorix.Constants;
import com.brivorix.R;
import com.brivorix.Utilities;
import com.brivorix.preferences.ExplorerPreferenceHolder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;
import org.apache.commons.net.util.TrustManagerUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import javax.net.ssl.HttpsURLConnection;

public class ExplorerUploader implements CopyStreamListener{
	
	private static final String TAG = ExplorerUploader.class.getSimpleName();
	private Context context = null;
	private boolean useSSL = true;
	/**
	 * These are not preference values: every verifyConnection and upload call overwrites them from
	 * the server's ftpPath and ftpServer fields.
	 */
	private String uploadPath;
	private String uploadServer;
	private String userName;
	private String passWord;
	private String conversionServer;
	/**
	 * Holds the client of the current upload so cancel can abort its transfer.
	 */
	private FTPClient ftp = null;
	private boolean isTransferring = false;
	/**
	 * Nothing resets this flag, so after cancel every later verify or upload on this instance
	 * stops at its first cancel check.
	 */
	private boolean isCanceled = false;
	/**
	 * Set when any file fails and never cleared, so hasError covers every upload run of this
	 * instance.
	 */
	private boolean processFailed = false;
	public static int CONNECT_TIMEOUT  = 5000; // 5 seconds
	
	/**
	 * Reads the explorer settings JSON stored under R.string.explorer_settings in the default
	 * SharedPreferences, falling back to the bundled default after Utilities.fixJsonQuotes.
	 */
	public ExplorerUploader(Context context){
		this.context = context;
		ExplorerPreferenceHolder erh = null;
		try{
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String key = context.getResources().getString(R.string.explorer_settings);
			String defaultExplorerPrefs = Utilities.fixJsonQuotes(context.getResources().
					getString(R.string.default_explorer_settings));
			String preferencesString = sp.getString(key, defaultExplorerPrefs);
			erh = new ExplorerPreferenceHolder(preferencesString);
		}
		catch(JSONException je){
			Log.w(TAG, je);
		}
		this.userName = erh.getUserId();
		this.passWord = erh.getPassword();
		this.conversionServer = erh.getServicesServer();
		this.useSSL = erh.getUseSSL();
	}

	/**
	 * The flag stops the upload loop at its next check; abort is sent only while storeFile runs,
	 * and an IOException from it is dropped.
	 */
	public void cancel() {
		Log.i(TAG, "canceled");
		this.isCanceled = true;
		if( ftp != null && isTransferring ){
			try{
				ftp.abort();
			}
			catch( IOException ignore ){}
		}
	}
	
	public boolean hasError(){
		return processFailed;
	}
	
	public interface ExplorerUploaderListener {
		public void onUploadFailed(File file, Exception e);
		public void onUploadCompleted(File file);
		public void onBytesTransferred(long total, int delta, long streamsize);
		public void onConversionStart(File file);
		public void onFtpStart(File file);
	}
	
	/**
	 * The no-op default lets upload call listener methods without a check when setListener was
	 * never called.
	 */
	private ExplorerUploaderListener dummyListener = new ExplorerUploaderListener(){
		
		public void onUploadFailed(File file, Exception e){}
		public void onUploadCompleted(File file){}
		public void onBytesTransferred(long total, int delta, long streamsize){}
		public void onConversionStart(File file){}
		public void onFtpStart(File file){}
	};
	
	private ExplorerUploaderListener listener = dummyListener;

	public void setListener(ExplorerUploaderListener listener) {
		this.listener = listener;
	}
	
	public boolean verifyConnection() throws Exception{
		return verifyConnection(this.conversionServer, this.userName, this.passWord, this.useSSL);
	}
	
	public boolean verifyConnection(final String conversionServer, String userName, String passWord) 
			throws Exception{
		
		return verifyConnection(conversionServer, userName, passWord, this.useSSL);
	}

	/**
	 * Walks the same path an upload needs: server parameters, FTP connect, login, the upload
	 * directory, then the ping URL. It returns false if not connected or if canceled, and throws a
	 * localized message on a login or directory failure.
	 */
	public boolean verifyConnection(final String conversionServer, String userName, 
			String passWord, boolean ssl) 
			throws Exception{
		FTPClient verifyClient = null;
		if( ssl ){
			verifyClient = new FTPSClient();
			configureCertificateChecks((FTPSClient) verifyClient);
		}
		else{
			verifyClient = new FTPClient(); 
		}
		JSONObject jo = getServerParameters(conversionServer);
		// A missing message field gives "" from optString, so it fails this exact "Ok" match just
		// like a wrong value.
		if( jo == null || !jo.optString("message").equals("Ok") ){
			throw new Exception("Bad response from conversion server.");
		}

		this.uploadPath = jo.optString("ftpPath");
		this.uploadServer = jo.optString("ftpServer");
		verifyClient.setConnectTimeout(CONNECT_TIMEOUT);
		verifyClient.connect(this.uploadServer);
		if( verifyClient.isConnected() ){
			if( isCanceled ){
				return false;
			}
			if( !verifyClient.login(userName, passWord) ){
				verifyClient.disconnect();
				throw new Exception(context.getString(R.string.explorer_login_error));
			}
			if( !verifyClient.changeWorkingDirectory(this.uploadPath) ){
				verifyClient.logout();
				verifyClient.disconnect();
				throw new Exception(context.getString(R.string.explorer_upload_path_error));
			}
			verifyClient.logout();
			verifyClient.disconnect();
			if( isCanceled ){
				return false;
			}
			//Make a quick call to the AreYouAwake web service
			URL url = new URL("https://" + conversionServer + Constants.CONVERSION_SVC_PING);
			HttpURLConnection wsConnection = (HttpURLConnection) url.openConnection();
			wsConnection.setConnectTimeout(CONNECT_TIMEOUT);
			// Opening the input stream sends the request and throws on failure; the body is
			// discarded.
			InputStream wsStream = new BufferedInputStream(wsConnection.getInputStream());
			wsStream.close();
			return true;
		}
		else{
			return false;
		}
	}

	/**
	 * A null KeyStore makes TrustManagerUtils use the platform's default trust store, and the
	 * hostname verifier is the HTTPS default.
	 */
	private void configureCertificateChecks(FTPSClient client) throws GeneralSecurityException{
		client.setTrustManager(TrustManagerUtils.getDefaultTrustManager((KeyStore) null));
		client.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
	}

	/**
	 * The ping reply is XML with JSON inside one tag. If getJSON finds no such tag it returns "",
	 * and the JSONObject constructor then throws a JSONException to the caller.
	 */
	private JSONObject getServerParameters(String conversionServer) throws Exception{
		URL url = new URL("https://" + conversionServer + Constants.CONVERSION_SVC_PING);
		HttpURLConnection wsConnection = (HttpURLConnection) url.openConnection();
		wsConnection.setConnectTimeout(CONNECT_TIMEOUT);
		InputStream wsStream = new BufferedInputStream(wsConnection.getInputStream());
		return new JSONObject(getJSON(wsStream));
	}
	
	public void upload(String filepath) throws Exception{
		List<String> files = new ArrayList<String>();
		files.add(filepath);
		upload(files);
	}

	public void upload(List<String> filepaths) throws Exception{
		ArrayList<File> files = new ArrayList<File>();
		for( String path : filepaths ){
			files.add(new File(path));
		}
		upload(files);
	}

	public void upload(ArrayList<File> filepaths) throws Exception{
		if(filepaths == null || filepaths.size() == 0)
			return;

		//sort the list so the newest files are uploaded first
		Collections.sort(filepaths, new Comparator<File>(){

			@Override
			public int compare(File file1, File file2) {
				return Long.compare(file2.lastModified(), file1.lastModified());  
			}
		});
		
		Log.i(TAG, "Uploading using " + (this.useSSL ? "FTPS" : "FTP"));
		JSONObject jo = getServerParameters(this.conversionServer);
		if( jo == null || !jo.optString("message").equals("Ok") ){
			throw new Exception("Bad response from conversion server.");
		}

		this.uploadPath = jo.optString("ftpPath");
		this.uploadServer = jo.optString("ftpServer");
		if( useSSL ){
			// false selects explicit FTPS, which upgrades a plain connection with AUTH, instead of
			// implicit TLS.
			ftp = new FTPSClient(false);
			((FTPSClient) ftp).setRemoteVerificationEnabled(false);
			configureCertificateChecks((FTPSClient) ftp);
		}
		else{
			ftp = new FTPClient();
		}
		ftp.setCopyStreamListener(this);
		ftp.setConnectTimeout(CONNECT_TIMEOUT);
		try{
			Log.d("ftp", this.uploadServer);
			ftp.connect(this.uploadServer);
		}
		catch(Exception e){
			//There was a problem with the upload server
			throw e;
		}
		try{
			// A failed login disconnects before rethrowing, whereas a failed connect above has
			// nothing to close.
			if( !ftp.login(this.userName, this.passWord) ){
				throw new Exception(context.getString(R.string.explorer_login_error));
			}
		}
		catch(Exception e){
			ftp.disconnect();
			//There was a problem with the username/password
			throw e;
		}
		try{
			// Passive mode makes the client open each data connection. With EPSV disabled it uses
			// PASV over IPv4, and binary type stores the file bytes without line-ending
			// conversion.
			ftp.enterLocalPassiveMode();
			ftp.setUseEPSVwithIPv4(false);
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			if( !ftp.changeWorkingDirectory(this.uploadPath) ){
				throw new Exception(context.getString(R.string.explorer_upload_path_error));
			}
		}
		catch(Exception e){
			//There was a problem with the upload path
			ftp.logout();
			ftp.disconnect();
			throw e;
		}
		// Each file stands alone: a store or conversion failure is reported through onUploadFailed
		// and sets processFailed, and the loop goes on to the next file.
		for (File filepath : filepaths) {
			
			if( isCanceled ){
				ftp.disconnect();
				return;
			}
			String filename = filepath.getName();
			Log.i(TAG, "uploading " + filename);
			listener.onFtpStart(filepath);
			try{
				InputStream is = new FileInputStream(filepath);
				
				// Brackets storeFile so that cancel calls abort only during an actual transfer.
				isTransferring = true;
				boolean stored = ftp.storeFile(filename, is);
				Log.d("reply code", ftp.getReplyString());
				isTransferring = false;
				is.close();
				// Cancellation is checked before the stored result, so a canceled file is neither
				// reported as failed nor converted.
				if( isCanceled ){
					ftp.logout();
					ftp.disconnect();
					return;
				}
				if( !stored ){
					throw new Exception(context.getString(R.string.explorer_upload_fail));
				}
				listener.onConversionStart(filepath);
				Log.i(TAG, "converting " + filename);
				// Uri.encode escapes the file name for the URL; for example, "my report.xml"
				// becomes "my%20report.xml".
				URL url = new URL("https://" + this.conversionServer + Constants.CONVERSION_SVC
						+ Uri.encode(filename));
				convert(url, filename);
				// Fires only once convert has returned, which means the service answered with code
				// 0.
				listener.onUploadCompleted(filepath);
			}
			catch(Exception e){
				listener.onUploadFailed(filepath, e);
				//record the failure and continue with the next file
				e.printStackTrace();
				this.processFailed = true;
			}
		}
		ftp.logout();
		ftp.disconnect();
		return;
	}
	
	/**
	 * Reading the response sends the request. A timeout gets its own message, and any other read
	 * or extraction error becomes a generic parse error. The JSON must hold an integer code and a
	 * string message, and any code other than 0 throws a localized error naming the file.
	 */
	private void convert(URL url, String filename) throws Exception{
		//invoke the conversion web service
		HttpURLConnection wsConnection = (HttpURLConnection) url.openConnection();
		wsConnection.setConnectTimeout(CONNECT_TIMEOUT);
		InputStream wsStream = null;
		String json;
		try{
			wsStream = new BufferedInputStream(wsConnection.getInputStream());
			json = getJSON(wsStream);
			
		}catch(Exception e){
			if(e instanceof SocketTimeoutException){
				throw new Exception("Timed out waiting for a response from the conversion server");
			}else{
				Log.e(TAG, "Error from conversion server", e);
				throw new Exception("Unable to parse the response from the conversion server.");
			}			
		}
		int code = -1;
		String message = "";
		try{		
			JSONObject jo = new JSONObject(json);
			code = jo.getInt("code");
			message = jo.getString("message");
		}catch(JSONException e){
			throw new Exception("The json from the file conversion web service could not be JSON parsed" 
			+ e.getLocalizedMessage());
		}
		
		if( code != 0 ){
			Log.e(TAG, message);
			String errorMessage = String.format(context.getString(R.string.atam_to_dct_conversion_error), 
					filename);
			throw new Exception(errorMessage);
		}			
		return;
	}
	
	/**
	 * Steps through tags with nextTag until the start tag named Constants.JSONSTART_TAG and
	 * returns the text directly after it. It returns "" if that tag never appears. Parser errors,
	 * including text between tags that nextTag rejects, land in the catch, and the input stream is
	 * closed in every case.
	 */
	private String getJSON(InputStream input) throws IOException {
		XmlPullParser parser = Xml.newPullParser();
		StringBuilder json = new StringBuilder();
		
		try{
			parser.setInput(input, null);
			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG && Constants.JSONSTART_TAG.equals(parser.getName())){
					// If the tag is empty or followed directly by another tag, there is no text
					// and the search continues.
					if(parser.next() == XmlPullParser.TEXT){
						json.append(parser.getText());
						break;
					}
				}
				eventType = parser.nextTag();
            }
			
		}
		catch(XmlPullParserException ex){
			
			//The JSON could not be extracted, so return an error payload with code -1
			json.append(Constants.JSON_DFLT_ERR_TAG);
			json.append(ex.getMessage());
			Log.e(TAG, String.format("Not able to extract the JSON from input stream response"), ex);
			
		}
		finally{
			input.close();			
		}
		
		return json.toString();
	}

	/**
	 * Both CopyStreamListener callbacks pass the byte counts from storeFile straight to the
	 * listener.
	 */
	@Override
	public void bytesTransferred(CopyStreamEvent event) {
		listener.onBytesTransferred(event.getTotalBytesTransferred(),
				event.getBytesTransferred(),
				event.getStreamSize());	
	}

	@Override
	public void bytesTransferred(long total, int delta, long streamsize) {
		listener.onBytesTransferred(total, delta, streamsize);	
	}
}
