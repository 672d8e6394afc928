package com.privilia.android.chinadriving.animation;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.privilia.android.chinadriving.MyRouteDetailActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

/**
 * Animation control dialog, including duration and whether to record video
 */
public class AnimationSettingFragment extends DialogFragment {
    /**
     * Set in onCreate. The host must be a MyRouteDetailActivity, or the cast throws.
     */
    private MyRouteDetailActivity activity;

    private void onRecordVideoToggled(CompoundButton button, boolean isChecked) {
        ChinaDrivingUtils.saveBooleanPref(this.activity,
                "PREF_RECORD_VIDEO",
                isChecked);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    private void onPlayClicked(View v) {
        dismiss();
        this.activity.startReplay();
    }

    public static AnimationSettingFragment newInstance() {
        return new AnimationSettingFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog content is set, which happens after onCreateDialog
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = (MyRouteDetailActivity) this.getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_animation_setting, container, false);
        EditText durationInput = view.findViewById(R.id.etDuration);
        CheckBox recordVideoCheckBox = view.findViewById(R.id.cbxVideo);

        int value = ChinaDrivingUtils.getIntPref(this.activity, "PREF_ANIMATION_DURATION", 10);
        // Set before the watcher is added, so showing the stored value does not save it again.
        durationInput.setText(String.valueOf(value));

        boolean support = true;
        // Screen recording relies on MediaProjection, which needs API 21. Older devices get the
        // box unchecked and disabled, and the stored preference is left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            recordVideoCheckBox.setChecked(false);
            support = false;
        } else {
            boolean preference = ChinaDrivingUtils.getBooleanPref(this.activity,
                    "PREF_RECORD_VIDEO", false);
            // Checked before the listener is attached, so restoring the state writes nothing.
            recordVideoCheckBox.setChecked(preference);
        }
        recordVideoCheckBox.setEnabled(support);

        durationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Saved on every edit. Empty or non-numeric text keeps the last saved value, while
                // any integer, including zero or a negative number, is stored.
                String inputText = durationInput.getText().toString().trim();
                try {
                    int num = Integer.parseInt(inputText);
                    ChinaDrivingUtils.saveIntPref(activity, "PREF_ANIMATION_DURATION", num);
                }catch (NumberFormatException exc) {
                    // ignore input that is not a number
                }
            }
        });

        recordVideoCheckBox.setOnCheckedChangeListener((button, isChecked) -> onRecordVideoToggled(button, isChecked));

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> onCancelClicked(v));
        view.findViewById(R.id.btnPlay).setOnClickListener(v -> onPlayClicked(v));

        return view;
    }
}
