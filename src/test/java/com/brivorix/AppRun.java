/*
 * Offers static steps that tests chain to reach a screen: launch follows the launcher activity to
 * StartActivity, start accepts the EULA, and newCasebook or openFromStart go on to MainActivity.
 * Every step works through Robolectric shadows and waits with waitFor, which alternates running
 * the main looper with real sleeps so that work on background threads can finish between checks.
 */
package com.brivorix;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.brivorix.formengine.fields.FormField;
import com.brivorix.utils.CasebookLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper that drives the app from its launcher activity as a user would: the start screen with
 * the EULA accepted, then New Casebook, Cases on file or Settings.
 */
public final class AppRun {

    private AppRun() {}

    /** Runs the main looper and waits for background tasks until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // A 20-second real-time deadline; the condition is checked after each idle, so one that is
        // already true returns after a single pass, which callers use just to run pending
        // main-thread tasks.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short real sleep lets background threads progress; idling alone only runs
            // main-thread work.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the launcher activity as Android would and follows it to StartActivity. */
    public static StartActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first activity answering MAIN and LAUNCHER for this package, as a launcher
        // would.
        String name = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name;
        // setup takes the activity through create, start and resume; it must then start
        // StartActivity directly, or the cast in the return fails.
        Activity splash = Robolectric.buildActivity(classOf(name), launch).setup().get();
        return (StartActivity) follow(splash);
    }

    /** The start screen with the EULA accepted. */
    public static StartActivity start() {
        StartActivity start = launch();
        // Assumes the EULA dialog is the latest dialog shown once the start screen is up.
        ShadowDialog.getLatestDialog().findViewById(R.id.eulaAcceptButton).performClick();
        return start;
    }

    /** Starts the activity that the given one asked for last. */
    public static Activity follow(Activity from) {
        // getNextStartedActivity consumes the intent it returns, so each started activity is
        // followed at most once.
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(classOf(next.getComponent().getClassName()), next).setup().get();
    }

    /** Start screen, New Casebook, the formset's menu entry: MainActivity with the casebook loaded. */
    public static MainActivity newCasebook(String formsetDisplayName) {
        return newCasebook(start(), formsetDisplayName);
    }

    /** New Casebook on a start screen already shown (e.g. the user came back to it). */
    public static MainActivity newCasebook(StartActivity start, String formsetDisplayName) {
        start.findViewById(R.id.buttonNewCasebook).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Every entry whose text equals the display name is clicked; if none matches, no activity
        // is started for follow to find.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (menu.getAdapter().getItem(i).toString().equals(formsetDisplayName))
                menu.performItemClick(null, i, i);
        MainActivity main = (MainActivity) follow(start);
        // Ready once CasebookLoader holds a casebook and the FormsFragment in the placeholder has
        // created its view.
        waitFor(() -> CasebookLoader.getCasebook() != null && formsShown(main));
        return main;
    }

    /** Start screen, then the button with this id: MainActivity on that screen. */
    public static MainActivity openFromStart(int buttonId) {
        StartActivity start = start();
        start.findViewById(buttonId).performClick();
        return (MainActivity) follow(start);
    }

    /** The casebook name and each form field shown are at least 120dp wide, so they can be read and typed in. */
    public static void assertLegible(MainActivity main) {
        // 120dp in pixels: at a density of 2 the minimum is 240 pixels.
        float least = 120 * main.getResources().getDisplayMetrics().density;
        assertTrue(main.findViewById(R.id.casebookNameEditText).getWidth() >= least);
        List<View> views = new ArrayList<>(List.of(main.findViewById(R.id.forms_scroll_panel)));
        // Breadth-first walk: children are appended to the list being iterated, so the loop ends
        // once every descendant has been visited.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // Only visible FormField views are measured; layout containers and hidden fields pass.
            assertTrue(!(v instanceof FormField) || v.getVisibility() != View.VISIBLE || v.getWidth() >= least);
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++)
                views.add(((ViewGroup) v).getChildAt(c));
        }
    }

    private static boolean formsShown(MainActivity main) {
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragment_placeholder);
        return f instanceof FormsFragment && f.getView() != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
