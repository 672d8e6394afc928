/*
 * Collects a name, description and route type for a route being saved, plus an auto-save
 * preference, and returns them to the calling activity as a result. onCreate wires the type
 * spinner so that each selection updates both the routeType code and the visible label. It
 * preselects index 4 and, when the intent carries a begin time, shows a default-name hint built
 * from that time. Each of the three buttons finishes the activity with its own result code. Only
 * save writes the preference and attaches the extras.
 */
package com.privilia.android.chinadriving.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.RouteTypeAdapter;

public class SaveRouteInfoActivity extends Activity {

    private EditText routeNameEdit;
    private EditText routeDescEdit;
    private TextView routeTypeText;
    private CheckBox autoSaveCheckBox;
    private Spinner routeTypeSpinner;
    /**
     * This field is set only by the spinner listener, as the item index plus 1101. Until that
     * listener runs it stays 0.
     */
    private int routeType;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_route_name);
        Log.d("ChinaDriving", "SaveRouteName:onCreate---");

        context = this;

        routeNameEdit = (EditText) findViewById(R.id.etRouteName);
        routeDescEdit = (EditText) findViewById(R.id.etRouteDesc);
        routeTypeText = (TextView) findViewById(R.id.tvRouteType);
        final String[] routeTypeNames = this.getResources().getStringArray(R.array.route_type_arrays2);
        routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);
        routeTypeSpinner.setAdapter(new RouteTypeAdapter(this));

        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int itemIndex, long id) {
                // route type codes start at 1101
                routeType = itemIndex + 1101;
                routeTypeText.setText(routeTypeNames[itemIndex]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The default is index 4, which the listener turns into type code 4 + 1101 = 1105. The
        // label is also set directly, so it shows the default name without depending on the
        // listener.
        routeTypeSpinner.setSelection(4);
        routeTypeText.setText(routeTypeNames[4]);

        // set default route name 
        long beginTime = getIntent().getLongExtra("com.privilia.android.chinadriving.intentExtraName_routeBegin", 0L);
        // With no extra or a zero begin time, no hint is shown. A hint is not text, so an
        // untouched name field still returns an empty name on save.
        if (beginTime > 0L) {
            String dateYesterday = this.getString(R.string.yesterday);
            String defaultRouteName = getString(R.string.routeNameBeginFrom) + " "
                    + ChinaDrivingUtils.formatRelativeTime(beginTime,
                            19, false, dateYesterday);
            routeNameEdit.setHint(defaultRouteName);
        }

        autoSaveCheckBox = (CheckBox) findViewById(R.id.cbxAutoSaveNextTime);

        //discard button
        View buttonCancel = findViewById(R.id.btnDiscard);
        buttonCancel.setOnClickListener(v -> onDiscard(v));

        //back button
        View buttonBack = findViewById(R.id.btnBack);
        buttonBack.setOnClickListener(v -> onBack(v));

        // ok button
        View buttonOk = findViewById(R.id.btnSave);
        buttonOk.setOnClickListener(v -> onSave(v));
        
    }

    private void onDiscard(View v) {
        // Discard returns code -2 and back returns -1. Neither sends data or writes the auto-save
        // preference.
        this.setResult(-2, null);
        this.finish();
    }

    private void onBack(View v) {
        this.setResult(-1, null);
        this.finish();
    }

    private void onSave(View v) {
        // save "auto save next time?" preference
        ChinaDrivingUtils.saveDefaultBooleanPref(context,
            "pref_auto_save_route_when_stopped", autoSaveCheckBox.isChecked());

        // Name and description are trimmed and then passed through sanitizeText before being
        // returned. The share flag is always false from this screen.
        Intent intent = new Intent();
        // Logs the sanitized label only. The value returned below is the numeric routeType, not
        // this text.
        Log.d("ChinaDriving","route type4:"+ChinaDrivingUtils.sanitizeText(routeTypeText.getText().toString().trim()));
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",
                ChinaDrivingUtils.sanitizeText(routeNameEdit.getText().toString().trim()));
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc",
                ChinaDrivingUtils.sanitizeText(routeDescEdit.getText().toString().trim()));
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1", routeType);
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_shareChecked", false);

        // Code 1 marks a save, and only this path attaches the intent with the extras.
        this.setResult(1, intent);
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes to the name field every time the screen resumes, not only when it is first
        // created.
        routeNameEdit.requestFocus();
    }
}
