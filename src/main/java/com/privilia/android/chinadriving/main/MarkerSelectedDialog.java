package com.privilia.android.chinadriving.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

public class MarkerSelectedDialog extends DialogFragment {

    /**
     * Stored in onAttach and read later when the confirm button is pressed.
     */
    private Context context;

    /**
     * 选中确定按钮
     */
    private void onConfirm(CheckBox cbxMarker, DialogInterface dialog, int which) {
        // The preference is written only when the box is ticked, so an unticked confirm keeps the
        // earlier value.
        if(cbxMarker.isChecked())
            ChinaDrivingUtils.saveBooleanPref(context, "pref_show_marker_selected_dialog", false);
    }

    /**
     * 显示标记的对话框
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View customView = inflater.inflate(R.layout.dialog_marker_selected, null);
        // The lambda below captures this checkbox, so its state is read when the button is
        // clicked, not when the dialog is built.
        CheckBox cbxMarker = (CheckBox) customView.findViewById(R.id.cbxMarker);

        builder.setTitle(R.string.marker)
                .setView(customView)
                .setPositiveButton(R.string.confirm, (dialog, which)-> {onConfirm(cbxMarker, dialog, which);})
        ;
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }
}
