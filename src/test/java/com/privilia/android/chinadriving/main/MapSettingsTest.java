/*
 * Drives MainActivity5 under Robolectric through its map settings panel and checks that each
 * choice reaches the live AMap. Every click goes through click(), which drains the main looper so
 * that posted work lands before the next assertion. After satellite, traffic and voice are set,
 * the test leaves for the detail page and returns, then checks the rebuilt map and the checkboxes.
 * It ends by checking that the night map keeps the panel text readable against its background.
 */
package com.privilia.android.chinadriving.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import com.amap.api.maps.AMap;
import com.privilia.android.chinadriving.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map's settings panel acts on the map and its choices come back when the map page is shown again.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSettingsTest {
    /**
     * Assigned at the start of the test and read by click(), so click() must not be called before
     * the activity is built.
     */
    private MainActivity5 activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Draining the main looper runs the handlers a click posts; without it an assertion could
        // see the state from before the click took effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsPanelActsOnTheMapAndIsKept() {
        activity = Robolectric.buildActivity(MainActivity5.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.ivSetting);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.svSetting).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ivCompass).getVisibility());

        click(R.id.rbMapTypeSatellite);
        click(R.id.cbxMapModeTraffic);
        click(R.id.cbxVoice);
        AMap map = activity.mapFragment.aMap;
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isTrafficEnabled());

        // Another page and back: the new map gets the same settings, and the boxes show them.
        click(R.id.btnDetail);
        click(R.id.btnMap);
        // The map is read again because the check after returning relies on the fragment holding a
        // new AMap; the old reference would test the wrong object.
        map = activity.mapFragment.aMap;
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbxMapModeTraffic)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cbxVoice)).isChecked());

        click(R.id.ivSetting);
        click(R.id.cbxMapModeTraffic);
        // Acts on the map read after returning, so the box still drives the rebuilt map.
        assertFalse(map.isTrafficEnabled());
        click(R.id.cbxAlwaysCenter);
        click(R.id.tvShowZoomButton);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ivCompass).getVisibility());
        // The compass turns aligning to the bearing on; clear map closes the panel.
        click(R.id.ivCompass);
        assertTrue(((CheckBox) activity.findViewById(R.id.cbxAlignBearing)).isChecked());
        click(R.id.ivSetting);
        click(R.id.tvClearMap);
        assertEquals(View.GONE, activity.findViewById(R.id.vNull).getVisibility());

        // By night the panel's text still reads on it.
        click(R.id.ivSetting);
        click(R.id.rbMapTypeNight);
        int panel = ((ColorDrawable) activity.findViewById(R.id.svSetting).getBackground()).getColor();
        int text = ((TextView) activity.findViewById(R.id.rbMapTypeNight)).getCurrentTextColor();
        // The panel colour is forced opaque because ColorUtils.calculateContrast rejects a
        // translucent background; 4.5 is the minimum ratio the text must beat.
        assertTrue(ColorUtils.calculateContrast(text, ColorUtils.setAlphaComponent(panel, 255)) > 4.5);
    }
}
