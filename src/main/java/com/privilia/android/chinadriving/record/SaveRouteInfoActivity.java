/*
 * Collects a name, description and route type for a just-recorded route and returns them to the
 * calling activity. The route type is preselected from the average speed passed in the intent. The
 * name field gets a hint based on the route's begin time. Save also stores whether routes are
 * saved automatically next time. Discard, Back and Save each finish the activity with their own
 * result code.
 */
package com.privilia.android.chinadriving.record;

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

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;
import com.privilia.android.chinadriving.RouteTypeAdapter;

public class SaveRouteInfoActivity extends Activity {
    private Context context;
    private EditText routeNameEdit;
    private EditText routeDescEdit;
    private TextView routeTypeText;
    private Spinner routeTypeSpinner;
    private int routeType;
    private CheckBox autoSaveCheckBox;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_route_name);
        Log.d("ChinaDriving", "SaveRouteName:onCreate---");

        context = this;

        routeNameEdit = findViewById(R.id.etRouteName);
        routeDescEdit = findViewById(R.id.etRouteDesc);
        routeTypeText = findViewById(R.id.tvRouteType);

        // The same array supplies the label for each spinner position and bounds the preselected
        // index.
        final String[] routeTypeNames = getResources().getStringArray(R.array.route_type_arrays2);
        //Spin control for route type
        routeTypeSpinner = findViewById(R.id.spRouteType);
        routeTypeSpinner.setAdapter(new RouteTypeAdapter(this));
        routeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {
                // Route type codes start at 1101: position 0 gives 1101, and position 2 gives
                // 1103.
                routeType = position + 1101;
                // The label is only shown and logged; the value sent back on Save is routeType.
                routeTypeText.setText(routeTypeNames[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Intent intent = getIntent();
        // A missing speed extra reads as 0 and is mapped like any other speed.
        float averageSpeed = intent.getFloatExtra("com.privilia.android.chinadriving.intentExtraName_routeSpeed", 0);
        Log.d("ChinaDriving", "averageSpeed=" + averageSpeed);
        int routeTypeIndex = ChinaDrivingUtils.getRouteIndexForSpeed(averageSpeed);
        // The helper's index is clamped to the names array, so an out-of-range result selects the
        // first type instead of failing on routeTypeNames.
        if (routeTypeIndex < 0 || routeTypeIndex >= routeTypeNames.length) {
            routeTypeIndex = 0;
        }
        // routeType itself is set only by the selection listener, so the field keeps its default
        // of 0 until the listener fires.
        routeTypeSpinner.setSelection(routeTypeIndex);
        routeTypeText.setText(routeTypeNames[routeTypeIndex]);

        //setup hint for the name edit depending on the route's begin
        long routeBeginTime = intent.getLongExtra("com.privilia.android.chinadriving.intentExtraName_routeBegin", 0);
        // The hint is shown only when a begin time above 0 was passed; the yesterday string is
        // handed to formatRelativeTime for its own use.
        if (routeBeginTime > 0) {
            String content = this.getString(R.string.yesterday);
            String beginFromText = this.getString(R.string.routeNameBeginFrom);
            content = beginFromText + " " + ChinaDrivingUtils.formatRelativeTime(routeBeginTime, 19, false, content);
            routeNameEdit.setHint(content);
        }
        autoSaveCheckBox = findViewById(R.id.cbxAutoSaveNextTime);

        //Setup buttons for activity
        View button = findViewById(R.id.btnDiscard);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The caller tells the outcomes apart by these raw codes: -2 for discard, -1 for
                // back, and 1 for save with data.
                setResult(-2, null);  //discarded
                finish();
            }
        });

        button = findViewById(R.id.btnBack);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(-1, null);  //cancelled
                finish();
            }
        });

        button = findViewById(R.id.btnSave);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Remember whether routes are saved automatically next time.
                ChinaDrivingUtils.saveDefaultBooleanPref(context, "pref_auto_save_route_when_stopped",
                        autoSaveCheckBox.isChecked());
                Intent data = new Intent();
                Log.d("ChinaDriving", "route type4:" + ChinaDrivingUtils.sanitizeText(routeTypeText.getText().toString().trim()));
                data.putExtra("com.privilia.android.chinadriving.intentExtraName_routeName",
                        ChinaDrivingUtils.sanitizeText(routeNameEdit.getText().toString().trim()));
                data.putExtra("com.privilia.android.chinadriving.intentExtraName_routeDesc",
                        ChinaDrivingUtils.sanitizeText(routeDescEdit.getText().toString().trim()));
                // The type code is whatever the listener last stored, e.g. 1102 for the second
                // spinner item.
                data.putExtra("com.privilia.android.chinadriving.intentExtraName_routeType1", routeType);
                // Sharing is always reported as unchecked from this screen.
                data.putExtra("com.privilia.android.chinadriving.intentExtraName_shareChecked", false);
                setResult(1, data);
                finish();
            }
        });
    }

    public void onResume() {
        super.onResume();
        // The name field takes focus each time the screen resumes.
        routeNameEdit.requestFocus();
    }
}
