/*
 * Shows a dialog for editing a shared route's name, colour and line width, and hands the result to
 * the host activity through EditSharedRouteDialogListener. The values travel in the fragment
 * arguments, so onCreateDialog can rebuild them after recreation, and a colour chosen in
 * ColorPickerActivity is written back there as well. Typing a width and returning from the picker
 * both update the routeColor and routeWidth fields and redraw the preview line and colour circle.
 * Confirm then sends the sanitized name with those current fields. onAttach runs first in the
 * lifecycle and supplies the listener and the context used for intents and default values.
 */
package com.privilia.android.chinadriving.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.privilia.android.chinadriving.ColorPickerActivity;
import com.privilia.android.chinadriving.R;
import com.privilia.android.chinadriving.ChinaDrivingUtils;

/**
 * Fragment to edit the route name, color and width.
 *
 */
public class EditSharedRouteDialog extends DialogFragment {
    /**
     * The host activity implements this; onAttach casts the attached context to it, so any other
     * host throws ClassCastException.
     */
    public static interface EditSharedRouteDialogListener {
        void onRouteEdited(DialogFragment dialog, String newRouteName, int routeColor, int routeWidth);
    }


    /**
     * Working copies of the arguments: the width follows the last parseable text in the width
     * field, and the colour follows the last picker result.
     */
    private String routeName;
    private int routeColor;
    private int routeWidth;
    private EditSharedRouteDialogListener sListener; // Use this instance of the interface to deliver action events
    /**
     * Inflated in onCreateDialog; the update helpers look up their views in it, so they only work
     * after that point.
     */
    private View dialogView;
    /**
     * Set in onAttach and used to build the picker intent and to read the default line colour and
     * width.
     */
    private Context mContext;
    /**
     * Kept as a field because onActivityResult rewrites its text after the picker returns.
     */
    private EditText colorEt;


    /**
     * Used when the fragment is restored, e.g. after a rotation; the values come from the arguments.
     */
    public EditSharedRouteDialog() {
    }

    /**
     * The values also go into the arguments, because only the arguments survive when the system
     * recreates the fragment through the empty constructor.
     */
    public EditSharedRouteDialog(String routeName, int color, int width) {
        this.routeName = routeName;
        routeColor=color;
        routeWidth=width;
        Bundle args = new Bundle();
        args.putString("routeName", routeName);
        args.putInt("routeColor", color);
        args.putInt("routeWidth", width);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from the arguments rather than the fields, which hold only defaults after
        // recreation.
        routeName = requireArguments().getString("routeName");
        routeColor = requireArguments().getInt("routeColor");
        routeWidth = requireArguments().getInt("routeWidth");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater 调用requireActivity().getLayoutInflater()
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        //view of ui
        dialogView = inflater.inflate(R.layout.dialog_edit_shared_route, null);
        final EditText nameEt = dialogView.findViewById(R.id.etRouteName);
        final EditText widthEt = dialogView.findViewById(R.id.etRouteWidth);
        colorEt = dialogView.findViewById(R.id.etRouteColor);
        colorEt.setOnClickListener(this::launchColorPicker);

        widthEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text that is not a whole number, such as an empty field or a lone "-", leaves
                // routeWidth at its previous value, so the preview keeps the last valid width;
                // "-3" parses and shows the hint.
                try {
                    EditSharedRouteDialog.this.routeWidth = Integer.parseInt(s.toString());
                } catch (NumberFormatException e1) {
                    // just ignore
                }
                updateWidthPreview(EditSharedRouteDialog.this.routeWidth);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        //填内容
        nameEt.setText(routeName);
        // The colour appears as unsigned upper-case hexadecimal, so an opaque 0xFF3366CC shows as
        // FF3366CC inside route_color_text.
        colorEt.setText(getString(R.string.route_color_text, Integer.toHexString(routeColor).toUpperCase()));
        updateColorCircle(routeColor);

        // The watcher is already attached, so this setText also runs onTextChanged, which parses
        // the same value before the explicit preview update below.
        widthEt.setText(String.valueOf(routeWidth));
        updateWidthPreview(routeWidth);



        // Both buttons close the dialog, but only confirm reports to the listener; cancel leaves
        // the route unchanged.
        builder.setTitle(R.string.edit)
                .setView(dialogView)
                .setPositiveButton(R.string.confirm, (dlg, i) -> onConfirm(nameEt, dlg, i))
                .setNegativeButton(R.string.cancel, (dlg, i) -> dlg.dismiss());

        return builder.create();
    }

    private void onConfirm(EditText etRouteName, DialogInterface dlg, int i) {
        // Only the name is sanitized; colour and width are reported exactly as the fields hold
        // them, including a width outside 0 to 40 that showed the hint.
        String name = ChinaDrivingUtils.sanitizeText(etRouteName.getText().toString());
        routeName=name;
        sListener.onRouteEdited(EditSharedRouteDialog.this, name, routeColor, routeWidth);
    }

    private void launchColorPicker(View v) {
        Intent intent = new Intent(mContext, ColorPickerActivity.class);
        intent.putExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", routeColor);
        // Request code 126 is the one onActivityResult checks for. The picker receives the current
        // colour under the same extra key that it uses to return the new one.
        startActivityForResult( intent, 126);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        Log.d("ChinaDriving", "LPRA:onActivityResult---");
        // Results from other requests and cancelled picks are ignored.
        if (requestCode == 126 && resultCode == Activity.RESULT_OK) {
            // A result without the extra falls back to ChinaDrivingUtils.defaultRouteColor.
            int newColor = dataIntent.getIntExtra("com.privilia.android.chinadriving.intentExtraName_routeColor", ChinaDrivingUtils.defaultRouteColor);
            routeColor=newColor;
            // Storing the colour in the arguments keeps it if the dialog is recreated, since
            // onCreateDialog reloads from there.
            requireArguments().putInt("routeColor", newColor);
            colorEt.setText(getString(R.string.route_color_text, Integer.toHexString(newColor).toUpperCase()));
            updateColorCircle(routeColor);
            // The preview line is painted with routeColor, so it is redrawn at the unchanged
            // width.
            updateWidthPreview(routeWidth);
        }
    }



    private void updateColorCircle(int newColor) {
        ImageView ivColorCircle = dialogView.findViewById(R.id.ivColorCircle);
        // The cast requires ivColorCircle to hold a GradientDrawable; anything else throws
        // ClassCastException.
        GradientDrawable d = (GradientDrawable) ivColorCircle.getDrawable();
        // A colour of 0 counts as unset and is shown as the colour from
        // ChinaDrivingUtils.getRouteLineColor.
        if (newColor == 0)
            newColor = ChinaDrivingUtils.getRouteLineColor(mContext);
        d.setColor(newColor);
    }

    private void updateWidthPreview(int newWidth) {
        TextView tvWidthHint = dialogView.findViewById(R.id.tvRouteWidthHint);
        View vRoutePreview = dialogView.findViewById(R.id.vRouteLine);
        if (newWidth < 0 || newWidth > 40) {
            tvWidthHint.setVisibility(View.VISIBLE);
            vRoutePreview.setVisibility(View.GONE);
        } else {
            tvWidthHint.setVisibility(View.GONE);
            vRoutePreview.setVisibility(View.VISIBLE);

            // A width of 0 means the default from ChinaDrivingUtils.getRouteLineWidth; any other
            // value becomes the line height in pixels.
            int h = newWidth == 0 ? ChinaDrivingUtils.getRouteLineWidth(mContext) : newWidth;
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vRoutePreview.getLayoutParams();
            params.height = h;
            vRoutePreview.setLayoutParams(params);

            // Same rule as the circle: a colour of 0 is replaced by the default line colour.
            int c = routeColor == 0 ? ChinaDrivingUtils.getRouteLineColor(mContext) : routeColor;
            vRoutePreview.setBackgroundColor(c);
        }
    }




    // Override the Fragment.onAttach() method, and Make sure that the container activity has implemented the callback interface. If not, it throws an exception
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mContext=context;
        try {
            sListener = (EditSharedRouteDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(" must implement EditSharedRouteDialogListener");
        }
    }


}
