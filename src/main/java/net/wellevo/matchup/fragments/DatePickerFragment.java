/*
 * Shows the platform date picker and hands the chosen date on through the shared MainViewModel.
 * setDate stores the start date in the fragment arguments, so it must run before the fragment is
 * shown. onCreateDialog reads that date back, and the dialog calls onDateSet when the user
 * confirms.
 */
package net.wellevo.matchup.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

import net.wellevo.matchup.viewmodels.MainViewModel;

/**
 * Picks the birth date of the edit profile screen: opens on the date given with setDate (18 years
 * ago when none), allows no date in the future, and writes the picked day to the
 * EditProfileViewModel.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String ARG_DATE = "date";

    public void setDate(Date date) {
        // Keeps any arguments already set. setArguments throws once the fragment is active, so
        // this must run before the fragment is added.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        args.putLong(ARG_DATE, date.getTime());
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        if (getArguments() != null && getArguments().containsKey(ARG_DATE))
            calendar.setTimeInMillis(getArguments().getLong(ARG_DATE));
        else
            calendar.add(Calendar.YEAR, -18);

        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // Clears the time fields so the birth date is local midnight of the picked day, not
        // today's time of day. The month is zero-based, so 3 means April.
        calendar.clear();
        calendar.set(year, month, day);
        MainViewModel.getInstance().getEditProfileViewModel().setBirthdate(calendar.getTime());
    }
}
