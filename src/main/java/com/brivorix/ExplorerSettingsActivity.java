/*
 * Shows a settings screen whose entries are inflated from R.xml.pref_explorer; PreferenceActivity
 * itself renders them and persists each value the user changes.
 */
package com.brivorix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Hosts the ExplorerPreference dialog (server settings), stored under the explorer_settings key
 * that UploadActivity and ExplorerUploader read. Started from the Settings screen.
 */
public class ExplorerSettingsActivity extends PreferenceActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_explorer);
    }
}
