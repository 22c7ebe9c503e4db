/*
 * Robolectric tests of StartActivity's first screen and end-user agreement flow. The first test
 * starts through AppRun, which leaves the agreement accepted and no dialog showing. It then starts
 * again to check that files in a legacy external folder are copied into the casebook saves folder.
 * The second test builds a fresh StartActivity and declines the agreement: No on the quit question
 * shows the agreement again, and Yes finishes the activity without storing acceptance.
 */
package com.brivorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsButtonsAndEulaAndCopiesLegacyCasebooks() throws Exception {
        StartActivity start = AppRun.start();

        assertNotNull(start.findViewById(R.id.buttonNewCasebook));
        assertNotNull(start.findViewById(R.id.buttonCaseOnFile));
        assertNotNull(start.findViewById(R.id.buttonSettings));
        // AppRun.start leaves the agreement accepted in default shared preferences, so no
        // agreement dialog remains showing.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(start).getBoolean("eulaAccepted", false));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A legacy folder that the first start could not list is copied on a later one
        File legacy = new File(Environment.getExternalStorageDirectory(), "com.brivorix");
        legacy.mkdirs();
        Files.write(new File(legacy, "old.atam").toPath(), new byte[]{1, 2, 3});
        // Clears the dialog record so that any dialog found next can only come from the second
        // start.
        ShadowDialog.reset();
        Robolectric.buildActivity(StartActivity.class).setup();
        assertEquals("the accepted EULA does not return", null, ShadowDialog.getLatestDialog());
        // The copy keeps all three bytes written to the legacy file.
        assertEquals(3, new File(start.getCasebookSavesPath(), "old.atam").length());
    }

    @Test
    public void decliningTheEulaAsksToQuit() {
        // A fresh StartActivity without stored acceptance shows the agreement as the latest
        // dialog.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Dialog eula = ShadowDialog.getLatestDialog();
        eula.findViewById(R.id.eulaDeclineButton).performClick();
        AppRun.waitFor(() -> true);
        AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(quit.isShowing());

        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> true);
        // No on the quit question returns to the still-showing agreement and does not finish the
        // activity.
        assertTrue("No brings the EULA back", eula.isShowing());
        assertFalse(start.isFinishing());

        eula.findViewById(R.id.eulaDeclineButton).performClick();
        AppRun.waitFor(() -> true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true);
        assertTrue("Yes quits", start.isFinishing());
        // Quitting after declining stores no acceptance.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("eulaAccepted", false));
    }
}
