// Stand-in for the slide date-time picker library's SlideDateTimePicker and its Builder
// (com.github.jjobes.slidedatetimepicker), written from this project's callers: a dialog with a
// DatePicker and a TimePicker set to the initial date; OK reports the picked date and time to the
// listener, Cancel reports the cancel.
package com.github.jjobes.slidedatetimepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

/**
 * A DialogFragment itself in this stub, whereas the library's SlideDateTimePicker is a plain class
 * that builds and shows a separate dialog fragment.
 */
public class SlideDateTimePicker extends DialogFragment {

    private static final String ARG_INITIAL_DATE = "initialDate";
    private static final String TAG = "SlideDateTimePicker";

    private FragmentManager fragmentManager;
    private SlideDateTimeListener listener;

    /** For the FragmentManager only; use the Builder. */
    public SlideDateTimePicker() {
    }

    /**
     * Shows the dialog even when no listener was set, while the library's show() throws a
     * NullPointerException in that case.
     */
    public void show() {
        show(fragmentManager, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(requireArguments().getLong(ARG_INITIAL_DATE));

        final DatePicker datePicker = new DatePicker(requireContext());
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        final TimePicker timePicker = new TimePicker(requireContext());
        timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()));
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        LinearLayout pickers = new LinearLayout(requireContext());
        pickers.setOrientation(LinearLayout.VERTICAL);
        pickers.addView(datePicker);
        pickers.addView(timePicker);
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(pickers);

        return new AlertDialog.Builder(requireContext())
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        if (listener != null) {
                            listener.onDateTimeSet(calendar.getTime());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onCancel(dialog);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // The listener is not kept when the system recreates the dialog.
        if (listener != null) {
            listener.onDateTimeCancel();
        }
    }

    public static class Builder {

        private final FragmentManager fragmentManager;
        private SlideDateTimeListener listener;
        private Date initialDate = new Date();

        public Builder(FragmentManager fragmentManager) {
            this.fragmentManager = fragmentManager;
        }

        public Builder setListener(SlideDateTimeListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            this.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            SlideDateTimePicker picker = new SlideDateTimePicker();
            Bundle args = new Bundle();
            args.putLong(ARG_INITIAL_DATE, initialDate.getTime());
            picker.setArguments(args);
            picker.fragmentManager = fragmentManager;
            picker.listener = listener;
            return picker;
        }
    }
}
