/*
 * Shared application constants. It holds activity result and request codes, intent extra keys and
 * broadcast action names, and a timestamp pattern. It also holds directory names, service paths
 * appended to a server address, JSON keys and the strings used to report a server connection
 * check.
 */
package com.brivorix;

public class Constants {
    /**
     * Result codes returned by activities. They use a separate namespace from the request codes
     * below, so equal numbers do not clash.
     */
    public static final int RESULT_ERROR = 1;
    public static final int RESULT_GOHOME = 2;
    public static final String EXTRAS_PATH = "filepath";
    public static final String EXTRAS_IMAGE_PATH = "image_path";
    public static final String EXTRAS_CHANGE_TYPE = "change_type";
    public static final String EXTRAS_CASEBOOK_GUID = "casebook_guid";
    public static final String EXTRAS_LAT = "lat";
    public static final String INTENT_CASEBOOK_SAVED = "com.brivorix.intent.casebook_saved";
    public static final String INTENT_CASEBOOK_CHANGED = "com.brivorix.intent.casebook_changed";
    public static final String INTENT_CASEBOOK_DELETED = "com.brivorix.intent.casebook_deleted";
    /**
     * SimpleDateFormat-style pattern: a literal T separates date and time, milliseconds follow a
     * dot, and Z appends the numeric zone offset.
     */
    public static final String STANDARD_DATE_FORMAT = "yyyyMMdd'T'HHmmss.SSSZ";
    public static final int FORM_ENGINE_VERSION = 1;

    /**
     * Request codes for startActivityForResult, matched against requestCode in onActivityResult.
     */
    public static final int REQUEST_NEW_PHOTO = 2;
    public static final int REQUEST_GALLERY_PHOTO = 3;
    public static final int REQUEST_CROP_IMAGE_NATIVE = 5;
    public static final int REQUEST_EASEL = 9;
    public static final int REQUEST_GEOMAP = 12;
    public static final int REQUEST_PHOTO_TETON = 13;

    public static final int RESULT_THEME_CHANGED = 5;

    // paths and urls
    public static final String ASSET_FILE_PATH_PREFIX = "assets:";
    /**
     * These two are not final, so any code can reassign them at run time.
     */
    public static String ATTACHMENTS_DIR = "attachments";
    public static String SCRIPTS_DIR = "scripts";
    /**
     * The file name is appended directly after "filename=".
     */
    public static final String CONVERSION_SVC = "/Services/Mobile/Mobile.asmx/ProcessFile?filename=";
    public static final String CONVERSION_SVC_PING = "/services/mobile/mobile.asmx/AreYouAwake";
    public static final String TETON_JPG_FNAME = "tetonexportimage.jpg";

    // JSON Tags
    public static final String JSONSTART_TAG = "string";
    public static final String EQUALITY_TAG = "=";
    public static final String FILENAME_TAG = "filename";
    public static final String RETURNMSG_TAG = "message";
    public static final String RETURNCODE_TAG = "code";
    public static final String JSON_DFLT_ERR_TAG = "{ \"code\":\"-1\" , \"message:";
    // connection check strings
    public static final String SVR_CONNECTION_SUCCESS_MSG = "Verified Both Upload & Services Servers";
    /**
     * Positional format arguments: %1$s takes the upload result and %2$s the services result, in
     * String.format order.
     */
    public static final String SVR_CONNECTION_FAIL_MSG = "Server verification failed Upload=%1$s Services=%2$s";
    public static final String SVR_CONNECTION_ERROR_MSG = "Server verification failed Error=%1$s";
    /**
     * JSON text expected from the ping service when the server responds normally.
     */
    public static final String SVR_CONNECTION_PING_REPLY = "{\"message\":\"Ok\",\"filename\":\"\",\"code\":0}";
}
