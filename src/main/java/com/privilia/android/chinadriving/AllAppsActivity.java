package com.privilia.android.chinadriving;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "more apps" screen of the menu. The only app the code knows is this one, so it lists this
 * app and its version.
 */
public class AllAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_download);
        TextView appsText = new TextView(this);
        appsText.setText(getString(R.string.all_apps_entry, getString(R.string.app_name),
                getString(R.string.app_version)));
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        appsText.setPadding(padding, padding, padding, padding);
        setContentView(appsText);
    }
}
