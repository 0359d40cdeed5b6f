/*
 * Records the country chosen in the search activity's spinner as that country's id, looked up by
 * position in activity.countries.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.AdapterView;

import com.valtarix.mobietalkie.database.entity.Country;

final class CountrySpinnerListener implements
		AdapterView.OnItemSelectedListener {
	private LookForFriendsNextActivity activity;

		CountrySpinnerListener(LookForFriendsNextActivity activity) {
		this.activity = activity;
	}

	public final void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		// Assumes the spinner's entries are in the same order as activity.countries.
		activity.countryId = ((Country) activity.countries.get(position)).getCountryid();
	}

	public final void onNothingSelected(AdapterView<?> arg0) {
	}
}
