// Stand-in for SlyCalendarView's SlyCalendarDialog: a date dialog with one date picker ("From"), or
// two ("From", "To") unless single, each opening at today, and OK / Cancel. OK hands the picked
// days (midnight, local time; a reversed range is put in order) to the callback; Cancel or back
// calls onCancelled.
package ru.slybeaver.slycalendarview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

public class SlyCalendarDialog extends DialogFragment {
    private boolean mSingle = true;
    private boolean mFirstMonday = true;
    private Integer mBackgroundColor;
    private Integer mSelectedTextColor;
    private Callback mCallback;

    private DatePicker mDpFirst;
    private DatePicker mDpSecond;

    public SlyCalendarDialog setSingle(boolean single) {
        mSingle = single;
        return this;
    }

    public SlyCalendarDialog setFirstMonday(boolean firstMonday) {
        mFirstMonday = firstMonday;
        return this;
    }

    public SlyCalendarDialog setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    /** Colour of the "From" / "To" labels. */
    public SlyCalendarDialog setSelectedTextColor(int color) {
        mSelectedTextColor = color;
        return this;
    }

    public SlyCalendarDialog setCallback(Callback callback) {
        mCallback = callback;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (mBackgroundColor != null) {
            layout.setBackgroundColor(mBackgroundColor);
        }
        mDpFirst = addPicker(layout, "From");
        if (!mSingle) {
            mDpSecond = addPicker(layout, "To");
        }
        ScrollView scroll = new ScrollView(requireContext());
        scroll.addView(layout);

        return new AlertDialog.Builder(requireContext())
                .setView(scroll)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliverSelection();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mCallback != null) {
                            mCallback.onCancelled();
                        }
                    }
                })
                .create();
    }

    /** Back or a touch outside. */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (mCallback != null) {
            mCallback.onCancelled();
        }
    }

    private DatePicker addPicker(LinearLayout layout, String label) {
        TextView tv = new TextView(requireContext());
        tv.setText(label);
        if (mSelectedTextColor != null) {
            tv.setTextColor(mSelectedTextColor);
        }
        layout.addView(tv);
        // This stub picks each day with a platform DatePicker, unlike SlyCalendarView, which draws
        // its own month grid.
        DatePicker picker = new DatePicker(requireContext());
        picker.setFirstDayOfWeek(mFirstMonday ? Calendar.MONDAY : Calendar.SUNDAY);
        // opens at today, as the calendar does
        Calendar today = Calendar.getInstance();
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        layout.addView(picker);
        return picker;
    }

    private void deliverSelection() {
        if (mCallback == null) {
            return;
        }
        Calendar first = dayOf(mDpFirst);
        Calendar second = mDpSecond != null ? dayOf(mDpSecond) : null;
        if (second != null && second.before(first)) {
            Calendar earlier = second;
            second = first;
            first = earlier;
        }
        // No time of day is picked here, so hours and minutes are those of midnight.
        mCallback.onDataSelected(first, second, 0, 0);
    }

    private static Calendar dayOf(DatePicker picker) {
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return day;
    }

    public interface Callback {
        void onCancelled();

        void onDataSelected(Calendar firstDate, Calendar secondDate, int hours, int minutes);
    }
}
