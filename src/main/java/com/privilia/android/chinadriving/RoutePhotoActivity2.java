package com.privilia.android.chinadriving;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.privilia.android.chinadriving.bean.MyRouteBean;

/**
 * The photos of MyApplication.currentRoute, and the progress of its exports.
 */
public class RoutePhotoActivity2 extends AppCompatActivity {
    protected MyRouteBean route;
    private Snackbar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route = MyApplication.currentRoute;
        if (route != null) {
            setTitle(route.getRouteName());
        }
    }

    /**
     * The message stays until finishProgress lets a tap dismiss it.
     */
    public void showProgress(String message) {
        if (progressBar == null) {
            progressBar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
            progressBar.show();
        } else {
            progressBar.setText(message);
        }
    }

    public void finishProgress() {
        if (progressBar != null) {
            final Snackbar bar = progressBar;
            progressBar = null;
            bar.setAction(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    bar.dismiss();
                }
            });
        }
    }
}
