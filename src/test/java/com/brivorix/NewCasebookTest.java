/*
 * Robolectric tests for casebooks created from templates. They check that entered values reach the
 * Casebook JSON, that repeaters and the side list stay within their item and form limits, and that
 * the casebook comes back after the process ends. They also check that script hooks put into the
 * form JSON (on_form_inflating, on_blur, on_form_destroy, on_change) take effect, and that a
 * dependent spinner follows its own form's make. Scripts only take effect after the forms are
 * rebuilt, which the tests force by adding and removing a Photos form. Views are found by type and
 * pre-order index with find and collect, field JSON by name with searchJsonTree, and script output
 * through the ScriptHandler log tag.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.brivorix.eviews.ElementDateTimePicker;
import com.brivorix.jsonwrappers.Casebook;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.utils.CasebookLoader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NewCasebookTest {

    @Test
    @Config(qualifiers = "w411dp-h731dp")
    public void newCasebookFormsAreFilledAndScriptsRun() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        AppRun.assertLegible(main);
        // Rows 1 and 2 hold the incident and vehicle forms, one each, and the Photos row 3 starts
        // empty.
        assertEquals("1", rowCount(main, 1));
        assertEquals("1", rowCount(main, 2));
        assertEquals("0", rowCount(main, 3));
        Casebook cb = CasebookLoader.getCasebook();
        // A newly created casebook starts out not dirty.
        assertFalse(cb.isDirty());

        View incident = panel(main, 0);
        // The index counts matching views in pre-order within the panel, so 0 is the first
        // EditText.
        find(incident, EditText.class, 0).setText("C-1");
        find(incident, ElementDateTimePicker.class, 0).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker1)).updateDate(2024, 2, 5);
        answer(DialogInterface.BUTTON_POSITIVE);
        Spinner weather = find(incident, Spinner.class, 0);
        assertEquals(5, weather.getAdapter().getCount()); // filled by Script.onLoad
        weather.setSelection(2);
        find(incident, EditText.class, 3).setText("Rear-end");
        AppRun.waitFor(() -> true);
        // Values settle and the dirty flag is cleared first, so the single radio click alone must
        // set it again.
        cb.setNotDirty();
        find(incident, RadioButton.class, 2).performClick();
        assertTrue(cb.isDirty());

        View vehicle = panel(main, 1);
        find(vehicle, Spinner.class, 0).setSelection(1);
        AppRun.waitFor(() -> true);
        find(vehicle, Spinner.class, 1).setSelection(2);
        find(vehicle, CheckBox.class, 0).performClick();
        AppRun.waitFor(() -> true);

        assertEquals("C-1", value(cb.getForm(0), "case_number"));
        Calendar date = Calendar.getInstance();
        // The date is stored as a string of epoch milliseconds.
        date.setTimeInMillis(Long.parseLong(value(cb.getForm(0), "incident_date")));
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(5, date.get(Calendar.DAY_OF_MONTH));
        assertEquals("Rain", value(cb.getForm(0), "weather"));
        assertEquals("night", value(cb.getForm(0), "light"));
        assertEquals("Rear-end", value(cb.getForm(0), "narrative"));
        assertEquals("Ford", value(cb.getForm(1), "make"));
        assertEquals("Fiesta", value(cb.getForm(1), "model"));
        assertEquals("Yes", value(cb.getForm(1), "towed"));
        // Script.onMakeChange copies the make into the empty summary, on screen too
        assertEquals("Ford", value(cb.getForm(1), "summary"));
        assertEquals("Ford", find(vehicle, EditText.class, 0).getText().toString());
    }

    /**
     * The Observations repeater holds one item at first, which is also its minimum, and at most
     * three.
     */
    @Test
    public void repeaterStaysWithinMinAndMaxItems() throws Exception {
        MainActivity main = AppRun.newCasebook("Site Survey");
        View obs = panel(main, 1);
        // Three parents up from the first item's menu button is the container that holds all
        // items.
        ViewGroup items = (ViewGroup) obs.findViewById(R.id.button).getParent().getParent().getParent();
        assertEquals(1, items.getChildCount());

        // Option 1 removes an item; with only one left a toast refuses it.
        repeaterOption(items, 0, 1);
        assertEquals("No more items can be removed.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, items.getChildCount());

        find(items, EditText.class, 0).setText("Crack");
        // Options 3 and 0 each add an item: afterwards the first item is blank and the third is a
        // copy holding "Crack" and marked is_clone.
        repeaterOption(items, 0, 3);
        repeaterOption(items, 0, 0);
        AppRun.waitFor(() -> true);
        assertEquals(3, items.getChildCount());
        assertEquals(3, findings().length());
        assertEquals("", findings().getJSONObject(0).getJSONArray("elements").getJSONObject(0).getString("value"));
        JSONObject clone = findings().getJSONObject(2).getJSONArray("elements").getJSONObject(0);
        assertEquals("Crack", clone.getString("value"));
        assertTrue(clone.getBoolean("is_clone"));

        ShadowToast.reset();
        // At three items every adding option (0, 2 and 3) is refused with a toast.
        for (int which : new int[]{0, 2, 3}) {
            repeaterOption(items, 0, which);
            assertEquals("No more items can be added.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(3, items.getChildCount());

        // Removal asks for confirmation; the negative answer keeps all three items.
        repeaterOption(items, 1, 1);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, findings().length());
        repeaterOption(items, 1, 1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, items.getChildCount());
        assertEquals(2, findings().length());
        // After removing the middle item the copy "Crack" moves to index 1.
        assertEquals("Crack", findings().getJSONObject(1).getJSONArray("elements").getJSONObject(0).getString("value"));

        // Option 2 adds again once below the maximum.
        repeaterOption(items, 0, 2);
        assertEquals(3, items.getChildCount());
        assertEquals(3, findings().length());
    }

    @Test
    public void sideListAddsAndRemovesFormsWithinMinAndMaxForms() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        Casebook cb = CasebookLoader.getCasebook();

        // Add then remove leaves the incident row at one form.
        clickRow(main, 1, R.id.addFormImageView);
        clickRow(main, 1, R.id.removeFormImageView);
        assertEquals("1", rowCount(main, 1));
        assertEquals(1, cb.getFormCount("incident"));

        // Five adds stop at four vehicles, one incident plus four vehicles makes five items, and
        // the newest is named with the zero-based suffix [3].
        for (int i = 0; i < 5; i++) clickRow(main, 2, R.id.addFormImageView);
        assertEquals("4", rowCount(main, 2));
        assertEquals(4, cb.getFormCount("vehicle"));
        assertEquals(5, cb.getItems().length());
        assertEquals(5, rv.getAdapter().getItemCount());
        assertEquals("vehicle[3]", cb.getForm(4).getName());

        // Five removes stop at one vehicle.
        for (int i = 0; i < 5; i++) clickRow(main, 2, R.id.removeFormImageView);
        assertEquals("1", rowCount(main, 2));
        assertEquals(1, cb.getFormCount("vehicle"));
        assertEquals(2, rv.getAdapter().getItemCount());

        clickRow(main, 3, R.id.addFormImageView);
        assertEquals("1", rowCount(main, 3));
        assertEquals(3, rv.getAdapter().getItemCount());
    }

    @Test
    public void formsRestoredAfterTheProcessEndedLoadTheirCasebookAgain() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        // The app goes to the background; the system keeps its saved state and ends its process
        Bundle saved = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
        // The round trip through a Parcel makes the saved state go through the same serialization
        // as a real process death.
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle state = Bundle.CREATOR.createFromParcel(parcel);
        // A new process has no casebook loaded
        CasebookLoader.setCasebook(null);
        // nor any broadcast receivers registered by the ended process
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);

        // The activity is rebuilt with the same intent and the restored state.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
        AppRun.waitFor(() -> CasebookLoader.getCasebook() != null
                && "Crash Report".equals(((EditText) again.findViewById(R.id.casebookNameEditText)).getText().toString()));
        assertEquals(2, ((RecyclerView) again.findViewById(R.id.forms_scroll_panel)).getAdapter().getItemCount());
    }

    @Test
    public void formScriptHooksChangeWhatTheFormShows() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        JSONObject incident = CasebookLoader.getCasebook().getForm(0).getJsonObject();
        // Hides the officer field while the form is inflated.
        incident.put("on_form_inflating", "(function(){ host.showField({ref: 'incident:main:officer'}, false); })");
        field(incident, "case_number").put("input_type", "email");
        // On leaving the case number, narrative gets "Case " plus the value, reached through the
        // parent ref, and the weather field is hidden.
        field(incident, "case_number").put("on_blur", "(function(f){ host.setFieldValue({ref: 'parent:narrative', context: f.qualified_name}, 'Case ' + f.value);"
                + " host.showField({ref: 'incident:main:weather'}, false); })");
        // Photos + then − rebinds every form, so the incident is dropped and inflated again
        clickRow(main, 3, R.id.addFormImageView);
        clickRow(main, 3, R.id.removeFormImageView);

        View panel = panel(main, 0);
        // The second EditText's container is hidden by the on_form_inflating hook.
        assertEquals(View.GONE, ((View) find(panel, EditText.class, 1).getParent().getParent()).getVisibility());
        EditText caseNumber = find(panel, EditText.class, 0);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, caseNumber.getInputType());
        // Focus must move away from the case number field for on_blur to run.
        caseNumber.requestFocus();
        caseNumber.setText("C-9");
        find(panel, EditText.class, 3).requestFocus();
        assertEquals("Case C-9", find(panel, EditText.class, 3).getText().toString());
        assertEquals(View.GONE, ((View) find(panel, Spinner.class, 0).getParent().getParent()).getVisibility());

        clickRow(main, 2, R.id.addFormImageView);
        // The hook is put on the newly added vehicle form at index 2, so removing it must run the
        // hook and log the message.
        CasebookLoader.getCasebook().getForm(2).getJsonObject().put("on_form_destroy", "(function(){ host.log('vehicle dropped'); })");
        clickRow(main, 2, R.id.removeFormImageView);
        AppRun.waitFor(() -> logged("vehicle dropped"));
    }

    @Test
    public void mgrsPartsRunTheFieldsOnChangeScript() throws Exception {
        MainActivity main = AppRun.newCasebook("Site Survey");
        field(CasebookLoader.getCasebook().getForm(0).getJsonObject(), "grid")
                .put("on_change", "(function(f){ host.log('grid ' + f.value_object.gzd + ' ' + f.value_object.easting); })");
        // Photos + then − rebinds the site form with its script
        clickRow(main, 3, R.id.addFormImageView);
        clickRow(main, 3, R.id.removeFormImageView);
        View site = panel(main, 0);
        ((EditText) site.findViewById(R.id.gzd)).setText("11S");
        // on_change runs for each part typed: easting is still undefined after only the zone.
        AppRun.waitFor(() -> logged("grid 11S undefined"));
        ((EditText) site.findViewById(R.id.easting)).setText("819");
        AppRun.waitFor(() -> logged("grid 11S 819"));
    }

    @Test
    public void childSpinnerFollowsTheMakeOfItsOwnForm() throws Exception {
        MainActivity main = AppRun.newCasebook("Crash Report");
        // A second vehicle form is added so that panel 2 exists for the last check.
        clickRow(main, 2, R.id.addFormImageView);
        View first = panel(main, 1);
        Spinner make = find(first, Spinner.class, 0);
        Spinner model = find(first, Spinner.class, 1);
        assertEquals("(Select a make first)", model.getSelectedItem());

        make.setSelection(1);
        AppRun.waitFor(() -> true);
        // Choosing make 1 refills the model spinner with three entries.
        assertEquals(3, model.getAdapter().getCount());
        assertEquals("Focus", model.getAdapter().getItem(1));
        model.setSelection(1);
        // Changing the make resets the model to position 0 and clears the stored model to "".
        make.setSelection(2);
        AppRun.waitFor(() -> true);
        assertEquals("Corolla", model.getAdapter().getItem(1));
        assertEquals(0, model.getSelectedItemPosition());
        assertEquals("", value(CasebookLoader.getCasebook().getForm(1), "model"));

        // The other vehicle form's model spinner keeps only its placeholder.
        Spinner otherModel = find(panel(main, 2), Spinner.class, 1);
        assertEquals(1, otherModel.getAdapter().getCount());
        assertEquals("(Select a make first)", otherModel.getSelectedItem());
    }

    /**
     * Opens the item's menu and picks entry which, passed as both position and id.
     */
    private static void repeaterOption(ViewGroup items, int item, int which) {
        items.getChildAt(item).findViewById(R.id.button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        AppRun.waitFor(() -> true);
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppRun.waitFor(() -> true);
    }

    /**
     * The repeater's items: element 1 of page 0 of form 1.
     */
    private static org.json.JSONArray findings() throws Exception {
        return CasebookLoader.getCasebook().getForm(1).getJsonObject().getJSONArray("pages").getJSONObject(0)
                .getJSONArray("elements").getJSONObject(1).getJSONArray("elements");
    }

    private static void clickRow(MainActivity main, int row, int button) {
        main.getListView().getChildAt(row).findViewById(button).performClick();
        AppRun.waitFor(() -> true);
    }

    private static String rowCount(MainActivity main, int row) {
        return ((TextView) main.getListView().getChildAt(row).findViewById(R.id.pageCount)).getText().toString();
    }

    /**
     * RecyclerView only binds views near the screen, so the position is scrolled to and the test
     * waits until it has a view holder.
     */
    private static View panel(MainActivity main, int position) {
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        rv.scrollToPosition(position);
        AppRun.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Collects the objects whose "name" matches and returns the first one found.
     */
    private static JSONObject field(JSONObject form, String name) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        Utilities.searchJsonTree(form, "name", name, null, new Utilities.JsonObjectListener() {
            @Override
            public boolean onObjectFound(JSONObject obj) {
                found.add(obj);
                return false;
            }
        });
        return found.get(0);
    }

    /**
     * optString gives "" when the field has no value.
     */
    private static String value(Form form, String name) throws Exception {
        return field(form.getJsonObject(), name).optString("value");
    }

    /**
     * Only an exact message under the ScriptHandler tag counts.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScriptHandler"))
            if (item.msg.equals(message)) return true;
        return false;
    }

    /**
     * Picks the n-th match in pre-order; an index past the matches throws.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, int n) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return (T) found.get(n);
    }

    /**
     * Pre-order and including v itself, which fixes the meaning of the n in find.
     */
    private static void collect(View v, Class<?> type, List<View> found) {
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }
}
