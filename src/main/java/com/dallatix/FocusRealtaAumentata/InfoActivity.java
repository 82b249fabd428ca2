/*
 * Builds the info screen and writes "Versione " plus this package's versionName into info_version.
 */
package com.dallatix.FocusRealtaAumentata;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.dallatix.FocusRealtaAumentata.util.GeneralUtil;

/**
 * Shows the app's name (set in the layout) and its version.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GeneralUtil.setWindowSettings(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TextView info_version = findViewById(R.id.info_version);
        try {
            // If the own-package lookup throws NameNotFoundException, the view keeps whatever text
            // the layout gave it.
            info_version.setText("Versione " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
