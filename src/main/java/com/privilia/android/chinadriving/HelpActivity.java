package com.privilia.android.chinadriving;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The help screen of the menu.
 */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_help);
    }
}
