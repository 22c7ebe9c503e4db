/*
 * Robolectric tests of sharing casebook archives into UploadActivity. UploadActivity sends the
 * archives to an ExplorerServer using the settings stored by serverSettings and reports conversion
 * and upload results in a dialog and a toast. It then deletes, keeps or asks about the local files
 * according to the stored Option. startServer runs before each test: it starts the server in a
 * temporary folder and installs process-wide TLS trust for its keystore. stopServer puts the saved
 * defaults back. casebookArchive writes small zip archives and share builds SEND or SEND_MULTIPLE
 * intents. A test writes its settings first, shares, waits for the activity to finish, then checks
 * the server folder, the local files and the messages.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivorix.cases.DeleteCasesDialog;
import com.brivorix.preferences.ExplorerPreferenceHolder;
import com.brivorix.preferences.ExplorerPreferenceHolder.Option;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import explorer.ExplorerServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * JUnit creates this folder fresh for each test and removes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ExplorerServer server;
    /**
     * HttpsURLConnection defaults are static for the whole JVM, so the previous values are kept
     * here for stopServer to restore.
     */
    private SSLSocketFactory oldFactory;
    private HostnameVerifier oldVerifier;

    /** Starts the stand-in and trusts its self-signed certificate for HTTPS and FTPS. */
    @Before
    public void startServer() throws Exception {
        // FileProvider caches its roots statically; each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = new ExplorerServer(tmp.newFolder("ftp"));
        // The port actually used is read back through server.httpsPort() wherever settings or the
        // server address are written.
        server.start(0);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ExplorerServer.KEYSTORE)) {
            ks.load(in, ExplorerServer.KEYSTORE_PASSWORD.toCharArray());
        }
        // The trust managers come from the server's keystore alone; the null key managers and
        // random source take the library defaults.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        oldVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // Only ExplorerServer.HOST passes hostname checks.
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> ExplorerServer.HOST.equals(host));
        // These system properties cover TLS connections made without the HttpsURLConnection
        // defaults set above.
        System.setProperty("javax.net.ssl.trustStore", ExplorerServer.KEYSTORE);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", ExplorerServer.KEYSTORE_PASSWORD);
    }

    @After
    public void stopServer() {
        // The server is stopped and every global TLS setting is restored, so later tests start
        // from the previous defaults.
        server.stop();
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(oldVerifier);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * A casebook saved in the editor and an older archive are both shared from the cases list.
     * Under the delete option both are uploaded, both local files are removed, and the list
     * empties.
     */
    @Test
    public void savedCaseSharedFromCasesOnFileIsUploadedConvertedAndDeleted() throws Exception {
        serverSettings(Option.delete);
        StartActivity start = AppRun.start();
        MainActivity editor = AppRun.newCasebook(start, "Crash Report");
        ((EditText) editor.findViewById(R.id.casebookNameEditText)).setText("Hit and run");
        editor.findViewById(R.id.saveCasebookButton).performClick();
        File dir = new File(BrivorixApplication.getInstance().getCasebookPath());
        // Polls until the save has produced exactly one archive.
        AppRun.waitFor(() -> dir.listFiles((d, n) -> n.endsWith(".atam")).length == 1);
        File archive = dir.listFiles((d, n) -> n.endsWith(".atam"))[0];
        byte[] saved = Files.readAllBytes(archive.toPath());
        File older = casebookArchive(new File(dir, "1_Older.atam"), "Older");
        // A modification time far earlier than the just-saved archive marks this file as the older
        // one.
        assertTrue(older.setLastModified(1000000L));

        start.findViewById(R.id.buttonCaseOnFile).performClick();
        ActivityController<MainActivity> casesCtl = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        MainActivity cases = casesCtl.get();
        ListView list = cases.findViewById(R.id.casesList);
        AppRun.waitFor(() -> list.getChildCount() == 2);
        // Selection mode must be on before the row checkboxes take effect.
        cases.findViewById(R.id.selectButton).performClick();
        list.getChildAt(0).findViewById(R.id.fileCheckBox).performClick();
        list.getChildAt(1).findViewById(R.id.fileCheckBox).performClick();
        cases.findViewById(R.id.shareCasebookButton).performClick();

        // The started intent is a chooser; the actual share intent is carried in its EXTRA_INTENT.
        Intent share = shadowOf(cases).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The first activity able to take the share must be this app's UploadActivity.
        ResolveInfo target = app.getPackageManager().queryIntentActivities(share, 0).get(0);
        assertEquals(UploadActivity.class.getName(), target.activityInfo.name);
        casesCtl.pause().stop();
        // The share is launched on a copy aimed explicitly at the resolved class, as choosing that
        // target would do.
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent(share).setClassName(app, target.activityInfo.name)).setup().get();
        AppRun.waitFor(upload::isFinishing);

        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        // The success message names the file without its leading digits and underscore:
        // "1_Older.atam" becomes "Older.atam".
        assertEquals(app.getString(R.string.atam_to_dct_conversion_success, older.getName().replaceFirst("[0-9_]+", "")),
                message.getText().toString());
        assertEquals(app.getString(R.string.explorer_upload_success), ShadowToast.getTextOfLatestToast());
        // The uploaded copy must match the saved archive byte for byte.
        assertArrayEquals(saved, Files.readAllBytes(new File(server.uploadFolder(), archive.getName()).toPath()));
        assertTrue(new File(server.uploadFolder(), older.getName()).exists());
        assertFalse(archive.exists() || older.exists());
        // Restarting the cases screen reloads the list, which must be empty now that both files
        // are gone.
        casesCtl.restart().resume();
        AppRun.waitFor(() -> list.getChildCount() == 0);
    }

    /**
     * Under keep the file stays after upload. Under prompt a dialog listing the shared files
     * appears, and nothing is deleted or finished until its positive button is pressed.
     */
    @Test
    public void keepLeavesTheCaseAndPromptAsksBeforeDeleting() throws Exception {
        serverSettings(Option.keep);
        File kept = casebookArchive(new File(app.getExternalFilesDir(null), "1_Kept.atam"), "Kept");
        AppRun.waitFor(share(kept)::isFinishing);
        assertTrue(kept.exists());
        assertTrue(new File(server.uploadFolder(), kept.getName()).exists());

        serverSettings(Option.prompt);
        File asked = casebookArchive(new File(app.getExternalFilesDir(null), "2_Asked.atam"), "Asked");
        File alsoAsked = casebookArchive(new File(app.getExternalFilesDir(null), "3_AlsoAsked.atam"), "Also asked");
        UploadActivity upload = share(asked, alsoAsked);
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof DeleteCasesDialog);
        // Runs pending main-thread work so that the checks below see the settled state while the
        // prompt waits.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(upload.isFinishing());
        assertTrue(asked.exists() && alsoAsked.exists());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Leaving the activity and coming back to the prompt starts no second upload
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(upload);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(upload);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(upload);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(prompt, ShadowDialog.getLatestDialog());
        // The prompt's custom view holds a list with one row per shared file, two here.
        assertEquals(2, ((ListView) ((ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0)).getAdapter().getCount());
        // Confirming deletes both files and lets the upload screen finish.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(upload::isFinishing);
        assertFalse(asked.exists() || alsoAsked.exists());
    }

    /**
     * Under the delete option, a file shared by another app's content URI is uploaded under its
     * last path segment. A plain file URI into this app's private files folder is neither uploaded
     * nor deleted.
     */
    @Test
    public void anotherAppsSharedFileIsUploadedButNoneOfTheAppsPrivateFiles() throws Exception {
        serverSettings(Option.delete);
        Uri theirs = Uri.parse("content://org.example.files/shared/4_Theirs.atam");
        // Robolectric serves this stream for the foreign URI, so the upload reads the archive
        // written in the temporary folder.
        shadowOf(app.getContentResolver()).registerInputStream(theirs,
                new FileInputStream(casebookArchive(tmp.newFile("theirs.atam"), "Theirs")));
        // getFilesDir is outside the roots of the provider used by share, so this file is passed
        // with Uri.fromFile instead.
        File mine = casebookArchive(new File(app.getFilesDir(), "5_Private.atam"), "Private");
        ArrayList<Uri> uris = new ArrayList<>(List.of(theirs, Uri.fromFile(mine)));
        AppRun.waitFor(share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))::isFinishing);
        assertTrue(new File(server.uploadFolder(), "4_Theirs.atam").exists());
        assertFalse(new File(server.uploadFolder(), mine.getName()).exists());
        assertTrue(mine.exists());
    }

    /**
     * Plain text in a .atam file fails conversion; the dialog names the file, the toast reports a
     * failed upload, and the file is kept despite the delete option.
     */
    @Test
    public void aFileTheServerCannotConvertIsReportedAndKept() throws Exception {
        serverSettings(Option.delete);
        File notes = new File(app.getExternalFilesDir(null), "3_Notes.atam");
        Files.write(notes.toPath(), "not an archive".getBytes(StandardCharsets.UTF_8));
        AppRun.waitFor(share(notes)::isFinishing);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(app.getString(R.string.atam_to_dct_conversion_error, notes.getName()), message.getText().toString());
        assertEquals(app.getString(R.string.explorer_upload_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(notes.exists());
    }

    /**
     * A wrong password, a missing upload folder and a store the server refuses each end with their
     * own message.
     */
    @Test
    public void aRefusedLoginFolderOrStoreIsReportedAsSuch() throws Exception {
        File kept = casebookArchive(new File(app.getExternalFilesDir(null), "4_Kept.atam"), "Kept");
        serverSettings(Option.keep, "wrong");
        AppRun.waitFor(share(kept)::isFinishing);
        assertEquals(app.getString(R.string.explorer_login_error), ShadowToast.getTextOfLatestToast());

        serverSettings(Option.keep);
        // File.delete removes only an empty folder, so it succeeds here because the refused login
        // stored nothing.
        assertTrue(server.uploadFolder().delete());
        AppRun.waitFor(share(kept)::isFinishing);
        assertEquals(app.getString(R.string.explorer_upload_path_error), ShadowToast.getTextOfLatestToast());
        // With the upload folder gone, the file is not stored one level up instead.
        assertFalse(new File(server.uploadFolder().getParentFile(), kept.getName()).exists());

        // a folder of the file's name in the upload folder makes the server refuse the store
        assertTrue(new File(server.uploadFolder(), kept.getName()).mkdirs());
        AppRun.waitFor(share(kept)::isFinishing);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(app.getString(R.string.explorer_upload_fail), message.getText().toString());
        assertEquals(app.getString(R.string.explorer_upload_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The dialog's verify button reports success, a login error for a wrong password, and a path
     * error once the upload folder is gone, even with use-SSL unchecked.
     */
    @Test
    public void verifyConnectionChecksLoginAndUploadFolder() {
        MainActivity settings = AppRun.openFromStart(R.id.buttonSettings);
        settings.findViewById(R.id.serverButton).performClick();
        PreferenceActivity prefs = (PreferenceActivity) AppRun.follow(settings);
        prefs.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.explorer_services_server)).setText(ExplorerServer.HOST + ":" + server.httpsPort());
        ((EditText) dialog.findViewById(R.id.explorer_user_id)).setText(ExplorerServer.USER);
        EditText password = dialog.findViewById(R.id.explorer_password);
        password.setText(ExplorerServer.PASSWORD);
        assertEquals(app.getString(R.string.explorer_verify_connection_succcess), verify(dialog));
        password.setText("wrong");
        assertEquals(app.getString(R.string.explorer_login_error), verify(dialog));
        password.setText(ExplorerServer.PASSWORD);
        ((CheckBox) dialog.findViewById(R.id.explorer_use_ssl)).setChecked(false);
        assertTrue(server.uploadFolder().delete());
        assertEquals(app.getString(R.string.explorer_upload_path_error), verify(dialog));
    }

    /**
     * Counts toasts before the click and waits for the count to rise, so an earlier toast with the
     * same text is not taken as this result; returns the newest toast's text.
     */
    private String verify(AlertDialog dialog) {
        int shown = ShadowToast.shownToastCount();
        dialog.findViewById(R.id.explorer_verify_connection).performClick();
        AppRun.waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    private void serverSettings(Option option) {
        serverSettings(option, ExplorerServer.PASSWORD);
    }

    /**
     * Builds server settings for the server's HTTPS port with SSL on and stores their string form
     * under the explorer_settings key; commit writes synchronously before the share starts.
     */
    private void serverSettings(Option option, String password) {
        ExplorerPreferenceHolder settings = new ExplorerPreferenceHolder();
        settings.setServicesServer(ExplorerServer.HOST + ":" + server.httpsPort());
        settings.setUserId(ExplorerServer.USER);
        settings.setPassword(password);
        settings.setUseSSL(true);
        settings.setOption(option);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.explorer_settings), settings.toString()).commit();
    }

    /** A zip holding casebook.json, written to f in the folder the app's FileProvider shares. */
    private File casebookArchive(File f, String caseName) throws Exception {
        // try-with-resources closes the zip, writing its directory, before the caller reads or
        // shares the file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("casebook.json"));
            zip.write(("{\"name\":\"" + caseName + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** A share (SEND, or SEND_MULTIPLE for several) of files, as the app's own content URIs, into the app's share target. */
    private UploadActivity share(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        // getUriForFile accepts only files under the provider's configured roots and throws
        // IllegalArgumentException otherwise; the tests write shared files in the external files
        // folder.
        for (File f : files) uris.add(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", f));
        // One file goes as a single-URI SEND; any other count goes as SEND_MULTIPLE with the whole
        // list, and zero files gives an empty list.
        return share(files.length == 1 ? new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0))
                : new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
    }

    private UploadActivity share(Intent send) {
        send.setType("application/octet-stream").setClass(app, UploadActivity.class);
        // setup runs create, start and resume, so the upload starts from the intent at once;
        // callers then wait for isFinishing.
        return Robolectric.buildActivity(UploadActivity.class, send).setup().get();
    }
}
