/*
 * Date picker dialog titled with the card-expiry string that can hide its day field.
 * withoutDayPicker sets a flag and hides the day view at once through reflection. If the flag is
 * set before the dialog is created, onCreate also hides the view with id android:id/day. Both
 * routes swallow every exception, so if neither finds the view, the day field stays visible.
 */
package com.rensato;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import com.rensato.passenger.R;

import java.lang.reflect.Field;

public class FlywheelDatePickerDialog extends DatePickerDialog {

	private CharSequence title;
	private boolean mWithoutDay = false;

	public FlywheelDatePickerDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);

		title = context.getResources().getString(R.string.register_card_exp_title);
		setTitle(title);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (mWithoutDay) {
			removeDayPicker11();
		}
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// Re-applies the fixed title after the superclass handles the date change.
		setTitle(title);
	}

	public FlywheelDatePickerDialog withoutDayPicker() {
		mWithoutDay = true;
		removeDayPicker();
		return this;
	}

	// Hides the day field of the superclass's DatePicker via reflection
	private void removeDayPicker() {
		try {
			// Looks only at the direct superclass of the runtime class, which is DatePickerDialog
			// when this class is not subclassed.
			Class<?> superclass = getClass().getSuperclass();
			Field[] fields = superclass.getDeclaredFields();
			for (Field dateField : fields) {
				if (dateField.getName().equals("mDatePicker")) {
					dateField.setAccessible(true);
					DatePicker datePicker = (DatePicker) dateField.get(this);
					Field datePickerFields[] = dateField.getType().getDeclaredFields();
					for (Field datePickerField : datePickerFields) {
						// Either field name is accepted; if neither field exists, the day field
						// stays visible.
						if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
							datePickerField.setAccessible(true);
							Object dayPicker = datePickerField.get(datePicker);
							((View) dayPicker).setVisibility(View.GONE);
						}
					}
				}
			}

		} catch (Exception exception) {
		}
	}

	private void removeDayPicker11() {
		try {
			int daySpinnerId = getContext().getResources().getIdentifier("android:id/day", null, null);
			// getIdentifier returns 0 when no such id exists, and then the lookup is skipped.
			if (daySpinnerId != 0) {
				final View daySpinner = findViewById(daySpinnerId);
				if (daySpinner != null) {
					daySpinner.setVisibility(View.GONE);
				}
			}
		} catch (Exception exception) {
		}
	}
}
