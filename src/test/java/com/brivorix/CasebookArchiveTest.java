/*
 * Exercises casebooks end to end, through the real UI and through Casebook directly: saving writes
 * a .atam zip archive, the Cases on file list shows the archives in the casebook folder, and
 * reopening one restores its values. Other tests cover the minimum number of forms, the XML
 * export's encoding per field type, case-note order, list sorting and refresh, share and delete in
 * and out of select mode, and error messages. The helpers at the end build casebooks, walk views
 * and read started intents.
 */
package com.brivorix;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivorix.formengine.fields.FormField;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.CasebookItem;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.jsonwrappers.Formset;
import com.brivorix.utils.CaseNotesScanner;
import com.brivorix.utils.CasebookLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CasebookArchiveTest {

    @Before
    public void freshFileProviderRoots() throws Exception {
        // FileProvider caches its roots statically; each test has its own files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private, hence setAccessible; without clearing it, a content URI could be
        // built against an earlier test's files folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void savedCasebookReopensWithItsValuesInAnotherCasebook() throws Exception {
        StartActivity start = AppRun.start();
        MainActivity first = AppRun.newCasebook(start, "Crash Report");
        // The field view may not exist yet when the casebook has loaded, so it is awaited before
        // typing into it.
        AppRun.waitFor(() -> field(first, "case_number") != null);
        ((EditText) field(first, "case_number").findViewById(R.id.input)).setText("CR-42");
        ((EditText) first.findViewById(R.id.casebookNameEditText)).setText("Smith crash");
        AppRun.assertLegible(first);
        first.findViewById(R.id.saveCasebookButton).performClick();
        // isSaving is cleared when the save finishes, after which the archive on disk can be read.
        AppRun.waitFor(() -> !first.isSaving);
        String guid = CasebookLoader.getCasebook().getGuid();
        File archive = new File(BrivorixApplication.getInstance().getCasebookPath(),
                CasebookLoader.getCasebook().getArchiveName() + ".atam");
        try (ZipFile zip = new ZipFile(archive)) {
            // These entries must exist in every saved archive; the entry name labels the assertion
            // that fails when one is missing.
            for (String entry : new String[]{"casebook.json", "formset.json", "globals.json", "forms/0001/form.json", "scripts/brivorix.js"})
                assertNotNull(entry, zip.getEntry(entry));
            assertEquals("Smith crash", new JSONObject(read(zip, "casebook.json")).getString("name"));
            // The export writes the field under its XML name with its datatype, the text value
            // wrapped in CDATA.
            assertTrue(read(zip, "export.xml").contains("<CaseNumber datatype=\"fiText\"><value><![CDATA[CR-42]]></value></CaseNumber>"));
            // notes.json is an array of case notes, and the case number is the first.
            assertEquals("CR-42", new JSONArray(read(zip, "notes.json")).getJSONObject(0).getString("value"));
        }
        // The first activity is left and destroyed before another is opened, as when a user goes
        // back to the start screen.
        first.onBackPressed();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(first);

        MainActivity other = AppRun.newCasebook(start, "Crash Report");
        ExpandableListView side = other.getListView();
        // Group 1 of the side menu is the Cases on file entry; its packed group position is turned
        // into the flat row position that performItemClick expects.
        int casesOnFile = side.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
        side.performItemClick(side.getAdapter().getView(casesOnFile, null, side), casesOnFile, 1);
        // The list is filled in the background; exactly one row means only the archive just saved
        // is listed.
        AppRun.waitFor(() -> rows(other) != null && rows(other).getChildCount() == 1);
        View row = rows(other).getChildAt(0);
        assertEquals("Smith crash", ((TextView) row.findViewById(R.id.caseName)).getText().toString());
        // The row's notes show both the case-note value and the archive's file name.
        assertTrue(texts(row.findViewById(R.id.notesLayout)).contains("CR-42"));
        assertTrue(texts(row.findViewById(R.id.notesLayout)).contains(archive.getName()));

        row.performClick();
        // Opening the row loads the saved casebook, recognised by its guid, into the same
        // activity.
        AppRun.waitFor(() -> CasebookLoader.getCasebook() != null && guid.equals(CasebookLoader.getCasebook().getGuid())
                && field(other, "case_number") != null);
        assertEquals("CR-42", ((EditText) field(other, "case_number").findViewById(R.id.input)).getText().toString());
        // One picklist connection stays open: the shown casebook's
        assertEquals(1, ShadowCloseGuard.getErrors().stream().distinct().filter(open -> open.getMessage().contains("SQLiteConnection.close")
                && Arrays.toString(open.getStackTrace()).contains("PicklistValues.openDb")).count());

        // Deleting the working copy of casebook.json and then pausing shows that pausing writes
        // the open casebook back to the temp folder, with the same guid.
        File items = new File(BrivorixApplication.getInstance().getCasebookTempPath(), "casebook.json");
        assertTrue(items.delete());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(other);
        AppRun.waitFor(items::exists);
        assertEquals(guid, Utilities.getJsonFromFile(items.getPath()).getString("guid"));
    }

    @Test(expected = IOException.class)
    public void aFileThatCannotBeWrittenFailsTheSave() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cb");
        Casebook cb = crashReport(dir, "incident", "vehicle");
        cb.save();
        // A directory named notes.json makes the notes file impossible to open for writing, which
        // saveForms must report as IOException.
        assertTrue(new File(dir, "notes.json").mkdir());
        cb.saveForms();
    }

    @Test
    public void removedFormsLeaveTheWorkingFolderAndTheExportWritesFieldsByType() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "cb");
        // The three forms are numbered by position, forms/0001 to forms/0003.
        Casebook cb = crashReport(dir, "incident", "vehicle", "vehicle");
        cb.save();
        assertTrue(new File(dir, "forms/0003/form.json").exists());
        Form incident = cb.getForm(0), vehicle = cb.getForm(1);
        cb.removeItemAtPosition(0); // the incident is at its minimum and stays
        // The refused removal leaves both the count and the Form objects unchanged; == checks
        // identity, not equality.
        assertEquals(3, cb.getItems().length());
        assertTrue(cb.getForm(0) == incident && cb.getForm(1) == vehicle);
        // Removing the last item and saving deletes its numbered folder while the earlier ones
        // remain.
        cb.removeItemAtPosition(2);
        cb.save();
        assertFalse(new File(dir, "forms/0003").exists());
        assertTrue(new File(dir, "forms/0002/form.json").exists());

        set(cb.getForm(0), "case_number", "value", "A&B");
        set(cb.getForm(0), "officer", "value", "Hidden");
        set(cb.getForm(0), "officer", "visible", false);
        set(cb.getForm(0), "weather", "value", "Rain & snow");
        set(cb.getForm(0), "weather", "code", "R");
        set(cb.getForm(0), "light", "value", "night");
        set(cb.getForm(1), "towed", "value", "Yes");
        // The values set above cover each export rule asserted below: an ampersand inside CDATA
        // stays raw, a hidden field is left out, a combo writes its code and its text as an
        // escaped attribute, a checkbox writes its value, and Yes becomes 1.
        File export = new File(dir, "export.xml");
        cb.exportXml(export);
        String xml = new String(Files.readAllBytes(export.toPath()), "UTF-8");
        assertTrue(xml, xml.contains("<FormsetName>crash_report</FormsetName>"));
        assertTrue(xml, xml.contains("<CasebookGuid>" + cb.getGuid() + "</CasebookGuid>"));
        assertTrue(xml, xml.contains("<CaseNumber datatype=\"fiText\"><value><![CDATA[A&B]]></value></CaseNumber>"));
        assertFalse(xml, xml.contains("Officer"));
        assertTrue(xml, xml.contains("<Weather code=\"R\" datatype=\"fiCombo\" text=\"Rain &#038; snow\"></Weather>"));
        assertTrue(xml, xml.contains("<Light datatype=\"fiCBox\"><value>night</value></Light>"));
        assertTrue(xml, xml.contains("<Towed datatype=\"fiCBox\"><value>1</value></Towed>"));
        // split with limit -1 keeps trailing parts, so the parts minus one count the occurrences:
        // one Vehicle element, since two vehicle forms were added and one removed.
        assertEquals(1, xml.split("<Vehicle>", -1).length - 1);
    }

    @Test
    public void caseNotesSortByPriorityThenLabel() throws Exception {
        // case_notes may be a number giving the priority, an object with its own label and
        // priority, or another value such as {} or true, which adds the field with no priority.
        String fields = "{'pages':[{'elements':["
                + "{'label':'Zeta','value':'z','case_notes':2},"
                + "{'label':'Beta','value':'b','case_notes':{}},"
                + "{'label':'raw','value':'a','case_notes':{'label':'Alpha','priority':2}},"
                + "{'label':'Gamma','value':'g','case_notes':true},"
                + "{'label':'NoValue','case_notes':3},"
                + "{'label':'One','value':'1','case_notes':1}]}]}";
        CaseNotesScanner scanner = new CaseNotesScanner();
        // Single quotes keep the literal readable and are turned into JSON's double quotes before
        // parsing.
        scanner.parseForm(new Form(new ByteArrayInputStream(fields.replace('\'', '"').getBytes()), "."));
        JSONArray notes = new JSONArray(scanner.toString());
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < notes.length(); i++)
            order.append(notes.getJSONObject(i).getString("label")).append(' ');
        // Priority 1 comes first, the two priority-2 notes sort by label (Alpha before Zeta),
        // notes without priority follow by label, and NoValue is absent because it has no value.
        assertEquals("One Alpha Zeta Beta Gamma ", order.toString());
        // Alpha's note takes its label from case_notes but its value from the field.
        assertEquals("a", notes.getJSONObject(1).getString("value"));
    }

    @Test
    public void caseListShowsArchivesNewestFirstFollowsBroadcastsDeletesAndSharesSelected() throws Exception {
        StartActivity start = AppRun.start();
        File dir = new File(BrivorixApplication.getInstance().getCasebookPath());
        // Modification times decide the order; readme.txt is newest but not a .atam file, so only
        // two rows appear.
        File older = archive(dir, "1000_Older.atam", 1000000L);
        File newer = archive(dir, "2000_Newer.atam", 3000000L);
        archive(dir, "readme.txt", 5000000L);
        start.findViewById(R.id.buttonCaseOnFile).performClick();
        MainActivity main = (MainActivity) AppRun.follow(start);
        AppRun.waitFor(() -> rows(main).getChildCount() == 2);
        // Row text drops the numeric prefix and the extension: 2000_Newer.atam shows as Newer.
        assertEquals("Newer", ((TextView) rows(main).getChildAt(0).findViewById(R.id.caseName)).getText().toString());
        assertEquals("Older", ((TextView) rows(main).getChildAt(1).findViewById(R.id.caseName)).getText().toString());

        File saved = archive(dir, "3000_Saved.atam", 4000000L);
        // The casebook_saved broadcast makes the open list reload, putting the new archive, the
        // newest of the three, on top.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("com.brivorix.intent.casebook_saved"));
        AppRun.waitFor(() -> rows(main).getChildCount() == 3);
        assertEquals("Saved", ((TextView) rows(main).getChildAt(0).findViewById(R.id.caseName)).getText().toString());
        // The date line is the archive's modification time in dd-MMM-yyyy kk:mm:ss form.
        assertEquals(DateFormat.format("dd-MMM-yyyy kk:mm:ss", 4000000L).toString(),
                ((TextView) rows(main).getChildAt(0).findViewById(R.id.caseDate)).getText().toString());

        // Outside select mode a row's menu acts on its own row alone
        rowMenu(main, 0, R.id.fileShare);
        // Discards the chooser started by the share above, so later sharedFiles calls only see new
        // intents.
        shadowOf(main).clearNextStartedActivities();
        // Rows are now Saved, Newer and Older: cancelling the delete of row 1 keeps Newer, then
        // row 2, Older, is deleted after confirming.
        rowMenu(main, 1, R.id.fileDelete);
        assertEquals("Are you sure want to delete this casebook? This action cannot be undone.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        rowMenu(main, 2, R.id.fileDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> rows(main).getChildCount() == 2);
        assertFalse(older.exists());
        assertTrue(saved.exists() && newer.exists());

        main.findViewById(R.id.selectButton).performClick();
        // A condition that is already true just runs pending main-thread work once.
        AppRun.waitFor(() -> true);
        // In select mode an unchecked row's menu adds its file for that share or delete alone
        String newerUri = "[content://com.brivorix.provider/files/com.brivorix/2000_Newer.atam]";
        // The rows are now Saved and Newer, so row 1 is Newer.
        rowMenu(main, 1, R.id.fileShare);
        assertEquals(newerUri, sharedFiles(main));
        rowMenu(main, 1, R.id.fileDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> true);
        ((CheckBox) rows(main).getChildAt(0).findViewById(R.id.fileCheckBox)).setChecked(true);
        // Saved was checked just above, so the toolbar delete removes only that archive.
        main.findViewById(R.id.deleteCasebookButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> rows(main).getChildCount() == 1);
        assertFalse(saved.exists());
        assertTrue(newer.exists());

        main.findViewById(R.id.selectButton).performClick();
        AppRun.waitFor(() -> true);
        ((CheckBox) rows(main).getChildAt(0).findViewById(R.id.fileCheckBox)).setChecked(true);
        // Newer is now the only row; sharing it from its own menu while it is checked must not
        // list it twice.
        rowMenu(main, 0, R.id.fileShare);
        assertEquals("a checked file is sent once", newerUri, sharedFiles(main));
        main.findViewById(R.id.shareCasebookButton).performClick();
        assertEquals(newerUri, sharedFiles(main));
    }

    @Test
    public void harmlessMistakesShowTheCodesOwnMessage() throws Exception {
        StartActivity start = AppRun.start();
        // Plain text under a .atam name: listed like any archive, but not a readable zip.
        Files.write(new File(BrivorixApplication.getInstance().getCasebookPath(), "1000_Junk.atam").toPath(), "not a casebook".getBytes());
        start.findViewById(R.id.buttonCaseOnFile).performClick();
        MainActivity main = (MainActivity) AppRun.follow(start);
        AppRun.waitFor(() -> rows(main).getChildCount() == 1);

        main.findViewById(R.id.selectButton).performClick();
        // Nothing is checked, so deleting shows a warning instead of a confirmation.
        main.findViewById(R.id.deleteCasebookButton).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please select at least one casebook.", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        warning.dismiss();
        // The row of an archive that cannot be read has its own menu too
        rowMenu(main, 0, R.id.fileShare);
        assertEquals("[content://com.brivorix.provider/files/com.brivorix/1000_Junk.atam]", sharedFiles(main));

        // Opening the unreadable archive finishes the activity and shows the general error toast.
        rows(main).getChildAt(0).performClick();
        AppRun.waitFor(main::isFinishing);
        assertEquals(main.getString(R.string.general_app_error), ShadowToast.getTextOfLatestToast());
    }

    private static Casebook crashReport(File dir, String... forms) throws Exception {
        // Builds a casebook in dir from the bundled crash_report formset, adding one item per
        // requested form name; a name given twice adds two items, and the toString round trip
        // gives each item its own copy of the definition.
        Formset formset = new Formset(BrivorixApplication.getTemplateManager().open("formsets/crash_report.json"));
        Casebook cb = new Casebook(formset, dir.getAbsolutePath());
        for (String name : forms)
            for (int i = 0; i < formset.getFormItems().length(); i++)
                if (formset.getFormItems().getJSONObject(i).getString("name").equals(name))
                    cb.addItem(new CasebookItem(new JSONObject(formset.getFormItems().getJSONObject(i).toString())));
        return cb;
    }

    private static void set(Form form, String field, String key, Object value) throws Exception {
        // Finds the object with the given name anywhere in the form JSON and sets key on it,
        // changing the model directly without any view.
        Utilities.searchJsonTree(form.getJsonObject(), "name", field, null, new Utilities.JsonObjectListener() {
            public boolean onObjectFound(JSONObject item) throws org.json.JSONException {
                item.put(key, value);
                return false;
            }
        });
    }

    private static void rowMenu(MainActivity main, int row, int item) {
        // The row's more button opens a dialog that holds the share and delete entries.
        rows(main).getChildAt(row).findViewById(R.id.fileMore).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        AppRun.waitFor(() -> true);
    }

    /** The files that the next share chooser started from main sends. */
    private static String sharedFiles(MainActivity main) {
        Intent chooser;
        do chooser = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_CHOOSER.equals(chooser.getAction()));
        return String.valueOf(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    /** An archive holding only an empty casebook.json. */
    private static File archive(File dir, String name, long modified) throws Exception {
        File f = new File(dir, name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry("casebook.json"));
            zip.write("{}".getBytes());
        }
        // setLastModified reports failure by returning false, so the result is asserted, since the
        // list order depends on it.
        assertTrue(f.setLastModified(modified));
        return f;
    }

    private static String read(ZipFile zip, String entry) throws Exception {
        // A missing entry fails the calling test with an exception.
        return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), "UTF-8");
    }

    private static ListView rows(MainActivity main) {
        return main.findViewById(R.id.casesList);
    }

    private static String texts(View v) {
        // Depth-first collection of every TextView's text, one per line, so contains checks can
        // search a whole row.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static FormField field(MainActivity main, String name) {
        return field(main.getWindow().getDecorView(), name);
    }

    private static FormField field(View v, String name) {
        // Depth-first search for the first FormField whose field definition has this name; views
        // without a field yet are skipped.
        if (v instanceof FormField && ((FormField) v).getField() != null
                && name.equals(((FormField) v).getField().getJson().optString("name")))
            return (FormField) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                FormField found = field(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }
}
