/*
 * Writes the picked date into birthdayText as year/month/day, with month and day passed through
 * toTwoDigits.
 */
package com.valtarix.mobietalkie.act;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class UserEditProfileDateSetListener implements DatePickerDialog.OnDateSetListener {
	
	private UserEditProfileActivity activity;

	UserEditProfileDateSetListener(UserEditProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int date) {
		// DatePicker months start at 0 for January, hence month + 1.
		activity.birthdayText.setText(year + "/"
				+ UserEditProfileActivity.toTwoDigits((month + 1)) + "/"
				+ UserEditProfileActivity.toTwoDigits(date));
	}
}
