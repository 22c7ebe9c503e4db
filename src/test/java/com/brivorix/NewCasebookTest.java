package com.brivorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivorix.eviews.ElementDateTimePicker;
import com.brivorix.jsonwrappers.Form;
import com.brivorix.utils.CasebookLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NewCasebookTest {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = AppRun.newCasebook("Crash Report");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        View panel = rv.getChildAt(0);
        find(panel, EditText.class, 0).setText("C-1");
        find(panel, ElementDateTimePicker.class, 0).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) d.findViewById(R.id.datePicker1)).updateDate(2024, 2, 5);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Spinner weather = find(panel, Spinner.class, 0);
        weather.setSelection(2);
        find(panel, RadioButton.class, 1).performClick();
        AppRun.waitFor(() -> true);
        System.out.println("=== form " + ((Form) panel.getTag()).getJsonObject());
        rv.scrollToPosition(1);
        AppRun.waitFor(() -> true);
        View veh = null;
        for (int i = 0; i < rv.getChildCount(); i++) if (((Form) rv.getChildAt(i).getTag()).getName().startsWith("vehicle")) veh = rv.getChildAt(i);
        Spinner make = find(veh, Spinner.class, 0);
        Spinner model = find(veh, Spinner.class, 1);
        System.out.println("=== make " + make.getAdapter().getCount() + " model " + model.getAdapter().getCount() + " " + model.getSelectedItem());
        make.setSelection(1);
        AppRun.waitFor(() -> true);
        System.out.println("=== make " + make.getSelectedItem() + " model " + model.getAdapter().getCount() + " " + model.getAdapter().getItem(1));
        model.setSelection(2);
        find(veh, CheckBox.class, 0).performClick();
        AppRun.waitFor(() -> true);
        System.out.println("=== veh " + ((Form) veh.getTag()).getJsonObject());
        System.out.println("=== summary view " + find(veh, EditText.class, 0).getText());
        ExpandableListView list = main.getListView();
        print(list, "");
    }

    @Test
    public void site() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = AppRun.newCasebook("Site Survey");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        rv.scrollToPosition(1);
        AppRun.waitFor(() -> true);
        View obs = null;
        for (int i = 0; i < rv.getChildCount(); i++) { System.out.println("=== child " + ((Form) rv.getChildAt(i).getTag()).getName()); if (((Form) rv.getChildAt(i).getTag()).getName().startsWith("observation")) obs = rv.getChildAt(i); }
        
        android.widget.ImageButton b = find(obs, android.widget.ImageButton.class, 0);
        for (int which : new int[]{0, 2, 2, 1, 3}) {
            obs.findViewById(R.id.button).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            d.getListView().performItemClick(null, which, which);
            if (which == 1) { AppRun.waitFor(() -> true); ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); }
            AppRun.waitFor(() -> true);
            System.out.println("=== after " + which + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " count=" + ((ViewGroup) obs.findViewById(R.id.button).getParent().getParent().getParent()).getChildCount());
            System.out.println("=== form " + ((Form) obs.getTag()).getJsonObject());
        }
    }

    @Test
    public void side() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = AppRun.newCasebook("Crash Report");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        ExpandableListView list = main.getListView();
        for (int k = 0; k < 5; k++) {
            View row = list.getChildAt(2);
            row.findViewById(R.id.addFormImageView).performClick();
            AppRun.waitFor(() -> true);
            System.out.println("=== add: row count " + ((TextView) list.getChildAt(2).findViewById(R.id.pageCount)).getText() + " items " + CasebookLoader.getCasebook().getItems().length() + " rv " + rv.getAdapter().getItemCount() + " count " + CasebookLoader.getCasebook().getFormCount("vehicle") + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        for (int k = 0; k < 4; k++) {
            View row = list.getChildAt(2);
            row.findViewById(R.id.removeFormImageView).performClick();
            AppRun.waitFor(() -> true);
            System.out.println("=== rem: row count " + ((TextView) list.getChildAt(2).findViewById(R.id.pageCount)).getText() + " items " + CasebookLoader.getCasebook().getItems().length() + " rv " + rv.getAdapter().getItemCount() + " count " + CasebookLoader.getCasebook().getFormCount("vehicle"));
        }
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) System.out.println("=== form " + CasebookLoader.getCasebook().getForm(i).getName());
        list.getChildAt(3).findViewById(R.id.addFormImageView).performClick();
        AppRun.waitFor(() -> true);
        System.out.println("=== photos " + ((TextView) list.getChildAt(3).findViewById(R.id.pageCount)).getText() + " rv " + rv.getAdapter().getItemCount());
    }

    @Test
    public void hooks() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = AppRun.newCasebook("Crash Report");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        Form incident = CasebookLoader.getCasebook().getForm(0);
        org.json.JSONObject json = incident.getJsonObject();
        json.put("on_form_inflating", "(function(){ host.showField({ref: 'incident:main:officer'}, false); })");
        json.put("on_form_inflated", "(function(){ host.setFieldValue({ref: 'incident:main:narrative'}, 'from inflated'); })");
        org.json.JSONObject caseNo = json.getJSONArray("pages").getJSONObject(0).getJSONArray("elements").getJSONObject(3).getJSONArray("elements").getJSONObject(0);
        caseNo.put("on_blur", "(function(f){ host.setFieldValue({ref: 'incident:main:narrative'}, 'blur ' + f.value); host.showField({ref: 'incident:main:weather'}, false); })");
        main.getListView().getChildAt(3).findViewById(R.id.addFormImageView).performClick();
        AppRun.waitFor(() -> true);
        main.getListView().getChildAt(3).findViewById(R.id.removeFormImageView).performClick();
        AppRun.waitFor(() -> true);
        rv.scrollToPosition(0);
        AppRun.waitFor(() -> true);
        View panel = null;
        for (int i = 0; i < rv.getChildCount(); i++) if (((Form) rv.getChildAt(i).getTag()).getName().equals("incident")) panel = rv.getChildAt(i);
        print(panel, "");
        EditText cn = find(panel, EditText.class, 0);
        System.out.println("=== focus0 " + cn.requestFocus() + cn.hasFocus());
        cn.setText("C-9");
        find(panel, EditText.class, 3).requestFocus(); System.out.println("=== focus " + cn.hasFocus() + " " + find(panel, EditText.class, 3).hasFocus());
        AppRun.waitFor(() -> true);
        print(panel, "");
        System.out.println("=== " + json);
    }

    @Test
    public void destroy() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity main = AppRun.newCasebook("Crash Report");
        RecyclerView rv = main.findViewById(R.id.forms_scroll_panel);
        View panel = rv.getChildAt(0);
        Object h = org.apache.commons.lang3.reflect.FieldUtils.readField(find(panel, com.brivorix.formengine.fields.InputField.class, 0), "collapsingTextHelper", true);
        System.out.println("=== sizes " + ((com.google.android.material.internal.CollapsingTextHelper) h).getCollapsedTextSize() + " " + ((com.google.android.material.internal.CollapsingTextHelper) h).getExpandedTextSize() + " density " + main.getResources().getDisplayMetrics().density + " label " + main.getResources().getInteger(R.integer.default_label_font_size)+ " input " + main.getResources().getInteger(R.integer.default_input_font_size));
        main.getListView().getChildAt(2).findViewById(R.id.addFormImageView).performClick();
        AppRun.waitFor(() -> true);
        CasebookLoader.getCasebook().getForm(2).getJsonObject().put("on_form_destroy", "(function(){ host.log('destroyed ' + 2); })");
        main.getListView().getChildAt(2).findViewById(R.id.removeFormImageView).performClick();
        AppRun.waitFor(() -> true);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        AppRun.waitFor(() -> true);
        System.out.println("=== done");
    }

    static void print(View v, String ind) {
        String t = v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "";
        System.out.println(ind + v.getClass().getSimpleName() + " id=" + v.getId() + " vis=" + v.getVisibility() + t);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> c, int n) {
        java.util.List<View> out = new java.util.ArrayList<>();
        collect(v, c, out);
        return (T) out.get(n);
    }

    static void collect(View v, Class<?> c, java.util.List<View> out) {
        if (c.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
    }
}
