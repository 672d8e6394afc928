package com.privilia.android.chinadriving;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The "more apps" screen of the menu.
 */
public class AllAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_download);
    }
}
