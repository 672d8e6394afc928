/*
 * Robolectric tests of ColorPickerActivity's two ways out. Started with a colour extra, it returns
 * the picked colour as its result. Started without one, it works on the saved route line colour,
 * and "set default" then confirm resets that preference and returns RESULT_CANCELED.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ColorPickerActivity returns the picked colour to the screen that passed one, and otherwise keeps it as the
 * route line colour.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {
    /**
     * This extra name carries the colour both into the screen and back in its result.
     */
    private static final String EXTRA = "com.privilia.android.chinadriving.intentExtraName_routeColor";

    private static ColorPickerActivity open(Intent intent) {
        return Robolectric.buildActivity(ColorPickerActivity.class, intent).setup().get();
    }

    /** A drag along the left of the wheel. */
    private static void drag(ColorPicker picker) {
        long t = SystemClock.uptimeMillis();
        // Six percent of the width at half the height lies on the left side of the colour wheel.
        float x = picker.getWidth() * 0.06f, y = picker.getHeight() / 2f;
        // A press, a 5 px move down and a release make one drag, which changes the hue.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + 5, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y + 5, 0));
    }

    @Test
    public void aPickedColourGoesBackToTheCaller() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class);
        intent.putExtra(EXTRA, 0xFFFF0000);
        ColorPickerActivity screen = open(intent);
        ColorPicker picker = screen.findViewById(R.id.picker);
        // The picker starts from the colour passed in the extra.
        assertEquals(0xFFFF0000, picker.getColor());
        drag(picker);
        int picked = picker.getColor();
        // Checking that the colour changed first keeps the final comparison from passing by
        // accident.
        assertNotEquals(0xFFFF0000, picked);
        screen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(picked, shadowOf(screen).getResultIntent().getIntExtra(EXTRA, 0));
    }

    @Test
    public void withoutAColourTheDefaultBecomesTheRouteLineColour() {
        // A saved green line colour shows that, without an extra, the picker starts from the
        // preference.
        ChinaDrivingUtils.saveIntPref(RuntimeEnvironment.getApplication(), "pref_route_line_color", 0xFF00FF00);
        ColorPickerActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), ColorPickerActivity.class));
        ColorPicker picker = screen.findViewById(R.id.picker);
        assertEquals(0xFF00FF00, picker.getColor());
        screen.findViewById(R.id.btnSetDefault).performClick();
        screen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(screen.isFinishing());
        // With no caller colour, confirming returns no colour to a caller.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(ChinaDrivingUtils.defaultRouteColor, ChinaDrivingUtils.getRouteLineColor(screen));
    }
}
