package com.privilia.android.chinadriving;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.privilia.android.chinadriving.bean.SharedRouteBean;

/**
 * A shared route, MyApplication.currentSharedRoute, with its photos.
 */
public class RoutePhotoActivity3 extends AppCompatActivity {
    protected SharedRouteBean route;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = MyApplication.currentSharedRoute;
        if (route != null) {
            setTitle(route.getRouteName());
        }
    }
}
