package com.privilia.android.chinadriving.pay;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The payment screen that unlocks the app once the trial has ended.
 */
public class MyPayjsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
