/*
 * Stand-in for the SlideDateTimePicker library, which no package registry serves here.
 * Only what the app calls: a builder, and a dialog with a date picker, a time picker and an OK
 * button that starts at the initial date and hands the chosen date and time to the listener.
 */
package com.github.jjobes.slidedatetimepicker;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Calendar;
import java.util.Date;

public class SlideDateTimePicker {

    public static final String TAG = "slideDateTimePicker";

    private final FragmentManager fragmentManager;
    private SlideDateTimeListener listener;
    private Date initialDate;
    private int indicatorColor;

    private SlideDateTimePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setInitialDate(Date initialDate) {
        this.initialDate = initialDate;
    }

    public void show() {
        PickerDialog dialog = new PickerDialog();
        dialog.picker = this;
        dialog.show(fragmentManager, TAG);
    }

    public static class Builder {

        private final SlideDateTimePicker picker;

        public Builder(FragmentManager fragmentManager) {
            picker = new SlideDateTimePicker(fragmentManager);
        }

        public Builder setListener(SlideDateTimeListener listener) {
            picker.listener = listener;
            return this;
        }

        public Builder setIndicatorColor(int indicatorColor) {
            picker.indicatorColor = indicatorColor;
            return this;
        }

        public Builder setInitialDate(Date initialDate) {
            picker.initialDate = initialDate;
            return this;
        }

        public SlideDateTimePicker build() {
            return picker;
        }
    }

    public static class PickerDialog extends DialogFragment {

        private SlideDateTimePicker picker;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final Calendar calendar = Calendar.getInstance();
            if (picker.initialDate != null) calendar.setTime(picker.initialDate);

            final DatePicker datePicker = new DatePicker(getContext());
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            final TimePicker timePicker = new TimePicker(getContext());
            // The clock is always in 24-hour mode in this stub, while the library lets the builder
            // choose 12- or 24-hour time and otherwise follows the device setting.
            timePicker.setIs24HourView(true);
            timePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(calendar.get(Calendar.MINUTE));

            Button ok = new Button(getContext());
            ok.setText(android.R.string.ok);
            // The indicator colour only tints the OK button text here, since this stub has no
            // sliding tabs; in the library it colours the tab indicator.
            ok.setTextColor(picker.indicatorColor);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                            timePicker.getHour(), timePicker.getMinute(), 0);
                    dismiss();
                    if (picker.listener != null) picker.listener.onDateTimeSet(calendar.getTime());
                }
            });

            LinearLayout layout = new LinearLayout(getContext());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(datePicker);
            layout.addView(timePicker);
            layout.addView(ok);
            ScrollView scrollView = new ScrollView(getContext());
            scrollView.addView(layout);
            return scrollView;
        }
    }
}
