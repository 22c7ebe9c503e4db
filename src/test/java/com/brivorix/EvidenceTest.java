/*
 * Drives the casebook screens end to end under Robolectric: map snapshots, camera and gallery
 * photos, and the diagram editor in a WebView, then checks the files, JSON and export archive they
 * produce. External apps are faked by registering packages and intent filters with the shadow
 * package manager and answering their started intents with receiveResult. A shadow of PrintManager
 * and a small ContentProvider stand in for the print service and the media store. Helper methods
 * find form views in the RecyclerView, click side-list buttons and make small PNG or JPEG files
 * whose content can be told apart.
 */
package com.brivorix;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.brivorix.eviews.EaselLayout;
import com.brivorix.eviews.GeoMapElementLayout;
import com.brivorix.eviews.ImageElementLayout;
import com.brivorix.jsonwrappers.AttachmentForm;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.EaselEvidence;
import com.brivorix.jsonwrappers.PhotoEvidence;
import com.brivorix.utils.CasebookLoader;
import com.brivorix.views.ESDWebView;
import com.brivorix.views.ZoomableImageView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Config swaps PrintSpooler in for PrintManager for every test here, so printing records a
 * name instead of reaching a print service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EvidenceTest.PrintSpooler.class)
public class EvidenceTest {

    /**
     * The same extra key carries the target file in the capture request and the snapshot path in
     * its result.
     */
    private static final String MAP_FILE = "transapps.maps.screencapture.EXTRA_OUTPUT_FILE";
    /**
     * Fixed SVG text, so the saved diagram and the printed page can be matched exactly.
     */
    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\"><circle r=\"5\"/></svg>";

    @Test
    public void mapPhotoGalleryAndDiagramFromTheStart() throws Exception {
        MainActivity main = AppRun.newCasebook("Site Survey");

        // Without the maps package and its filter the map button has no activity to start, and
        // getNextStartedActivityForResult would find no intent.
        installMaps(main);
        GeoMapElementLayout map = formView(main, 0, GeoMapElementLayout.class);
        captureMap(main, map);
        map.findViewById(R.id.image).performClick();
        Dialog mapPopup = ShadowDialog.getLatestDialog();
        mapPopup.findViewById(R.id.btnDeleteImage).performClick();
        // Deleting from the map popup closes it at once and hides the image area; unlike the photo
        // below, no confirmation is clicked.
        assertFalse(mapPopup.isShowing());
        assertEquals(View.GONE, map.findViewById(R.id.imageLayout).getVisibility());
        // Capturing again after the delete checks that the element accepts a new snapshot.
        captureMap(main, map);

        sideList(main, "Photos", R.id.addFormImageView);
        ImageElementLayout photo = formView(main, 2, ImageElementLayout.class);
        File image = new File(takePhoto(main, photo).getData());
        assertShown(photo);
        // A camera photo is first written under the casebook's temporary path, in its images
        // folder.
        assertEquals(new File(BrivorixApplication.getInstance().getCasebookTempPath(), "images"), image.getParentFile());
        photo.findViewById(R.id.fullScreenImage).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(((ZoomableImageView) popup.findViewById(R.id.largeImage)).getDrawable());
        popup.findViewById(R.id.btnDeleteImage).performClick();
        // The photo delete asks for confirmation; only after the positive button are both the file
        // and the popup gone.
        confirm();
        assertFalse(image.exists() || popup.isShowing());
        assertEquals(View.GONE, photo.findViewById(R.id.imageLayout).getVisibility());

        // No gallery package is installed in this test, so the gallery button sends a plain
        // ACTION_PICK.
        photo.findViewById(R.id.openGallery).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked content Uri resolves through MediaImages to a JPEG whose EXIF marks it as
        // flipped left to right.
        shadowOf(main).receiveResult(pick, RESULT_OK, new Intent().setData(MediaImages.add(mirrored(new File(main.getExternalFilesDir(null), "picked.jpg")))));
        assertShown(photo);
        // the thumbnail of a picture marked as mirrored is mirrored left to right only
        Bitmap thumb = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.image)).getDrawable()).getBitmap();
        // Samples three quarters across and a quarter down, for example (30, 7) in a 40 by 30
        // image: that spot was blue before the flip and is red after it. The loose thresholds
        // allow for JPEG colour loss.
        int topRight = thumb.getPixel(thumb.getWidth() * 3 / 4, thumb.getHeight() / 4);
        assertTrue(Color.red(topRight) > 200 && Color.blue(topRight) < 60);

        // Reads the activity's private webView field, since the test needs its settings and
        // shadow.
        ESDWebView web = (ESDWebView) field(main, "webView");
        // the editor page reads neither the file system nor other origins
        assertFalse(web.getSettings().getAllowFileAccess() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        // The page is fetched by asking the WebView's client to intercept the last loaded URL, so
        // the check covers the content the client actually serves.
        String page = IOUtils.toString(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, shadowOf(web).getLastLoadedUrl()).getData(), "UTF-8");
        assertTrue(page.contains("Android.editorReady()"));
        WebAppInterface bridge = (WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
        // Calling the JavaScript bridge directly acts as the page reporting that the editor has
        // loaded.
        bridge.editorReady();
        EaselLayout easel = formView(main, 1, EaselLayout.class);
        easel.findViewById(R.id.getEasel).performClick();
        // The easel button loads newDiagram() into the page; the wait lasts until that URL is the
        // last one loaded.
        AppRun.waitFor(() -> "javascript:newDiagram()".equals(shadowOf(web).getLastLoadedUrl()));
        bridge.diagramLoaded();
        // Runs main-looper tasks due within the next 800 ms so the editor dialog is showing before
        // it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Dialog esd = ShadowDialog.getLatestDialog();
        assertTrue(esd.isShowing() && web.getVisibility() == View.VISIBLE);
        ((Toolbar) esd.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(2, 0);
        // The toolbar action asks the page for the SVG and image, which the page would return
        // through saveDiagram.
        assertEquals("javascript:showDiagramSVGAndImage()", shadowOf(web).getLastLoadedUrl());
        byte[] jpeg = jpeg();
        // The bridge receives the SVG as text and the JPEG as Base64; the evidence must keep the
        // JPEG bytes as its data file and store the SVG Base64-encoded under easel_diagram.
        bridge.saveDiagram(SVG, Base64.encodeToString(jpeg, Base64.DEFAULT));
        assertShown(easel);
        assertArrayEquals(jpeg, FileUtils.readFileToByteArray(new File(easel.getEvidence().getData())));
        assertEquals(SVG, new String(Base64.decode(easel.getEvidence().getJSONObject().getString("easel_diagram"), Base64.DEFAULT)));

        View print = easel.findViewById(R.id.printImage);
        print.performClick();
        // The WebView the print listener builds is private, so it is read from the listener by
        // reflection; its loaded HTML must embed the diagram's SVG.
        WebView printed = (WebView) field(shadowOf(print).getOnClickListener(), "mWebView");
        assertTrue(shadowOf(printed).getLastLoadDataWithBaseURL().data.contains(SVG));
        // Finishing the page load is what leads to the print call, which PrintSpooler sees as the
        // job name.
        shadowOf(printed).getWebViewClient().onPageFinished(printed, null);
        assertEquals("Brivorix Document", PrintSpooler.job);

        // After confirming, the diagram text is removed from the evidence JSON and the image area
        // hidden.
        easel.findViewById(R.id.deleteImage).performClick();
        confirm();
        assertFalse(easel.getEvidence().getJSONObject().has("easel_diagram"));
        assertEquals(View.GONE, easel.findViewById(R.id.imageLayout).getVisibility());
    }

    @Test
    public void cameraGalleryAppAndMapPhotosAreExportedWithTheirPageNotes() throws Exception {
        MainActivity main = AppRun.newCasebook("Site Survey");
        Casebook casebook = CasebookLoader.getCasebook();
        installMaps(main);
        GeoMapElementLayout map = formView(main, 0, GeoMapElementLayout.class);
        captureMap(main, map);
        sideList(main, "Photos", R.id.addFormImageView);
        ImageElementLayout camera = formView(main, 2, ImageElementLayout.class);
        takePhoto(main, camera);
        ((EditText) formView(main, 2, TextInputEditText.class)).setText("Camera notes");

        // Installing a gallery package with a SELECT_AND_SEND_MEDIA filter makes the gallery
        // button send that action instead of ACTION_PICK.
        PackageInfo gallery = new PackageInfo();
        gallery.packageName = "transapps.gallery";
        shadowOf(main.getPackageManager()).installPackage(gallery);
        ComponentName select = new ComponentName("transapps.gallery", "transapps.gallery.Select");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(select);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(select, new IntentFilter("transapps.gallery.SELECT_AND_SEND_MEDIA"));
        sideList(main, "Photos", R.id.addFormImageView);
        ImageElementLayout picked = formView(main, 3, ImageElementLayout.class);
        picked.findViewById(R.id.openGallery).performClick();
        Intent selecting = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("transapps.gallery.SELECT_AND_SEND_MEDIA", selecting.getAction());
        // That gallery answers with a list of file paths in EXTRA_TEXT rather than a content Uri.
        ArrayList<String> sent = new ArrayList<>(List.of(png(new File(main.getExternalFilesDir(null), "sent.png")).getPath()));
        shadowOf(main).receiveResult(selecting, RESULT_OK, new Intent().putStringArrayListExtra(Intent.EXTRA_TEXT, sent));
        assertShown(picked);
        ((EditText) formView(main, 3, TextInputEditText.class)).setText("Gallery notes");

        // Saving runs in the background; isSaving stays true until it finishes and mArchivePath
        // names the written archive.
        main.findViewById(R.id.saveCasebookButton).performClick();
        AppRun.waitFor(() -> !main.isSaving);
        String pickedFile = ((PhotoEvidence) picked.getEvidence()).getFileName();
        // The gallery photo must own exactly one attachment page, found by its evidence file name.
        assertEquals(1, casebook.getAttachmentForms().stream().filter(f -> pickedFile.equals(f.getEvidenceFileName())).count());
        String export;
        try (ZipFile archive = new ZipFile(main.mArchivePath)) {
            export = IOUtils.toString(archive.getInputStream(archive.getEntry("export.xml")), "UTF-8");
        }
        // Three attachments split into four pieces, the first being the text before the first tag.
        String[] attachments = export.split("<attachment ");
        assertEquals(4, attachments.length);
        ImageElementLayout[] shown = {map, camera, picked};
        String[] notes = {"", "Camera notes", "Gallery notes"};
        for (int i = 0; i < shown.length; i++) {
            // java.util.Base64's basic encoder adds no line breaks, so the text can be found
            // unchanged in the export.
            String bits = java.util.Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(new File(shown[i].getEvidence().getData())));
            String pageNotes = notes[i];
            // Each file's Base64 and its notes must share exactly one attachment; the map's notes
            // are empty and always match, so for it only the image bytes decide.
            assertEquals(1, Arrays.stream(attachments).filter(a -> a.contains(bits) && a.contains(pageNotes)).count());
        }
    }

    @Test
    public void evidenceDataIsCopiedUnderImagesAndIntoTheArchive() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        Casebook casebook = CasebookLoader.getCasebook();
        File images = new File(casebook.getAtmDir(), "images");
        File taken = png(new File(main.getExternalFilesDir(null), "taken.png"));

        // setPhoto points at a file outside the casebook; save copies it into images and leaves
        // the source in place.
        PhotoEvidence photo = new PhotoEvidence(casebook);
        photo.setPhoto(taken.getPath());
        photo.save();
        File copy = new File(photo.getData());
        assertEquals(images, copy.getParentFile());
        assertTrue(taken.exists() && FileUtils.contentEquals(taken, copy));
        // A second save keeps the same copy rather than making another.
        photo.save();
        assertEquals(copy.getPath(), photo.getData());
        // Setting a new photo deletes the copy made for the old one before any save.
        photo.setPhoto(png(new File(main.getExternalFilesDir(null), "retaken.png")).getPath());
        assertFalse(copy.exists());
        photo.save();
        // Evidence that only refers to an outside file leaves that file alone when deleted
        File kept = png(new File(main.getExternalFilesDir(null), "kept.png"));
        PhotoEvidence referenced = new PhotoEvidence(casebook);
        referenced.setPhoto(kept.getPath());
        assertTrue(referenced.delete());
        assertTrue(kept.exists());

        // An easel source in the attachment directory named tetonexportimage.jpg is gone after
        // save, and the data now lives under images.
        EaselEvidence diagram = new EaselEvidence(casebook);
        File export = png(new File(casebook.getAtmDir(), "tetonexportimage.jpg"));
        diagram.setPhoto(export.getPath());
        diagram.save();
        assertFalse(export.exists());
        assertEquals(images, new File(diagram.getData()).getParentFile());

        main.findViewById(R.id.saveCasebookButton).performClick();
        AppRun.waitFor(() -> !main.isSaving);
        // The saved archive must hold both data files under an images/ entry of the same file
        // name.
        try (ZipFile archive = new ZipFile(main.mArchivePath)) {
            assertNotNull(archive.getEntry("images/" + new File(photo.getData()).getName()));
            assertNotNull(archive.getEntry("images/" + new File(diagram.getData()).getName()));
        }
    }

    @Test
    public void attachmentPagesFollowEvidence() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        Casebook casebook = CasebookLoader.getCasebook();
        // Counts the existing attachment pages so the new one can be found at index pages.
        int pages = casebook.getAttachmentForms().size();

        PhotoEvidence found = new PhotoEvidence(casebook);
        found.setPhoto(png(new File(main.getExternalFilesDir(null), "found.png")).getPath());
        found.setDescription("Skid marks");
        found.save();
        // Saving the forms twice must still add only one page for the evidence.
        casebook.saveForms();
        casebook.saveForms();
        assertEquals(pages + 1, casebook.getAttachmentForms().size());
        AttachmentForm page = casebook.getAttachmentForm(pages);
        assertEquals(found.getGuid(), page.getGuid());
        assertEquals("Skid marks", page.getDescription());
        // The evidence's page is created with its first page marked hidden.
        assertTrue(page.getPages().getJSONObject(0).optBoolean("hidden"));

        sideList(main, "Photos", R.id.addFormImageView);
        // Taking a camera photo adds a visible attachment page naming that photo's file.
        PhotoEvidence taken = takePhoto(main, formView(main, 2, ImageElementLayout.class));
        assertEquals(taken.getFileName(), casebook.getAttachmentVisibleForms().get(0).getEvidenceFileName());
        // Removing the photo form removes its visible page and deletes both the evidence file and
        // its data file, while the unrelated evidence stays.
        sideList(main, "Photos", R.id.removeFormImageView);
        assertEquals(0, casebook.getVisibleAttachmentItems().length());
        assertFalse(new File(taken.getFileName()).exists() || new File(taken.getData()).exists());
        assertTrue(new File(found.getFileName()).exists());

        // A page whose form has no evidence field still deletes the evidence given to it
        PhotoEvidence loose = new PhotoEvidence(casebook);
        loose.setPhoto(png(new File(main.getExternalFilesDir(null), "loose.png")).getPath());
        loose.save();
        File looseData = new File(loose.getData());
        // A form whose only page has no elements, stored at bare under the attachment directory.
        AttachmentForm bare = new AttachmentForm(new ByteArrayInputStream("{\"pages\":[{\"elements\":[]}]}".getBytes()), casebook.getAtmDir() + "/bare");
        bare.setAttachment(loose);
        // Deleting such a page still removes the evidence's data and file.
        assertTrue(bare.delete());
        assertFalse(looseData.exists() || new File(loose.getFileName()).exists());
    }

    @Test
    public void cancellingTheEditorWaitLetsLaterTasksRun() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        // Opening the easel before the editor page has reported ready leaves a progress dialog up
        // while the app waits.
        formView(main, 1, EaselLayout.class).findViewById(R.id.getEasel).performClick();
        assertTrue(MainActivity.getProgressDialog().isShowing());
        // Cancelling that wait must not block the save that follows, which has to finish and write
        // the archive.
        MainActivity.getProgressDialog().cancel();
        main.findViewById(R.id.saveCasebookButton).performClick();
        AppRun.waitFor(() -> !main.isSaving);
        assertTrue(new File(main.mArchivePath).exists());
    }

    /** The system print service: records the job it is handed. */
    @Implements(PrintManager.class)
    public static class PrintSpooler {
        /**
         * Static so the test can read it after the app calls print; it keeps the last job name
         * across tests, and print returns no job.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = name;
            return null;
        }
    }

    /** The media store the gallery's content Uris point into: answers their file path. */
    public static class MediaImages extends ContentProvider {
        private static final List<String> files = new ArrayList<>();

        /**
         * Registers the provider under the media authority on every call and returns a media image
         * Uri whose last segment is the new list index, so the first file added is 0.
         */
        static Uri add(File file) {
            Robolectric.buildContentProvider(MediaImages.class).create("media");
            files.add(file.getPath());
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(files.size() - 1));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Answers any query with one DATA column holding the stored path; a last segment that
            // is not a number makes parseInt throw.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {files.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }
    }

    /**
     * Registers the maps package and a capture activity; the DEFAULT category is needed for an
     * implicit startActivity to resolve to it.
     */
    private static void installMaps(MainActivity main) {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "transapps.maps";
        shadowOf(main.getPackageManager()).installPackage(maps);
        ComponentName capture = new ComponentName("transapps.maps", "transapps.maps.ScreenCapture");
        IntentFilter filter = new IntentFilter("transapps.maps.screencapture.ACTION_SCREEN_CAPTURE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(capture);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(capture, filter);
    }

    /** Map button; the maps app writes its snapshot to the file it was given. */
    private static void captureMap(MainActivity main, GeoMapElementLayout map) throws IOException {
        // Writes a PNG to the path the request named, then answers with that same path as the map
        // app would.
        map.findViewById(R.id.getGeoMap).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        String snapshot = png(new File(capture.getStringExtra(MAP_FILE))).getPath();
        shadowOf(main).receiveResult(capture, RESULT_OK, new Intent().putExtra(MAP_FILE, snapshot));
        assertShown(map);
    }

    /** Take picture; the camera writes the file it was given and answers RESULT_OK. */
    private static PhotoEvidence takePhoto(MainActivity main, ImageElementLayout photo) throws IOException {
        // The camera request carries its output file as an EXTRA_OUTPUT Uri; a PNG is written
        // there and the result carries no data Intent.
        photo.findViewById(R.id.takePicture).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        png(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(camera, RESULT_OK, null);
        return (PhotoEvidence) photo.getEvidence();
    }

    /** Clicks a button on the side list's row for this form. */
    private static void sideList(MainActivity main, String form, int button) {
        // Clicks the button in every visible row whose formName matches, and skips rows such as
        // children that have no formName view.
        ExpandableListView list = main.findViewById(R.id.expList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.formName);
            if (name != null && name.getText().toString().equals(form))
                list.getChildAt(i).findViewById(button).performClick();
        }
        AppRun.waitFor(() -> true);
    }

    /** The first view of exactly this class in the form at this position of the forms list. */
    private static <T extends View> T formView(MainActivity main, int position, Class<T> type) {
        // The RecyclerView only creates views for items near the screen, so it scrolls first and
        // waits until the view at that position exists.
        RecyclerView forms = main.findViewById(R.id.forms_scroll_panel);
        forms.scrollToPosition(position);
        AppRun.waitFor(() -> forms.getLayoutManager().findViewByPosition(position) != null);
        return find(forms.getLayoutManager().findViewByPosition(position), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, returning the first match in child order, or null when none is found. The
        // class must match exactly, so a subclass of the requested type is passed over.
        if (view.getClass() == type) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void assertShown(ImageElementLayout view) {
        AppRun.waitFor(() -> true);
        assertEquals(View.VISIBLE, view.findViewById(R.id.imageLayout).getVisibility());
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true);
    }

    /** A picture of one colour, told apart by its file's name. */
    private static File png(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 40 by 30 image filled with one colour from the path's hash, with the alpha forced
            // to opaque, so different paths usually give different content; the file is returned
            // for chaining.
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF000000 | file.getPath().hashCode());
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A JPEG whose top left quarter is red and the rest blue, marked in its EXIF as mirrored left to right. */
    private static File mirrored(File file) throws IOException {
        // The red block covers x 0 to 19 and y 0 to 14, the top left quarter of 40 by 30, so only
        // a left-right flip moves it to the top right.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++)
            for (int y = 0; y < 15; y++)
                picture.setPixel(x, y, Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Only the EXIF orientation tag marks the flip; the pixels themselves are stored
        // unflipped.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();
        return file;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty 40 by 30 bitmap; the tests compare only the bytes, so the picture's content
        // does not matter.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
