/*
 * Turns the checked boxes of the language dialog into two comma-separated strings:
 * selectedLanguage holds the names for display, and language holds codes made of "00" plus
 * index+1. For example, boxes 0 and 2 checked give "001,003".
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class UserEditProfileChoiceClickListener implements
		DialogInterface.OnClickListener {

	private UserEditProfileActivity activity;

	UserEditProfileChoiceClickListener(UserEditProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.selectedLanguage = "";
		activity.language = "";
		for (int j = 0; j < activity.languageNames.length; j++) {
			if (activity.languageChecked[j]) {
				activity.selectedLanguage += activity.languageNames[j] + ",";
				activity.language += "00" + String.valueOf(j + 1) + ",";
			}
		}

		// Drops the trailing comma; with nothing checked, both strings stay empty.
		if (!"".equals(activity.selectedLanguage)) {
			activity.selectedLanguage = activity.selectedLanguage.substring(0,
					activity.selectedLanguage.length() - 1);
			activity.language = activity.language.substring(0,
					activity.language.length() - 1);
		}
		activity.languageAdapter.notifyDataSetChanged();
		activity.languageText.setText(activity.selectedLanguage);
	}
}
