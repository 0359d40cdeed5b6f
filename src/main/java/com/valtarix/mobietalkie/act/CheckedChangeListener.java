package com.valtarix.mobietalkie.act;

import android.widget.CompoundButton;

/**
 * Mirrors a language checkbox into selectedLanguages at this row's position.
 */
final class CheckedChangeListener implements
		CompoundButton.OnCheckedChangeListener {
	private RegisterLanguageCheckAdapter adapter;
	private final int position;

		CheckedChangeListener(RegisterLanguageCheckAdapter adapter, int paramInt) {
		this.adapter = adapter;
		this.position = paramInt;
	}

	public final void onCheckedChanged(CompoundButton view, boolean onOff) {

		// position must be within selectedLanguages.
		this.adapter.activity.selectedLanguages[this.position] = onOff;
	}
}
