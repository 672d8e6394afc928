/*
 * Shows a dialog-style menu of actions for a route or a map marker and hands the user's choice
 * back to the calling activity as a result code with extras. onCreate reads the action and
 * optional action type from the launching intent, binds the views, and hides the rows that do not
 * apply. Tapping a row either finishes at once (share, follow, speed chart) or opens the shared
 * content area in a mode stored in currentMode. The confirm button reads currentMode to decide
 * which inputs to gather and which result code to set, so a row handler must set currentMode
 * before confirm can finish the dialog. Route details for editing and arrow settings come from the
 * static MyApplication.currentRoute, while marker name and color come from intent extras.
 */
package com.privilia.android.chinadriving;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.privilia.android.chinadriving.pay.MyPayjsActivity;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LongPressRouteListActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Selects the branch taken by onConfirmClicked; it stays empty until a row handler or the
     * new-marker path sets it, and while empty the confirm button returns without finishing.
     */
    private String currentMode = "";
    /**
     * Launch action from the intent, never null after onCreate (a missing extra becomes ""), so
     * the equals checks in the handlers can compare against it directly.
     */
    private String action;
    private LinearLayout contentLayout;
    private LinearLayout navigateLayout;
    private LinearLayout navigationModeLayout;
    private LinearLayout shareLayout;
    private LinearLayout followLayout;
    private LinearLayout editLayout;
    private LinearLayout speedChartLayout;
    private LinearLayout outputLayout;
    private LinearLayout deleteLayout;
    private LinearLayout adjustLayout;
    private LinearLayout markerColorLayout;
    private TextView hintText;
    private EditText nameEdit;
    private Button confirmButton;
    private CheckBox shareCheckBox;
    private TextView inAppShareHint1;
    private TextView inAppShareHint2;
    /**
     * Route or marker name from the intent; fillRouteInfo overwrites it with the current route's
     * name when a route is edited.
     */
    private String routeName;
    private TextView navigateLabel;
    private TextView editLabel;
    private TextView deleteLabel;
    private TextView outputLabel;
    private TextView adjustLabel;
    private LinearLayout exportInfoLayout;
    private ImageView driveIcon;
    private ImageView bikeIcon;
    private ImageView walkIcon;
    private EditText routeNameEdit;
    private EditText routeDescEdit;
    private EditText routeStartEdit;
    private EditText routeEndEdit;
    private EditText routeWidthEdit;
    private EditText routeColorEdit;
    private EditText speedThresholdEdit;
    private CheckBox markDistanceCheck;
    private CheckBox autoMarkStopCheck;
    private Spinner arrowFrequencySpinner;
    private Spinner routeTypeSpinner;
    private TextView routeTypeText;
    private Resources resources;
    /**
     * Display names for route types; position n in this array pairs with type id 1101 + n, which
     * also bounds the valid ids checked in fillRouteInfo.
     */
    private String[] routeTypeNames;
    /**
     * Written only by the route type spinner listener as 1101 + position, and sent unchanged with
     * the edit-route result.
     */
    private int routeType;
    /**
     * Epoch milliseconds loaded by fillRouteInfo and replaced by the start date picker; compared
     * with endTime before an edit is saved.
     */
    private long beginTime;
    private long endTime;
    /**
     * ARGB color sent with the route; filled from the route (or the default when the route stores
     * 0) and replaced by the color picker result.
     */
    private int routeColor;
    /**
     * Line width typed by the user; values outside 0..40 block saving, and 0 stands for the
     * default width in the preview.
     */
    private int routeWidth;
    /**
     * Index 0 to 4 of the highlighted marker color circle; -1 means the circles have not been
     * drawn yet.
     */
    private int markerColorId = -1;
    /**
     * Position in the arrow frequency spinner rather than a duration value; -1 when the spinner
     * reports nothing selected.
     */
    private int arrowFrequency = -1;
    private InputMethodManager inputMethodManager;
    private Context context;
    /**
     * One of "driving", "walking" or "bicycling", set by onClick from the icon tapped and returned
     * with the navigate result.
     */
    private String navigationMode;

    /**
     * Rebuilds the row of five marker color circles, drawing the selected index with its
     * highlighted drawable and the rest with the plain one. Any selectColor outside 0..4 leaves
     * every circle plain but is still stored in markerColorId.
     */
    private void drawMarkerColors(int selectColor) {
        ImageView circle;
        int circleRes = R.drawable.red_circle;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.weight = 1;
        // Stored before drawing so that selectMarkerColor can tell whether a tap picks a different
        // circle.
        markerColorId = selectColor;
        // Clearing first keeps the row at exactly five circles however often it is redrawn.
        markerColorLayout.removeAllViews();
        for (int i = 0; i < 5; i++) {
            circle = new ImageView(context);
            circle.setLayoutParams(layoutParams);
            switch (i) {
                case 0:
                    circleRes = selectColor == 0 ? R.drawable.red_circle2 : R.drawable.red_circle;
                    break;
                case 1:
                    circleRes = selectColor == 1 ? R.drawable.green_circle2 : R.drawable.green_circle;
                    break;
                case 2:
                    circleRes = selectColor == 2 ? R.drawable.blue_circle2 : R.drawable.blue_circle;
                    break;
                case 3:
                    circleRes = selectColor == 3 ? R.drawable.redblue_circle2 : R.drawable.redblue_circle;
                    break;
                case 4:
                    circleRes = selectColor == 4 ? R.drawable.greenblue_circle2 : R.drawable.greenblue_circle;
                    break;
                default:
                    break;
            }
            circle.setImageResource(circleRes);
            markerColorLayout.addView(circle);
            final int index = i;
            // index is copied to a final local so each circle's listener keeps its own position;
            // tapping circle 2 passes 2.
            circle.setOnClickListener(v -> selectMarkerColor(index, v)
            );
        }

    }

    /**
     * Tapping the circle that is already selected does nothing; any other index redraws the whole
     * row with the new highlight.
     */
    private void selectMarkerColor(int index, View view) {
        if (index != markerColorId) {
            drawMarkerColors(index);
        }
    }

    /**
     * Shows the content area for picking a navigation mode; only the mode icons stay visible among
     * the option rows, and confirm then returns result code 7.
     */
    private void onNavigateClicked(View view) {
        findViewById(R.id.lineNavigate).setBackgroundResource(R.color.dialog_title_color);
        navigateLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
        deleteLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        speedChartLayout.setVisibility(View.GONE);
        outputLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        nameEdit.setVisibility(View.GONE);
        confirmButton.setText(R.string.confirm);
        currentMode = "navigate";
        // Simulated tap on the car icon runs onClick, so navigationMode starts as "driving" and
        // the car icon is drawn black before the user chooses.
        driveIcon.performClick();
    }

    /**
     * Opens the arrow and auto-marking settings for the current route; confirm then returns result
     * code 9 unless the payment screen is opened instead.
     */
    private void onAdjustClicked(View view) {
        logEvent("AdjustRoute");
        findViewById(R.id.lineAdjust).setBackgroundResource(R.color.dialog_title_color);
        adjustLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
        editLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.GONE);
        navigateLayout.setVisibility(View.GONE);
        navigationModeLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        speedChartLayout.setVisibility(View.GONE);
        outputLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        nameEdit.setVisibility(View.GONE);
        findViewById(R.id.tlAdjust2).setVisibility(View.VISIBLE);
        // Loads the route's stored arrow duration and marking flags into the controls; if there is
        // no current route this finishes the activity.
        fillArrowSettings();
        confirmButton.setText(R.string.confirm);
        currentMode = "adjust";
    }

    /**
     * Leaves without extras; the caller sees RESULT_CANCELED.
     */
    private void onCancelClicked(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Builds the result for whatever mode is open and finishes; validation failures return early
     * and keep the dialog open so the user can correct the input.
     */
    private void onConfirmClicked(View view) {
        Intent intent;
        // Delete needs no extras; result code 3 alone tells the caller to delete.
        if ("delete".equals(currentMode)) {
            setResult(3);
        } else if ("editRoute".equals(currentMode)) {
            // An empty name after sanitizing aborts the save silently, with no toast.
            String routeName = ChinaDrivingUtils.sanitizeText(routeNameEdit.getText().toString());
            if (routeName.equals("")) {
                return;
            }
            // Only reversed times are rejected. Equal ones (a route without a time span, whose
            // time rows are hidden) are saved as they are.
            if (beginTime > endTime) {
                ToastUtil.showToast(context, R.string.error_date_time, Toast.LENGTH_SHORT);
                return;
            }
            // Same 0..40 range that updateRouteWidthPreview uses; an out-of-range width keeps the
            // dialog open, with the width hint already shown by the preview.
            if (routeWidth < 0 || routeWidth > 40) {
                return;
            }
            // Unparseable text (including the empty field shown for a threshold of 0) gives 0, and
            // negatives are clamped to 0; for example "abc" and "-5" both send 0, "30" sends 30.
            int speedThreshold = 0;
            try {
                speedThreshold = Integer.parseInt(speedThresholdEdit.getText().toString());
            } catch (Exception ignored) {
            }
            if (speedThreshold < 0) {
                speedThreshold = 0;
            }
            CheckBox cbxDefaultSetting = findViewById(R.id.cbxDefaultSetting1);
            Log.d("ChinaDriving", "color:0x" + Integer.toHexString(routeColor).toUpperCase() + ", width:" + routeWidth);
            String desc = ChinaDrivingUtils.sanitizeText(routeDescEdit.getText().toString());
            intent = new Intent();
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName", routeName);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc", desc);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1", routeType);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeBegin", beginTime);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeEnd", endTime);
            intent.putExtra("com.privilia.android.chinadriving.speedThreshold", speedThreshold);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", routeColor);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeWidth", routeWidth);
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_setAsDefault", cbxDefaultSetting.isChecked());
            // Result code 4 is shared by route edits and marker edits; the caller tells them apart
            // by which extras are present.
            setResult(4, intent);
        } else if ("newMarkerName".equals(currentMode) || "editMarker".equals(currentMode)) {
            intent = new Intent();
            // The marker name may be empty here; unlike the route branch there is no empty-name
            // check before returning.
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerName", ChinaDrivingUtils.sanitizeText(nameEdit.getText().toString()));
            intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markerColorId", markerColorId);
            setResult(4, intent);

        } else if ("navigate".equals(currentMode)) {
            intent = new Intent();
            intent.putExtra("com.privilia.android.chinadriving.navigationMode", navigationMode);
            // navigationMode is never null on this path because onNavigateClicked clicks the car
            // icon before this mode can be reached.
            setResult(7, intent);
        } else if ("export".equals(currentMode)) {
            String exportType;
            // KML is the fallback when none of the GPX, CSV or KMZ buttons is checked.
            if (((RadioButton) findViewById(R.id.rbGpx)).isChecked()) {
                exportType = "GPX";
            } else if (((RadioButton) findViewById(R.id.rbCsv)).isChecked()) {
                exportType = "CSV";
            } else if (((RadioButton) findViewById(R.id.rbKmz)).isChecked()) {
                exportType = "KMZ";
            } else {
                exportType = "KML";
            }
            String exportTo;
            if (((RadioButton) findViewById(R.id.rbGoogleDrive)).isChecked()) {
                exportTo = "GOOGLEDRIVE";
            } else {
                exportTo = "PHONE";
            }
            // Saving the choice lets onOutputClicked preselect the same format and destination the
            // next time export is opened.
            ChinaDrivingUtils.saveStringPref(context, "pref_export_type", exportType);
            ChinaDrivingUtils.saveStringPref(context, "pref_export_to", exportTo);
            intent = new Intent();
            intent.putExtra("com.privilia.android.chinadriving.exportType", exportType);
            intent.putExtra("com.privilia.android.chinadriving.exportTo", exportTo);
            setResult(8, intent);
        } else if ("adjust".equals(currentMode)) {
            // Second default-setting checkbox, separate from the one in the route editor.
            CheckBox cbxDefaultSetting = findViewById(R.id.cbxDefaultSetting2);
            boolean isDeadlineReached = ChinaDrivingUtils.isDeadlineReached(context);
            // When the deadline flag is set and the current time is past a fixed cutoff, the
            // payment screen is started and no result is set, so after finish() the caller
            // receives RESULT_CANCELED instead of the arrow settings.
            if (isDeadlineReached && System.currentTimeMillis() > ChinaDrivingUtils.getDateMillis(2021, 5, 1)) {
                startActivity(new Intent(context, MyPayjsActivity.class));
            } else {
                intent = new Intent();
                intent.putExtra("com.privilia.android.chinadriving.arrowFrequency", arrowFrequency);
                int markStop = autoMarkStopCheck.isChecked() ? 1 : 0;
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markStop", markStop);
                int markDistance = markDistanceCheck.isChecked() ? 1 : 0;
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_markDistance", markDistance);
                intent.putExtra("com.privilia.android.chinadriving.intentExtraName_setAsDefault", cbxDefaultSetting.isChecked());
                setResult(9, intent);
            }
        } else {
            // Any other mode, including the empty initial one, keeps the dialog open.
            return;
        }
        // Reached by every branch that did not return early, including the payment path of the
        // adjust mode.
        finish();
    }

    /**
     * Passes the current color so the picker can start from it; the reply arrives in
     * onActivityResult under request code 126.
     */
    private void openColorPicker(View view) {
        Intent intent = new Intent(context, ColorPickerActivity.class);
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", routeColor);
        startActivityForResult(intent, 126);
    }

    /**
     * Only the second share hint follows the checkbox; the first hint and the checkbox itself stay
     * hidden after onCreate.
     */
    private void setShareHintVisible(CompoundButton buttonView, boolean isChecked) {
        inAppShareHint2.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * Confirm becomes a delete button; the route or marker name in hintText stays visible so the
     * user sees what will be removed, and confirm returns result code 3.
     */
    private void onDeleteClicked(View view) {
        logEvent("DeleteRoute");
        findViewById(R.id.lineDelete).setBackgroundResource(R.color.dialog_title_color);
        deleteLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
        // The warning text depends on whether a route or a marker is being deleted; other actions
        // keep the label's layout text.
        if ("action_longpress_routelist".equals(action)) {
            deleteLabel.setText(R.string.deleteRouteHint);
        } else if ("action_click_infowindow".equals(action) || "action_click_marker_overflow".equals(action)) {
            deleteLabel.setText(R.string.deleteMarkerHint);
        }
        shareLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        speedChartLayout.setVisibility(View.GONE);
        outputLayout.setVisibility(View.GONE);
        navigateLayout.setVisibility(View.GONE);
        navigationModeLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        confirmButton.setText(R.string.delete);
        // Row handlers set currentMode last, so the confirm branch always matches the section just
        // shown.
        currentMode = "delete";
    }

    /**
     * Opens the full route editor for route actions or the name-and-color editor for marker
     * actions; both save with result code 4.
     */
    private void onEditClicked(View view) {
        logEvent("EditRoute");
        findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
        editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
        deleteLayout.setVisibility(View.GONE);
        navigateLayout.setVisibility(View.GONE);
        navigationModeLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        speedChartLayout.setVisibility(View.GONE);
        outputLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        // Only the route editor path calls fillRouteInfo, which reads MyApplication.currentRoute.
        if ("action_longpress_routelist".equals(action)) {
            currentMode = "editRoute";
            nameEdit.setVisibility(View.GONE);
            findViewById(R.id.tlRouteInfo).setVisibility(View.VISIBLE);
            fillRouteInfo();
        } else if ("action_click_infowindow".equals(action) || "action_click_marker_overflow".equals(action)) {
            // The name field already holds routeName from onCreate; the selection call below puts
            // the cursor after it, e.g. at 5 for "Hotel".
            currentMode = "editMarker";
            nameEdit.setVisibility(View.VISIBLE);
            nameEdit.requestFocus();
            // Skipping an empty name avoids placing a selection at position 0 in an empty field.
            if (routeName.length() > 0) {
                nameEdit.setSelection(routeName.length());
            }
            findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
            // drawMarkerColors writes the field markerColorId. A missing extra selects color 0.
            int initialColorId = getIntent().getIntExtra("com.privilia.android.chinadriving.intentExtraName_markerColorId", 0);
            drawMarkerColors(initialColorId);

        }
        // Both edit paths share the save label; currentMode was set in the branch above, and an
        // action matching neither branch leaves it unchanged.
        confirmButton.setText(R.string.save);
    }

    /**
     * Finishes immediately with result code 5; the sharing itself is left to the caller.
     */
    private void onShareClicked(View view) {
        setResult(5);
        finish();
    }

    /**
     * Finishes immediately with result code 6 so the caller can show the speed chart.
     */
    private void onSpeedChartClicked(View view) {
        setResult(6);
        finish();
    }

    /**
     * Opens the export format and destination choices, preselecting the last saved ones; confirm
     * returns result code 8.
     */
    private void onOutputClicked(View view) {
        findViewById(R.id.lineOutput).setBackgroundResource(R.color.dialog_title_color);
        outputLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
        shareLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        editLayout.setVisibility(View.GONE);
        speedChartLayout.setVisibility(View.GONE);
        deleteLayout.setVisibility(View.GONE);
        navigateLayout.setVisibility(View.GONE);
        navigationModeLayout.setVisibility(View.GONE);
        adjustLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        exportInfoLayout.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        hintText.setVisibility(View.GONE);
        confirmButton.setText(R.string.export);
        currentMode = "export";
        // Stored values map to their radio buttons, and any value other than GPX, KML or CSV
        // selects KMZ; with no saved preference GPX is chosen.
        String exportType = ChinaDrivingUtils.getStringPref(context, "pref_export_type", "GPX");
        ((RadioButton) findViewById(exportType.equals("GPX") ? R.id.rbGpx : (exportType.equals("KML") ? R.id.rbKml : (exportType.equals("CSV") ? R.id.rbCsv : R.id.rbKmz)))).setChecked(true);
        // Only "PHONE" selects the phone button; any other saved value selects Google Drive.
        String exportTo = ChinaDrivingUtils.getStringPref(context, "pref_export_to", "PHONE");
        ((RadioButton) findViewById(exportTo.equals("PHONE") ? R.id.rbPhone : R.id.rbGoogleDrive)).setChecked(true);
    }

    /**
     * Records a named event with the Umeng analytics agent using this activity as context.
     */
    private void logEvent(String eventName) {
        MobclickAgent.onEvent(context, eventName);
    }

    /**
     * The image must hold a GradientDrawable, otherwise the cast throws; tinting it in place shows
     * the route color as a swatch.
     */
    private void setColorCircle(int color) {
        ImageView imageView = findViewById(R.id.ivColorCircle);
        GradientDrawable gradientDrawable = (GradientDrawable) imageView.getDrawable();
        gradientDrawable.setColor(color);
    }

    /**
     * Redraws the width sample line using the current routeColor, or shows the width hint instead
     * when the width is outside 0..40.
     */
    private void updateRouteWidthPreview(int routeWidth) {
        TextView defaultText = findViewById(R.id.tvRouteWidthHint);
        View routeLine = findViewById(R.id.vRouteLine);
        if (routeWidth < 0 || routeWidth > 40) {
            defaultText.setVisibility(View.VISIBLE);
            routeLine.setVisibility(View.GONE);
        } else {
            defaultText.setVisibility(View.GONE);
            routeLine.setVisibility(View.VISIBLE);
            // 0 means "use the default width", so the sample uses the app's default line width,
            // while the field still holds 0.
            if (routeWidth == 0) {
                routeWidth = ChinaDrivingUtils.getRouteLineWidth(this);
            }
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) routeLine.getLayoutParams();
            // The width becomes the sample line's height in pixels; a width of 5 draws a
            // 5-pixel-tall bar.
            layoutParams.height = routeWidth;
            routeLine.setLayoutParams(layoutParams);
            routeLine.setBackgroundColor(routeColor);
        }
    }

    /**
     * Maps the route's stored mark duration back to a spinner position and loads the stop and
     * distance marking flags.
     */
    private void fillArrowSettings() {
        if (MyApplication.currentRoute == null) {
            finish();
            return;
        }
        // Durations live in a parallel integer array whose positions match the spinner entries.
        int duration = MyApplication.currentRoute.getMarkDuration();
        int[] arrowDurations = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
        // Position 3 is used when the stored duration matches no entry, the same default onCreate
        // selects.
        int index = 3;
        for (int n = 0; n < arrowDurations.length; n++) {
            if (duration == arrowDurations[n]) {
                index = n;
                break;
            }
        }
        // Selecting the position lets the spinner listener update arrowFrequency, so the adjust
        // result sends the position, not the duration.
        arrowFrequencySpinner.setSelection(index);
        int markStop = MyApplication.currentRoute.getMarkStop();
        autoMarkStopCheck.setChecked(markStop == 1 ? true : false);
        int markDistance = MyApplication.currentRoute.getMarkDistance();
        markDistanceCheck.setChecked(markDistance == 1 ? true : false);
    }

    /**
     * Copies the current route's fields into the edit controls and the fields that
     * onConfirmClicked sends back; it expects MyApplication.currentRoute to be set.
     */
    private void fillRouteInfo() {
        routeName = MyApplication.currentRoute.getRouteName();
        String desc = MyApplication.currentRoute.getRouteDesc();
        int type = MyApplication.currentRoute.getRouteType();
        // route type ids start at 1101; out-of-range ids fall back to 1105
        if (type < 1101 || type >= 1101 + routeTypeNames.length) {
            type = 1105;
        }
        // The index, not the raw id, drives both the spinner and the label, so the label shows
        // immediately without waiting for the spinner listener.
        int typeIndex = ChinaDrivingUtils.indexOfRouteType(type);
        routeTypeSpinner.setSelection(typeIndex);
        routeTypeText.setText(routeTypeNames[typeIndex]);

        routeNameEdit.setText(routeName);
        routeNameEdit.requestFocus();
        routeDescEdit.setText(desc);
        // Both times are kept as fields because the date pickers and the confirm check read them,
        // not the edit texts.
        beginTime = MyApplication.currentRoute.getBeginTime();
        endTime = MyApplication.currentRoute.getEndTime();
        routeStartEdit.setText(ChinaDrivingUtils.formatTimestamp(beginTime, 19));
        routeEndEdit.setText(ChinaDrivingUtils.formatTimestamp(endTime, 19));
        // Routes spanning under 3000 ms hide the time and speed-threshold rows; for example begin
        // 1000 and end 3500 differ by 2500 and are hidden.
        if (endTime - beginTime < 3000) {
            findViewById(R.id.trRouteStart).setVisibility(View.GONE);
            findViewById(R.id.trRouteEnd).setVisibility(View.GONE);
            findViewById(R.id.trSpeedThreshold).setVisibility(View.GONE);
            findViewById(R.id.trSpeedThresholdHint).setVisibility(View.GONE);
        }
        int speedThreshold = MyApplication.currentRoute.getSpeedThreshold();
        // A threshold of 0 or less shows an empty field, which onConfirmClicked turns back into 0
        // on save.
        speedThresholdEdit.setText(speedThreshold > 0 ? String.valueOf(speedThreshold) : "");
        routeColor = MyApplication.currentRoute.getColor();
        // A stored color of 0 means the route has no own color, so the app's default line color is
        // shown and sent back on save.
        if (routeColor == 0) {
            routeColor = ChinaDrivingUtils.getRouteLineColor(this);
        }
        routeColorEdit.setText(getString(R.string.route_color_text, Integer.toHexString(routeColor).toUpperCase()));
        setColorCircle(routeColor);
        // Setting the text also triggers the width TextWatcher, which parses the same value and
        // refreshes the preview.
        routeWidth = MyApplication.currentRoute.getWidth();
        routeWidthEdit.setText(String.valueOf(routeWidth));
        updateRouteWidthPreview(routeWidth);
        Log.d("ChinaDriving", "route info set...");
    }

    /**
     * Receives the color picker reply and refreshes the hex text, the swatch and the sample line.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ChinaDriving", "LPRA:onActivityResult---");
        // Only request 126 is handled; a cancelled picker keeps the old color.
        if (requestCode == 126) {
            if (resultCode == Activity.RESULT_OK) {
                routeColor = data.getIntExtra("com.privilia.android.chinadriving.intentExtraName_routeColor",
                        ChinaDrivingUtils.defaultRouteColor);
                routeColorEdit.setText(getString(R.string.route_color_text, Integer.toHexString(routeColor).toUpperCase()));
                setColorCircle(routeColor);
                // The width is unchanged, but the sample line is redrawn so it takes the new
                // color.
                updateRouteWidthPreview(routeWidth);
            }
        }
    }

    /**
     * Handles the three navigation mode icons and the two route time fields, which all register
     * this activity as their click listener.
     */
    @Override
    public void onClick(View view) {
        // Each mode branch sets navigationMode and draws its own icon black and the other two
        // grey.
        if (view.getId() == R.id.ivDrive) {
            navigationMode = "driving";
            driveIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_car_black_24dp,
                    null));
            bikeIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_bike_grey600_24dp,
                    null));
            walkIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_walk_grey600_24dp,
                    null));
        } else if (view.getId() == R.id.ivWalk) {
            navigationMode = "walking";
            driveIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_car_grey600_24dp,
                    null));
            bikeIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_bike_grey600_24dp,
                    null));
            walkIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_walk_black_24dp,
                    null));
        } else if (view.getId() == R.id.ivBike) {
            navigationMode = "bicycling";
            driveIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_car_grey600_24dp,
                    null));
            bikeIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_bike_black_24dp,
                    null));
            walkIcon.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_directions_walk_grey600_24dp,
                    null));
        } else {
            // Any other view reaching here is a route time field; each opens a date-time picker
            // seeded with the stored time and, on confirm, updates the field and its text, while
            // cancel changes nothing.
            SlideDateTimePicker.Builder dateBuilder;
            Date initialDate;
            if (view.getId() == R.id.etRouteStart) {
                dateBuilder = new SlideDateTimePicker.Builder(getSupportFragmentManager());
                dateBuilder.setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        beginTime = date.getTime();
                        routeStartEdit.setText(ChinaDrivingUtils.formatTimestamp(beginTime, 19));
                    }

                    @Override
                    public void onDateTimeCancel() {
                    }

                });
                // beginTime is 0 until fillRouteInfo runs, so the picker would start at the epoch
                // before route data is loaded.
                initialDate = new Date(beginTime);
                dateBuilder.setInitialDate((initialDate)).build().show();
            } else if (view.getId() == R.id.etRouteEnd) {
                dateBuilder = new SlideDateTimePicker.Builder(getSupportFragmentManager());
                dateBuilder.setListener(new SlideDateTimeListener() {
                    @Override
                    public void onDateTimeSet(Date date) {
                        endTime = date.getTime();
                        routeEndEdit.setText(ChinaDrivingUtils.formatTimestamp(endTime, 19));
                    }

                    @Override
                    public void onDateTimeCancel() {

                    }

                });
                initialDate = new Date(endTime);
                dateBuilder.setInitialDate((initialDate)).build().show();
            }
        }
    }

    /**
     * Binds views and listeners, then shapes the menu from the launch action; the listeners must
     * be in place before the performClick calls near the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView for the title bar removal to take effect.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_longpress_routelist);
        Log.d("ChinaDriving", "LongPressRouteList:onCreate---");
        context = this;
        resources = getResources();
        Intent intent = getIntent();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Null extras become empty strings so later equals calls and length checks cannot throw.
        action = intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_action");
        if (action == null) {
            action = "";
        }
        routeName = intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_routeName");
        if (routeName == null) {
            routeName = "";
        }
        shareLayout = findViewById(R.id.llShare);
        followLayout = findViewById(R.id.llFollow);
        editLayout = findViewById(R.id.llEdit);
        speedChartLayout = findViewById(R.id.llSpeedChart);
        outputLayout = findViewById(R.id.llOutput);
        deleteLayout = findViewById(R.id.llDelete);
        markerColorLayout = findViewById(R.id.llMarkerColor);
        adjustLayout = findViewById(R.id.llAdjust);
        navigateLayout = findViewById(R.id.llNavigate);
        navigationModeLayout = findViewById(R.id.llNavigationMode);
        driveIcon = findViewById(R.id.ivDrive);
        bikeIcon = findViewById(R.id.ivBike);
        walkIcon = findViewById(R.id.ivWalk);

        outputLabel = findViewById(R.id.tvOutput);
        deleteLabel = findViewById(R.id.tvDelete);
        editLabel = findViewById(R.id.tvEdit);
        navigateLabel = findViewById(R.id.tvNavigate);
        contentLayout = findViewById(R.id.llContent);
        hintText = findViewById(R.id.tvHint);
        nameEdit = findViewById(R.id.etName);
        confirmButton = findViewById(R.id.btnConfirm);
        shareCheckBox = findViewById(R.id.cbxShare);
        inAppShareHint1 = findViewById(R.id.tvInAppShareHint1);
        inAppShareHint2 = findViewById(R.id.tvInAppShareHint2);
        adjustLabel = findViewById(R.id.tvAdjust);
        exportInfoLayout = findViewById(R.id.llExportInfo);
        routeNameEdit = findViewById(R.id.etRouteName);
        routeDescEdit = findViewById(R.id.etRouteDesc);
        routeTypeText = findViewById(R.id.tvRouteType);
        routeStartEdit = findViewById(R.id.etRouteStart);
        routeEndEdit = findViewById(R.id.etRouteEnd);
        routeStartEdit.setOnClickListener(this);
        routeEndEdit.setOnClickListener(this);
        // Loaded before the spinner gets its adapter because the selection listener indexes this
        // array.
        routeTypeNames = getResources().getStringArray(R.array.route_type_arrays2);
        routeTypeSpinner = findViewById(R.id.spRouteType);
        routeTypeSpinner.setAdapter(new RouteTypeAdapter(this));
        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("ChinaDriving", "route type selected---");
                // Position 0 gives type 1101, position 4 gives 1105.
                routeType = 1101 + position;
                routeTypeText.setText(routeTypeNames[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
        routeWidthEdit = findViewById(R.id.etRouteWidth);
        routeWidthEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            // Parses each edit so the preview follows typing; text that does not parse (empty,
            // "-") keeps the previous width, so deleting "12" down to "" leaves 1.
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                try {
                    routeWidth = Integer.parseInt(s.toString());
                } catch (NumberFormatException ignored) {
                }
                // Runs even when parsing failed, so the preview shows the last valid width.
                updateRouteWidthPreview(routeWidth);
            }
        });
        routeColorEdit = findViewById(R.id.etRouteColor);
        routeColorEdit.setOnClickListener(v -> openColorPicker(v)
        );
        speedThresholdEdit = findViewById(R.id.etSpeedThreshold);
        arrowFrequencySpinner = findViewById(R.id.spArrowFrequency);
        autoMarkStopCheck = findViewById(R.id.cbxAutoMarkStop);
        markDistanceCheck = findViewById(R.id.cbxMark1km);
        // Display names for the spinner; the matching durations are read in fillArrowSettings.
        String[] frequencyNames = getResources().getStringArray(R.array.arrow_display_frequency_arrays);
        ArrayAdapter<String> arrayAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, frequencyNames);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowFrequencySpinner.setAdapter(arrayAdapter);
        // The listener only stores the chosen position; conversion to a duration is left to the
        // receiver of the adjust result.
        arrowFrequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                arrowFrequency = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // -1 is sent as is if the adjust result is built while nothing is selected.
                arrowFrequency = -1;
            }
        });
        // Set directly as well as through setSelection so the value is 3 even before the spinner's
        // listener fires.
        arrowFrequency = 3;
        arrowFrequencySpinner.setSelection(3);
        // Everything in the content area starts hidden; the row handlers and the new-marker path
        // reveal what they need.
        contentLayout.setVisibility(View.GONE);
        findViewById(R.id.tvNavigationHint).setVisibility(View.GONE);
        shareCheckBox.setVisibility(View.GONE);
        inAppShareHint1.setVisibility(View.GONE);
        inAppShareHint2.setVisibility(View.GONE);
        exportInfoLayout.setVisibility(View.GONE);
        // The hint shows the name in delete mode, and the name field is prefilled for marker
        // editing.
        hintText.setText(routeName);
        nameEdit.setText(routeName);
        shareCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setShareHintVisible(buttonView, isChecked)
        );
        deleteLayout.setOnClickListener(v -> onDeleteClicked(v)
        );
        editLayout.setOnClickListener(v -> onEditClicked(v)
        );
        shareLayout.setOnClickListener(v -> onShareClicked(v)
        );
        // Follow has no handler method; it finishes at once with result code 12.
        followLayout.setOnClickListener(v -> {
            setResult(12);
            finish();
        });
        speedChartLayout.setOnClickListener(v -> onSpeedChartClicked(v)
        );
        outputLayout.setOnClickListener(v -> onOutputClicked(v)
        );
        navigateLayout.setOnClickListener(v -> onNavigateClicked(v)
        );
        adjustLayout.setOnClickListener(v -> onAdjustClicked(v)
        );
        findViewById(R.id.ivDrive).setOnClickListener(this);
        findViewById(R.id.ivBike).setOnClickListener(this);
        findViewById(R.id.ivWalk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelClicked(v)
        );
        findViewById(R.id.btnConfirm).setOnClickListener(v -> onConfirmClicked(v)
        );

        // Route long-press can jump straight to one section through the action-type extra, or
        // limit which rows the menu offers.
        if ("action_longpress_routelist".equals(action)) {
            navigateLayout.setVisibility(View.GONE);
            // share and follow finish the activity at once through performClick; the other types
            // open their section in place.
            String action_type = intent.getStringExtra("com.privilia.android.chinadriving.intentExtraName_action_type");
            if ("share".equals(action_type)) {
                shareLayout.performClick();
            } else if ("follow".equals(action_type)) {
                followLayout.performClick();
            } else if ("edit".equals(action_type)) {
                editLayout.performClick();
            } else if ("delete".equals(action_type)) {
                deleteLayout.performClick();
            } else if ("export".equals(action_type)) {
                outputLayout.performClick();
            } else if ("adjust".equals(action_type)) {
                adjustLayout.performClick();
            } else {
                // These menu variants keep share and delete plus the rows they name; an unknown
                // type shows every row except navigate, because the return skips nothing else.
                if ("shareAndDelete".equals(action_type)) {
                    followLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.GONE);
                    speedChartLayout.setVisibility(View.GONE);
                    outputLayout.setVisibility(View.GONE);
                    adjustLayout.setVisibility(View.GONE);
                } else if ("shareAndFollowAndDelete".equals(action_type)) {
                    editLayout.setVisibility(View.GONE);
                    speedChartLayout.setVisibility(View.GONE);
                    outputLayout.setVisibility(View.GONE);
                    adjustLayout.setVisibility(View.GONE);
                } else if ("shareAndExportAndDelete".equals(action_type)) {
                    followLayout.setVisibility(View.GONE);
                    editLayout.setVisibility(View.GONE);
                    adjustLayout.setVisibility(View.GONE);
                    speedChartLayout.setVisibility(View.GONE);
                } else {
                    // Return ends onCreate here, leaving the menu rows as they are.
                    return;
                }
                navigateLayout.setVisibility(View.GONE);
            }
        } else if ("action_click_infowindow".equals(action)) {
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            editLabel.setText(R.string.edit);
            // A missing id reads as -1; that and ids at or above 10000000 hide edit and delete,
            // leaving only navigate.
            long markerBeanId = getIntent().getLongExtra("com.privilia.android.chinadriving.intentExtraName_markerBeanId", -1);
            if (markerBeanId == -1 || markerBeanId >= 10000000L) {
                editLayout.setVisibility(View.GONE);
                deleteLayout.setVisibility(View.GONE);
            }
        } else if ("action_click_marker_overflow".equals(action)) {
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            navigateLayout.setVisibility(View.GONE);
            editLabel.setText(R.string.edit);
        } else if ("action_new_markername".equals(action)) {
            findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
            editLabel.setTextColor(getResources().getColor(R.color.dialog_title_color));
            editLabel.setText(R.string.marker_name);
            // The field starts empty with routeName shown only as a hint, so saving without typing
            // returns an empty name.
            nameEdit.setText("");
            nameEdit.setHint(routeName);
            findViewById(R.id.tvNavigationHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
            // Color 0 is preselected so markerColorId is valid even if the user never taps a
            // circle.
            drawMarkerColors(0);
            shareLayout.setVisibility(View.GONE);
            followLayout.setVisibility(View.GONE);
            speedChartLayout.setVisibility(View.GONE);
            outputLayout.setVisibility(View.GONE);
            navigateLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            adjustLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            navigationModeLayout.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            confirmButton.setText(R.string.save);
            // Set here rather than by a row handler because this path has no row to tap.
            currentMode = "newMarkerName";
        }
    }

    /**
     * For new marker names, focuses the name field and brings up the soft keyboard.
     */
    @Override
    public void onResume() {
        super.onResume();
        if ("action_new_markername".equals(action)) {
            // Focus is requested first so the keyboard toggled below attaches to the name field.
            nameEdit.requestFocus();
            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    inputMethodManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            };
            // The keyboard is toggled from a Timer thread after a 300 ms delay, giving the window
            // time to gain focus; each resume in this mode schedules a new Timer.
            timer.schedule(task, 300);
        }
    }
}
