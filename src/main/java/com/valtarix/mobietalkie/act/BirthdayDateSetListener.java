/*
 * Fills the registration screen's birthday field when a date is picked, writing the year unpadded,
 * then month and day each passed through RegisterActivity.formatTwoDigits, separated by slashes.
 */
package com.valtarix.mobietalkie.act;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

final class BirthdayDateSetListener implements DatePickerDialog.OnDateSetListener 
{

	private RegisterActivity activity;
	
	BirthdayDateSetListener(RegisterActivity activity){
		this.activity = activity;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// DatePicker months are zero-based, so March arrives as 2 and one is added before
		// formatting.
		activity.birthdayText.setText(year+"/"+RegisterActivity.formatTwoDigits(monthOfYear+1)+"/"+RegisterActivity.formatTwoDigits(dayOfMonth));
	}

}
