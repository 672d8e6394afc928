/*
 * Shows the app's settings as a header list backed by four preference fragments, and keeps each
 * preference's summary text in step with its stored value. All fragments share one static change
 * listener and a set of static fields: the context, resources, unit label arrays, the current
 * distance unit and the toggle counters. Whichever fragment was created last supplies the context
 * used for strings, saves and analytics. Each fragment's onCreate loads its XML, refreshes any
 * unit-dependent labels, then passes its preferences through bindPreference, which reads the
 * stored value and calls the listener once by hand. Later edits reach the same listener, which for
 * some keys also writes derived values into other preferences.
 */
package com.privilia.android.chinadriving;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;

import com.umeng.analytics.MobclickAgent;
import com.obvarex.android.libcommonsv7.CommonUtils;

import java.util.List;

public class SettingsActivity3 extends AppCompatPreferenceActivity {
    /**
     * Overwritten by the activity and by every fragment's onCreate; the listener uses it for
     * getString, preference saves, toasts and analytics.
     */
    private static Context activityContext;
    private static Resources resources;
    private static SharedPreferences preferences;
    /**
     * Read from the stored preference by the location and track fragments and updated by the
     * listener when the distance unit changes; the altitude and max speed branches treat "2" as
     * feet/mph and "3" as nautical.
     */
    private static String distanceUnit; // Meter; Feet; NM

    /**
     * Summary labels loaded in the activity's onCreate; the summary helpers index these arrays
     * directly, and the distance interval and voice frequency arrays are replaced by their
     * fragments to match the unit.
     */
    private static String[] distanceUnitEntries;
    private static String[] speedUnitEntries;
    private static String[] speedDisplayEntries;
    private static String[] voiceFrequencyEntries;
    private static String[] locationDistanceEntries;
    private static String[] locationDistanceValues;
    /**
     * Reset to 0 by the general fragment before binding, and the bind call itself brings each to
     * 1, so only the second and later calls (real user toggles) show the reenter message.
     */
    private static int  groupTracksChangeCount;
    private static int  globalTracksChangeCount;
    private static int  alwaysEnglishChangeCount;

    /**
     * True only when the masked screen size bucket is xlarge or above.
     */
    private static boolean isLargeScreen(Context currentContext) {
        return ((currentContext.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
    }

    /**
     * Sends an analytics event through the shared static context, so it reports against whichever
     * activity bound last.
     */
    private static void trackEvent(String eventName) {
        MobclickAgent.onEvent(activityContext, eventName);
    }

    /**
     * Attaches the shared listener, then reads the current stored value and feeds it to the
     * listener so the summary is filled before any edit. The read type must match what is stored
     * under the key, since SharedPreferences throws ClassCastException on a mismatch; keys not
     * named here are read as strings with an empty default.
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(changeListener);
        String key = preference.getKey();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
        Object value;
        // The defaults only matter when nothing is stored yet: group tracks reads as off, global
        // tracks as on.
        if (key.equals("pref_group_tracks_allowed")) {
            value = sp.getBoolean(preference.getKey(), false);
        } else if (key.equals("pref_global_tracks_allowed")) {
            value = sp.getBoolean(preference.getKey(), true);
        } else if (key.equals("pref_always_english")
                || key.equals("pref_dcim_in_photo_path")
                || key.equals("pref_latitude_longitude_allowed")
                || key.equals("pref_yards_and_miles")
                || key.equals("pref_sync_to_google_drive")) {
            value = sp.getBoolean(preference.getKey(), false);
        } else if (key.equals("pref_auto_save_route_when_stopped")) {
            value = sp.getBoolean(preference.getKey(), true);
        } else {
            // String defaults used for the summary when nothing is stored; for example, no stored
            // route display number gives "300".
            String strDefaultValue = "";
            if(key.equals("pref_distance_unit") || key.equals("pref_speed_unit") || key.equals("pref_location_interval_foreground")) {
                strDefaultValue = "1";
            }
            else if(key.equals("pref_location_interval_background")) {
                strDefaultValue = "3";
            }
            else if(key.equals("pref_location_distance_interval")) {
                strDefaultValue = "1";
            }
            else if(key.equals("pref_route_line_width")) {
                strDefaultValue = "18";
            }
            else if(key.equals("pref_voice_frequency")) {
                strDefaultValue = "0"; // meter or km
            }
            else if(key.equals("pref_route_display_number")) {
                strDefaultValue = "300";
            }
            else if(key.equals("pref_marker_display_days_new")) {
                strDefaultValue = "1000";
            }
            else if(key.equals("pref_altitude_calibration")) {
                strDefaultValue = "0";
            }
            else if(key.equals("pref_max_speed_threshold")) {
                strDefaultValue = "80";
            }
            value = sp.getString(preference.getKey(), strDefaultValue);
        }

        // A direct call runs every side effect of the listener: counters increment, analytics
        // events fire and the voice frequency reset keys are written. Its return value is ignored
        // here.
        changeListener.onPreferenceChange(preference, value);
    }

    /**
     * Every branch returns true, so the framework always accepts and saves the new value; the
     * listener only sets summaries and, for some keys, writes derived preferences.
     */
    private static Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
        /**
         * Set summary
         */

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // toString covers both the String values of list and text preferences and the Boolean
            // values of switches; trim drops surrounding spaces before comparisons.
            String stringValue = value.toString().trim();

            String preferenceKey = preference.getKey();
            // Updating distanceUnit here makes later altitude and speed edits use the new unit.
            // The distance interval and voice frequency labels change only when their fragments
            // are created again.
            if(preferenceKey.equals("pref_distance_unit")) {
                SettingsActivity3.distanceUnit = stringValue;
                stringValue = distanceUnitSummary(stringValue);
            }
            else if(preferenceKey.equals("pref_speed_unit")) {
                stringValue = speedUnitSummary(stringValue);
            }
            else if(preferenceKey.equals("pref_location_interval_foreground")) {
                // For example, "5" becomes "5" plus a space and the localized word for seconds.
                stringValue += " " + activityContext.getString(R.string.second);
            }
            else if(preferenceKey.equals("pref_location_interval_background")) {
                stringValue += " " + activityContext.getString(R.string.second);
            }
            else if(preferenceKey.equals("pref_location_distance_interval")) {
                // Maps the stored value to its label through the parallel values and entries
                // arrays.
                stringValue = locationDistanceEntryFor(stringValue);
            }
            else if(preferenceKey.equals("pref_route_line_width")) {
                // The line width is shown as the raw number with no unit.
                preference.setSummary(stringValue);
                return true;
            }
            else if(preferenceKey.equals("pref_speed_display_when_replay")) {
                stringValue = speedDisplayEntry(stringValue);
            }
            else if(preferenceKey.equals("pref_voice_frequency")) {
                // "0" is never copied, so pref_voice_frequency_old keeps the last non-zero choice;
                // choosing "2" then "0" leaves it at "2".
                if(!stringValue.equals("0"))
                {
                    ChinaDrivingUtils.saveStringPref(activityContext, "pref_voice_frequency_old", stringValue);
                }
                stringValue = voiceFrequencySummary(stringValue);
                preference.setSummary(stringValue);

                //新增或批改语音播报频次后，重置一些参数，使新设置的语音播报频次立刻生效。
                ChinaDrivingUtils.saveLongPref(activityContext, "pref_voice_frequency_setting_time", System.currentTimeMillis());//使生效时间从当前时间开始
                // Records the current ROUTE_DISTANCE as the new baseline and zeroes the spoken
                // count. This also runs on every bind, so opening the track fragment resets these
                // values.
                ChinaDrivingUtils.saveFloatPref(activityContext, "pref_voice_frequency_setting_distance", ChinaDrivingUtils.getFloatPref(activityContext, "ROUTE_DISTANCE", 0));
                ChinaDrivingUtils.saveIntPref(activityContext, "pref_voice_speak_times", 0);
                return true;
            }
            else if(preferenceKey.equals("pref_route_display_number")) {
                // An empty value shows "300" via the shared setSummary at the end; any other value
                // is shown as typed.
                if("".equals(stringValue))
                {
                    stringValue = "300";
                }
                else {
                    preference.setSummary(stringValue);
                    return true;
                }
            }
            else if(preferenceKey.equals("pref_marker_display_days_new")) {
                // An empty value shows "1000 " plus the day word; "30" becomes "30 " plus the day
                // word.
                if("".equals(stringValue))
                {
                    stringValue = "1000 ";
                }
                else {
                    stringValue += " ";
                }
                stringValue += activityContext.getString(R.string.day);
            }
            else if(preferenceKey.equals("pref_altitude_calibration")) {
                // The summary uses literal unit words. The value is always saved in meters: 100
                // entered while distanceUnit is "2" is saved as 100 / 3.28084 ≈ 30.48. Input that
                // does not parse is saved as 0.
                String strDistanceUnitUsed = "meters";
                if("2".equals(distanceUnit))
                {
                    strDistanceUnitUsed = "feet";
                }
                if("".equals(stringValue))
                {
                    stringValue = "0 ";
                }
                preference.setSummary(stringValue + " " + strDistanceUnitUsed);
                float fAltitudeCalibration=0;
                try
                {
                    // Float.parseFloat ignores surrounding whitespace, so the "0 " fallback parses
                    // as 0.
                    fAltitudeCalibration = Float.parseFloat(stringValue);
                }
                catch(Exception e)
                {
                }
                if("2".equals(distanceUnit))
                {
                    fAltitudeCalibration = fAltitudeCalibration/3.28084f; //转换为米
                }

                ChinaDrivingUtils.saveFloatPref(activityContext, "pref_altitude_calibration", fAltitudeCalibration); //以米为单位储存
                return true;

            }
            else if(preferenceKey.equals("pref_max_speed_threshold")) {
                // The label follows distanceUnit: "3" gives nm/h, "2" gives mph, anything else
                // gives km/h. "2" and "3" are converted to km/h before saving, for example 50 mph /
                // 0.621371 ≈ 80.47 km/h.
                String strSpeedUnitUsed = "3".equals(distanceUnit)?"nm/h":"km/h";
                if("2".equals(distanceUnit))
                {
                    strSpeedUnitUsed = "mph";
                }
                // An empty value becomes "80 ", which parses as 80 and is then converted; for
                // example, 80 nm/h / 0.5399568 ≈ 148.16 km/h.
                if("".equals(stringValue))
                {
                    stringValue = "80 ";
                }
                preference.setSummary(stringValue + " " + strSpeedUnitUsed);
                float fMaxSpeed=0;
                try
                {
                    fMaxSpeed = Float.parseFloat(stringValue);
                }
                catch(Exception e)
                {
                }
                if("2".equals(distanceUnit))
                {
                    fMaxSpeed = fMaxSpeed/0.621371f; //转换为km/h
                }
                else if("3".equals(distanceUnit))
                {
                    fMaxSpeed = fMaxSpeed/0.5399568f; //转换为km/h
                }

                ChinaDrivingUtils.saveFloatPref(activityContext, "pref_max_speed_threshold", fMaxSpeed); //以km/h为单位储存
                return true;
            }
            else if(preferenceKey.equals("pref_nickname_by_aid")) {
                // An empty nickname shows the resource hint; a non-empty one falls through and is
                // shown as the summary.
                if("".equals(stringValue))
                {
                    preference.setSummary(R.string.nickname_summary);
                    return true;
                }
            }
            else if(preferenceKey.equals("pref_group_tracks_allowed")) {
                // Switch preferences deliver a Boolean here, matching the getBoolean read in
                // bindPreference; the same counting pattern repeats for the other two toggles
                // below.
                Boolean blOn = (Boolean) value;
                preference.setSummary(blOn?R.string.yes:R.string.no);
                groupTracksChangeCount++;
                if(groupTracksChangeCount > 1)
                {
                    CommonUtils.showMessage(activityContext, R.string.reenter);
                }
                trackEvent(blOn?"Preserve_group_tracks":"Discard_group_tracks");
                return true;
            }
            else if(preferenceKey.equals("pref_global_tracks_allowed")) {
                Boolean blOn = (Boolean) value;
                preference.setSummary(blOn?R.string.yes:R.string.no);
                globalTracksChangeCount++;
                if(globalTracksChangeCount > 1)
                {
                    CommonUtils.showMessage(activityContext, R.string.reenter);
                }
                trackEvent(blOn?"Preserve_global_tracks":"Discard_global_tracks");
                return true;
            }
            else if(preferenceKey.equals("pref_always_english")) {
                Boolean blOn = (Boolean) value;
                preference.setSummary(blOn?R.string.yes:R.string.no);
                alwaysEnglishChangeCount++;
                if(alwaysEnglishChangeCount > 1)
                {
                    CommonUtils.showMessage(activityContext, R.string.reenter);
                }
                trackEvent(blOn?"Always_english":"Always_country_language");
                return true;
            }
            else if(preferenceKey.equals("pref_dcim_in_photo_path")) {
                Boolean blYesOrNo = (Boolean) value;
                preference.setSummary(blYesOrNo?R.string.yes:R.string.no);
                // Copies the new value into MyApplication.dcimInPhotoPath straight away, so it changes
                // without a restart.
                MyApplication.dcimInPhotoPath = blYesOrNo;
                Log.d("ChinaDriving", "blDcimInPhotoPath =" + MyApplication.dcimInPhotoPath);
                return true;
            }
            else if(preferenceKey.equals("pref_latitude_longitude_allowed")) {
                Boolean blYesOrNo = (Boolean) value;
                preference.setSummary(blYesOrNo?R.string.yes:R.string.no);
                return true;
            }
            else if(preferenceKey.equals("pref_yards_and_miles")) {
                Boolean blYesOrNo = (Boolean) value;
                // When off, this shows the only_miles text instead of "no".
                preference.setSummary(blYesOrNo?R.string.yes:R.string.only_miles);
                return true;
            }
            else if(preferenceKey.equals("pref_auto_save_route_when_stopped")) {
                Boolean blYesOrNo = (Boolean) value;
                preference.setSummary(blYesOrNo?R.string.yes:R.string.no);
                return true;
            }
            else {
                // Keys without a branch keep their summary unchanged but are still accepted.
                return true;
            }

            // Shared tail for the branches that only build a display string.
            preference.setSummary(stringValue);
            return true;
        }
    };

    /**
     * Finds the value's index in locationDistanceValues and returns the entry at the same index.
     * For example, a value at index 2 shows entry 2. A value that is not found, or an index past
     * the end of the entries array, shows the first entry.
     */
    private static String locationDistanceEntryFor(String stringValue) {
        int iLocationDistanceInterval = -1;
        for (int iIndex = 0; iIndex < locationDistanceValues.length; iIndex++) {
            if (stringValue.equals(locationDistanceValues[iIndex])) {
                iLocationDistanceInterval = iIndex;
                break;
            }
        }

        if(iLocationDistanceInterval < 0 || iLocationDistanceInterval > locationDistanceEntries.length - 1)
        {
            return locationDistanceEntries[0];
        }
        else {
            return locationDistanceEntries[iLocationDistanceInterval];
        }
    }

    /**
     * "2" gives the second label, "3" the third, and anything else, including "1", gives the
     * first.
     */
    private static String distanceUnitSummary(String stringValue) {
        if("2".equals(stringValue))
        {
            return distanceUnitEntries[1];
        }
        if("3".equals(stringValue))
        {
            return distanceUnitEntries[2];
        }

        return distanceUnitEntries[0];
    }

    /**
     * Builds a label from Settings.Secure.LOCATION_MODE on API 19 and later; older releases get an
     * empty string.
     */
    private static String getLocationModeLabel() {
        String locationMode = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int iLocationMode = Settings.Secure.LOCATION_MODE_OFF;
            try{
                ContentResolver resolver = activityContext.getContentResolver();
                // Read the current location mode.
                iLocationMode = Settings.Secure.getInt(
                        resolver,
                        Settings.Secure.LOCATION_MODE);
            }
            catch (Settings.SettingNotFoundException snfe){
                // A missing setting leaves the mode at OFF, so the label reads as location off.
                snfe.printStackTrace();
            }

            // A mode value not listed here leaves the label empty.
            switch(iLocationMode) {
                case Settings.Secure.LOCATION_MODE_OFF:
                    locationMode = activityContext.getString(R.string.location_off);
                    break;
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    locationMode = activityContext.getString(R.string.device_only);
                    break;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    locationMode = activityContext.getString(R.string.battery_saving);
                    break;
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    locationMode = activityContext.getString(R.string.high_accuracy);
            }
        }

        return locationMode;
    }

    /**
     * "0" gives the first entry; any other value gives the second.
     */
    private static String speedDisplayEntry(String stringValue) {
        if("0".equals(stringValue))
        {
            return speedDisplayEntries[0];
        }
        else {
            return speedDisplayEntries[1];
        }
    }

    /**
     * "2" gives the second entry; anything else gives the first.
     */
    private static String speedUnitSummary(String stringValue) {
        if("2".equals(stringValue))
        {
            return speedUnitEntries[1];
        }
        else {
            return speedUnitEntries[0];
        }
    }

    /**
     * Uses the value as an index into voiceFrequencyEntries. A non-numeric value becomes 0, and an
     * out-of-range index falls back to the first entry; for example, "7" with four entries shows
     * entries[0].
     */
    private static String voiceFrequencySummary(String stringValue) {
        int iFrequency = 0;
        try {
            iFrequency = Integer.parseInt(stringValue);
        }
        catch(Exception e) {
        }

        if(iFrequency < 0 || iFrequency > voiceFrequencyEntries.length - 1)
        {
            return voiceFrequencyEntries[0];
        }
        else {
            return voiceFrequencyEntries[iFrequency];
        }
    }

    /**
     * Shows the up arrow, which onOptionsItemSelected handles by finishing.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }
    /**
     * PreferenceActivity creates only fragments whose class names pass this check, so a new
     * fragment class must be added here before its header can open.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return android.preference.PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName)
                || LocationPreferenceFragment.class.getName().equals(fragmentName)
                || TrackMarkerPreferenceFragment.class.getName().equals(fragmentName)
                || SyncPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Two panes (headers beside content) only on xlarge screens.
     */
    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Each header in this XML names a fragment class that must also pass isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 21 and later, the status bar draws its own background in the app's colour instead
        // of being translucent.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        // These statics are set only after super.onCreate. This is why the fragments check
        // resources and preferences for null and load them themselves when needed.
        activityContext = this;
        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(activityContext);

        setupActionBar();
        // Set before any user action, so the caller receives RESULT_OK however the activity
        // closes.
        setResult(Activity.RESULT_OK);

        // Default labels use the meter variants; the location and track fragments replace their
        // arrays according to the stored unit.
        distanceUnitEntries = resources.getStringArray(R.array.distance_unit);
        speedUnitEntries = resources.getStringArray(R.array.speed_unit);
        speedDisplayEntries = resources.getStringArray(R.array.speed_display_entry);
        voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);
        locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
        locationDistanceValues = resources.getStringArray(R.array.location_distance_interval_value);

        ChinaDrivingUtils.getAppChannel(SettingsActivity3.this);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);

            // Points the shared listener's toasts, strings and analytics at this fragment's
            // activity.
            activityContext = getActivity();

            // Resetting before binding leaves each counter at 1 once binding is done, so the first
            // user toggle takes it to 2 and shows the reenter message.
            groupTracksChangeCount = 0;
            globalTracksChangeCount = 0;
            alwaysEnglishChangeCount = 0;

            bindPreference(findPreference("pref_always_english"));
            bindPreference(findPreference("pref_group_tracks_allowed"));
            bindPreference(findPreference("pref_global_tracks_allowed"));
            bindPreference(findPreference("pref_latitude_longitude_allowed"));
            // Binding the distance unit passes through the listener, which stores its value in
            // distanceUnit.
            bindPreference(findPreference("pref_distance_unit"));
            bindPreference(findPreference("pref_yards_and_miles"));
            bindPreference(findPreference("pref_speed_unit"));
            bindPreference(findPreference("pref_nickname_by_aid"));
            bindPreference(findPreference("pref_dcim_in_photo_path"));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up opens a fresh SettingsActivity3, showing the header list, instead of
                // finishing this screen.
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * This fragment shows location preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class LocationPreferenceFragment extends PreferenceFragment {

        private ListPreference distanceIntervalPref;

        /**
         * Sets both the static labels used by locationDistanceEntryFor and the labels the list
         * dialog shows. "2" selects feet; "1" and any other value select meters. The early return
         * keeps the final meter setEntries from overwriting the feet labels. The values array is
         * not swapped, so a stored value keeps its index and only its label changes.
         */
        private void updateDistanceIntervalEntries(String unit) {
            if(resources == null) {
                resources = getResources();
            }

            if("1".equals(unit)) { //meters
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
            }
            else if("2".equals(unit)) { //feet
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_feet);
                distanceIntervalPref.setEntries(R.array.location_distance_interval_entry_feet);
                return;
            }
            else { //Default meter
                locationDistanceEntries = resources.getStringArray(R.array.location_distance_interval_entry_meter);
            }
            distanceIntervalPref.setEntries(R.array.location_distance_interval_entry_meter);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_location);
            setHasOptionsMenu(true);

            activityContext = getActivity();
            if(preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            // Reads the unit afresh, defaulting to "1" (meters) when none is stored.
            distanceUnit = preferences.getString("pref_distance_unit", "1");
            distanceIntervalPref = (ListPreference) findPreference("pref_location_distance_interval");
            // Needs distanceIntervalPref assigned first, and must run before
            // pref_location_distance_interval is bound so its first summary uses the unit's
            // labels.
            updateDistanceIntervalEntries(distanceUnit);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            bindPreference(findPreference("pref_location_interval_foreground"));
            bindPreference(findPreference("pref_location_interval_background"));
            bindPreference(findPreference("pref_location_distance_interval"));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onStart()
        {
            super.onStart();
            // Refreshed on every start, because the mode can be changed in system settings while
            // this screen is stopped.
            Preference locationModePreference = findPreference("pref_location_mode");
            locationModePreference.setSummary(getLocationModeLabel());
        }

    }
    /**
     * This fragment shows location track preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class TrackMarkerPreferenceFragment extends PreferenceFragment {
        private ListPreference voiceFrequencyPref;
        /**
         * Same pattern as the distance interval labels: "2" selects miles, "3" nautical miles, and
         * "1" or any other value the default labels, with early returns so the final setEntries
         * does not overwrite them.
         */
        private void updateVoiceFrequencyEntries(String unit) {
            if(resources == null) {
                resources = getResources();
            }

            if("1".equals(unit)) { //meters
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);
            }
            else if("2".equals(unit)) { //Miles
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry_miles);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry_miles);
                return;
            }
            else if("3".equals(unit)) { //Nautical miles
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry_nm);
                voiceFrequencyPref.setEntries(R.array.voice_frequency_entry_nm);
                return;
            }
            else {
                voiceFrequencyEntries = resources.getStringArray(R.array.voice_frequency_entry);
            }
            voiceFrequencyPref.setEntries(R.array.voice_frequency_entry);

        }
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_track_marker);
            setHasOptionsMenu(true);

            activityContext = getActivity();

            if(preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(activityContext);
            }
            // Must be read before binding, because the max speed and altitude branches convert
            // using distanceUnit.
            distanceUnit = preferences.getString("pref_distance_unit", "1");
            voiceFrequencyPref = (ListPreference) findPreference("pref_voice_frequency");
            // Runs before pref_voice_frequency is bound so the first summary uses the unit's
            // labels.
            updateVoiceFrequencyEntries(distanceUnit);
            ChinaDrivingUtils.getDefaultString(activityContext, "pref_voice_frequency", "0");

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            bindPreference(findPreference("pref_route_line_width"));
            bindPreference(findPreference("pref_route_display_number"));
            bindPreference(findPreference("pref_speed_display_when_replay"));
            // Each time this fragment is created, this bind writes the voice frequency reset keys,
            // and the next two binds re-save the converted speed and altitude floats.
            bindPreference(findPreference("pref_voice_frequency"));
            bindPreference(findPreference("pref_max_speed_threshold"));
            bindPreference(findPreference("pref_altitude_calibration"));
            bindPreference(findPreference("pref_marker_display_days_new"));
            bindPreference(findPreference("pref_auto_save_route_when_stopped"));
        }
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This fragment shows data and sync preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SyncPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_sync);
            setHasOptionsMenu(true);

            // Only the sync switch is bound here; it is read as a boolean defaulting to off.
            activityContext = getActivity();

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            bindPreference(findPreference("pref_sync_to_google_drive"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity3.class));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

    }
}
