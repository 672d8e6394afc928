package com.privilia.android.chinadriving;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.bean.MyRouteBean;

/**
 * Chooses which camera photos of MyApplication.currentRoute are shared with it.
 */
public class SelectPhotosActivity extends AppCompatActivity {
    protected MyRouteBean route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = MyApplication.currentRoute;
    }
}
