/*
 * Opens single screens of SettingsActivity3, gives them answers as their dialogs would, and checks
 * two things: the summary the screen shows and the stored value other parts of the app read.
 * Preferences are cleared before every test, so each screen starts from its defaults. A
 * distance-unit change is checked end to end, through StatActivity2 reading a route saved in
 * RouteDatabase. The track screen's imperial inputs are checked against the metric values it
 * saves. The last test goes from the header list to the sync screen and on to BackupActivity.
 */
package com.privilia.android.chinadriving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings screens: a change shows in its summary and takes effect where the setting is read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SettingsActivity3 screen;

    @Before
    public void defaults() {
        // commit writes synchronously, so the activity built next sees only defaults.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    /** Opens one settings screen as its header in the settings list opens it. */
    private PreferenceFragment open(Class<?> fragment) {
        // EXTRA_SHOW_FRAGMENT makes PreferenceActivity open straight on that fragment instead of
        // the header list.
        Intent intent = new Intent(app, SettingsActivity3.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        screen = Robolectric.buildActivity(SettingsActivity3.class, intent).setup().get();
        // Lets the fragment transaction run, so the fragment is attached before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
    }

    /** What the list or text dialog does with the user's answer. */
    private static void change(Preference preference, String value) {
        // The value is stored only when the preference's listener accepts it, as the framework
        // does after a dialog. A preference with no listener throws NullPointerException here.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue(value);
            } else {
                ((EditTextPreference) preference).setText(value);
            }
        }
    }

    @Test
    public void distanceUnitIsShownByTheStatistics() {
        PreferenceFragment general = open(SettingsActivity3.GeneralPreferenceFragment.class);
        Preference unit = general.findPreference("pref_distance_unit");
        assertEquals("Kilometres", unit.getSummary());
        // "2" is the entry whose summary reads Miles.
        change(unit, "2");
        assertEquals("Miles", unit.getSummary());

        RouteDatabase db = new RouteDatabase(app);
        db.open();
        // Empties the routes table, so only the one route saved below is summed.
        db.execSql("DELETE FROM tRoute");
        long id = db.saveRouteStart("Coast");
        // The route covers 20000 m with a max speed of 90 km/h. In miles that is 20000 / 1609.344
        // ≈ 12.4 and 90 / 1.609344 ≈ 55.9, as asserted below.
        db.updateRouteInfo(id, "Coast", "", 1105, 1600000000000L, 1600003600000L, 0, 20000f, 90f, 20f);
        db.close();
        StatActivity2 stats = Robolectric.buildActivity(StatActivity2.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.4mi", ((TextView) stats.findViewById(R.id.tvDistance)).getText().toString());
        assertEquals("55.9mi/h", ((TextView) stats.findViewById(R.id.tvMaxSpeed)).getText().toString());
    }

    @Test
    public void trackSettingsInMilesAreStoredInMetricForTheScreensThatReadThem() {
        // Miles are chosen before the screen opens, so its summaries and inputs use imperial units
        // from the start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_distance_unit", "2").commit();
        PreferenceFragment track = open(SettingsActivity3.TrackMarkerPreferenceFragment.class);
        // the screen stores the defaults it shows: a stop still asks for the name
        assertFalse(ChinaDrivingUtils.getDefaultBoolean(app, "pref_auto_save_route_when_stopped", true));

        Preference maxSpeed = track.findPreference("pref_max_speed_threshold");
        change(maxSpeed, "50");
        assertEquals("50 mph", maxSpeed.getSummary());
        // 50 mph is stored as 50 × 1.609344 ≈ 80.47 km/h.
        assertEquals(80.47f, ChinaDrivingUtils.getFloatPref(app, "pref_max_speed_threshold", 0f), 0.01f);

        Preference altitude = track.findPreference("pref_altitude_calibration");
        change(altitude, "100");
        assertEquals("100 feet", altitude.getSummary());
        // 100 feet is stored as 100 × 0.3048 = 30.48 m.
        assertEquals(30.48f, ChinaDrivingUtils.getFloatPref(app, "pref_altitude_calibration", 0f), 0.01f);

        // a new voice frequency takes the miles labels and restarts the announcement count
        ChinaDrivingUtils.saveIntPref(app, "pref_voice_speak_times", 4);
        Preference voice = track.findPreference("pref_voice_frequency");
        change(voice, "8");
        assertEquals("Every 1 mi", voice.getSummary());
        // The entry "8" is stored as chosen, and pref_voice_frequency_old is set to the same
        // value.
        assertEquals("8", ChinaDrivingUtils.getDefaultString(app, "pref_voice_frequency", "0"));
        assertEquals("8", ChinaDrivingUtils.getStringPref(app, "pref_voice_frequency_old", ""));
        // The count of 4 set above is reset to 0.
        assertEquals(0, ChinaDrivingUtils.getIntPref(app, "pref_voice_speak_times", -1));
    }

    @Test
    public void backupAndRestoreIsOpenedFromTheSyncSettings() {
        // the settings open, as from the route list's menu, on their list of headers
        screen = Robolectric.buildActivity(SettingsActivity3.class).setup().get();
        // Position 3 of the header list is the sync header; the click opens its fragment in place.
        screen.getListView().performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment sync = (PreferenceFragment) screen.getFragmentManager().getFragments().get(0);
        assertEquals(SettingsActivity3.SyncPreferenceFragment.class, sync.getClass());
        ListView list = sync.getView().findViewById(android.R.id.list);
        // Matching on the backup title keeps the click independent of where that preference sits
        // in the list.
        for (int i = 0; i < list.getCount(); i++) {
            if (app.getString(R.string.pref_title_backup).equals(((Preference) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(null, i, i);
            }
        }
        // Only the intent is recorded; BackupActivity is then built from it to show that it starts
        // with that intent.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(BackupActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(BackupActivity.class, started).setup();
    }
}
