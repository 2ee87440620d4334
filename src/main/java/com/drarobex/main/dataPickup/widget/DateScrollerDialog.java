/*
 * Shows a scrolling date picker as a bottom-anchored dialog and returns the chosen start and end
 * as epoch milliseconds. The nested Builder fills a DateConfig with the listener, the allowed
 * range, the initial start and end, and the style, and build() stores that config on a new dialog
 * before it is shown. When the dialog is created, the layout is inflated and wrapped in a
 * PickerView that reads the same config, so the config must be set first. The confirm button turns
 * the picker's fields into two Calendar times, hands them to the listener and dismisses; cancel
 * only dismisses.
 */
package com.drarobex.main.dataPickup.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.feilun.main.R;

import java.util.Calendar;

import unnamed.DateConfig;
import unnamed.DateRangeListener;
import unnamed.DateRangeType;
import unnamed.PickerView;
import unnamed.TimeHolder;

/**
 * 滑动选择日期 对话框
 */
public class DateScrollerDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Shared with the PickerView built in createContentView; it is null after a system
     * re-creation, and onCreate treats that as the signal to close.
     */
    public DateConfig config;
    public PickerView pickerView;

    /**
     * Start of the last submitted range in the device time zone, down to the minute.
     */
    public long startMillis;
    /**
     * End of the last submitted range; it always falls at midnight of the chosen day because no
     * time fields are read for it.
     */
    public long endMillis;

    public static DateScrollerDialog newInstance(DateConfig config) {
        return DateScrollerDialog.create(config);
    }

    public static DateScrollerDialog create(DateConfig config) {
        DateScrollerDialog dialog = new DateScrollerDialog();
        dialog.setConfig(config);
        return dialog;
    }

    /**
     * Each setter writes one DateConfig field and returns the builder so calls chain; fields never
     * set keep whatever DateConfig starts with.
     */
    public static class Builder {
        public DateConfig config;

        public Builder() {
            this.config = new DateConfig();
        }

        public DateScrollerDialog build() {
            return DateScrollerDialog.newInstance(config);
        }

        public Builder setListener(DateRangeListener listener) {
            config.listener = listener;
            return this;
        }

        /**
         * The bounds of the selectable range, kept as the config's minimum and maximum.
         */
        public Builder setTimeRange(long start, long end) {
            config.minTime = new TimeHolder(start);
            config.maxTime = new TimeHolder(end);
            return this;
        }

        public Builder setStartTime(long start) {
            config.startTime = new TimeHolder(start);
            return this;
        }

        public Builder setEndTime(long end) {
            config.endTime = new TimeHolder(end);
            return this;
        }

        public Builder setStyle(DateRangeType dateRangeType) {
            config.type = dateRangeType;
            return this;
        }
    }

    /**
     * 创建需要显示的内容
     * 装载 相应的 xml 资源信息
     */
    public final View createContentView() {
        // Inflated without a parent; width, height and gravity are set on the dialog window later,
        // in onResume.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.timepicker_layout, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_sure).setOnClickListener(this);
        // submitSelectedDate reads every value from this PickerView, so confirming only works once
        // this method has run.
        pickerView = new PickerView(view, config);
        return view;
    }

    public final void setConfig(DateConfig config) {
        this.config = config;
    }

    /**
     * 计算选中的起止时间并回调监听器
     */
    public final void submitSelectedDate() {
        int start_year = pickerView.getStartYear();
        int start_month = pickerView.getStartMonth();
        int start_day = pickerView.getStartDay();
        int start_hour = pickerView.getStartHour();
        int start_minute = pickerView.getStartMinute();

        Calendar calendarStart = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds; without it the current
        // time's seconds would leak into the result.
        calendarStart.clear();
        calendarStart.set(Calendar.YEAR, start_year);
        // The picker gives 1-based months and Calendar counts from 0, so picker month 3 is stored
        // as 2.
        calendarStart.set(Calendar.MONTH, start_month - 1);
        calendarStart.set(Calendar.DATE, start_day);
        calendarStart.set(Calendar.HOUR_OF_DAY, start_hour);
        calendarStart.set(Calendar.MINUTE, start_minute);
        startMillis = calendarStart.getTimeInMillis();

        int end_year = pickerView.getEndYear();
        int end_month = pickerView.getEndMonth();
        int end_day = pickerView.getEndDay();

        Calendar calendarEnd = Calendar.getInstance();
        calendarEnd.clear();
        calendarEnd.set(Calendar.YEAR, end_year);
        calendarEnd.set(Calendar.MONTH, end_month - 1);
        calendarEnd.set(Calendar.DATE, end_day);
        // After clear(), only year, month and day are set here, so the hour and minute of the end
        // are both 0.
        endMillis = calendarEnd.getTimeInMillis();
        // The listener is optional; the dialog closes whether or not one is set, and the listener
        // gets this dialog before it is dismissed.
        DateRangeListener listener = config.listener;
        if (listener != null) {
            listener.onDateSelected(this, startMillis, endMillis);
        }
        this.dismiss();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_cancel) {
            this.dismiss();
        } else if (id == R.id.tv_sure) {
            submitSelectedDate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (config == null) {
            // Re-created by the system: the settings and the listener are gone, so the dialog closes.
            setShowsDialog(false);
            // Turning off showsDialog before dismissing keeps the fragment from building a dialog,
            // which would call createContentView with a null config.
            dismiss();
            return;
        }
        // This setting goes on the host activity's window, not the dialog's.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog has no title bar, and both the back key and a touch outside it close it.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog_default);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(createContentView());
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The window exists by resume time; it is stretched to full width, takes the content's
        // height and is pinned to the bottom edge.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }
}
