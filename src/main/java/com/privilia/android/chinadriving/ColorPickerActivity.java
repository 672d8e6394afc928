/*
 * Lets the user pick a route line color on a color wheel with saturation and opacity bars. When
 * the caller passes a color in the intent, the chosen color goes back as the result under the same
 * extra; when it passes none, the screen edits the saved "pref_route_line_color" preference
 * instead. Set default only moves the wheel, while cancel and confirm finish the screen.
 */
package com.privilia.android.chinadriving;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

public class ColorPickerActivity extends AppCompatActivity implements ColorPicker.OnColorChangedListener, View.OnClickListener {
    private ColorPicker colorPicker;

    /**
     * The color from the intent, or -1 when there was none; this value decides on confirm whether
     * to save the preference or return a result. An opaque white passed in is also -1 and is
     * treated as no color.
     */
    private int routeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        colorPicker = (ColorPicker) findViewById(R.id.picker);
        SVBar svBar = (SVBar) findViewById(R.id.svbar);
        OpacityBar opacityBar = (OpacityBar) findViewById(R.id.opacitybar);
        colorPicker.addSVBar(svBar);
        colorPicker.addOpacityBar(opacityBar);
        colorPicker.setOnColorChangedListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnSetDefault).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);

        // Put old color into color_picker:
        int color;
        int defaultColor = ChinaDrivingUtils.getRouteLineColor(this);
        Intent intent = getIntent();
        routeColor = intent.getIntExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", -1);
        // The stored preference is read with getRouteLineColor as the fallback, so an unset
        // preference starts at that color.
        if (routeColor == -1)       // no color passed in: use the saved preference
            color = ChinaDrivingUtils.getIntPref(this, "pref_route_line_color", defaultColor);
        else
            color = routeColor;

        // The same color is set as the old center and the current color, with the old center
        // hidden, so the wheel opens at the color being edited.
        colorPicker.setOldCenterColor(color);
        colorPicker.setShowOldCenterColor(false);
        colorPicker.setColor(color);
    }

    @Override
    public void onColorChanged(int color) {
        // Color changed callback
    }

    @Override
    public void onClick(View view) {
        final int id = view.getId();
        if (id == R.id.btnCancel) {
            setResult(Activity.RESULT_CANCELED);
        } else if (id == R.id.btnSetDefault) {
            // Puts the default color on the wheel and returns before finish, so the user can still
            // confirm or cancel.
            colorPicker.setColor(ChinaDrivingUtils.defaultRouteColor);
            return;
        } else if (id == R.id.btnConfirm) {
            Log.d("ChinaDriving", "Color:0x" + Integer.toHexString(colorPicker.getColor()).toUpperCase());
            // In the preference case no result is set, so the caller sees the activity's default
            // RESULT_CANCELED even though the color was saved.
            if (routeColor == -1) // save route color preference:
                ChinaDrivingUtils.saveIntPref(this, "pref_route_line_color", colorPicker.getColor());
            else { // return the chosen color to the caller:
                Intent intent = new Intent();
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", colorPicker.getColor());
                setResult(Activity.RESULT_OK, intent);
            }
        }

        // Reached after cancel and confirm, and by any other clicked view, which closes the screen
        // with no result set.
        finish();
    }
}
