/*
 * Opens the language checklist dialog for the registration screen, with an OK button that runs the
 * listener supplied at construction.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.valtarix.mobietalkie.R;

final class ShowAdapterDialogListener implements View.OnClickListener
{
	private RegisterActivity activity;
	private final DialogInterface.OnClickListener listener;
	
	ShowAdapterDialogListener(RegisterActivity activity, DialogInterface.OnClickListener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	public void onClick(View v) {
		// Refreshed first so the checklist reflects the current selections when shown.
		activity.languageCheckAdapter.notifyDataSetChanged();
							
		AlertDialog helperListDialog = new AlertDialog.Builder(activity)
									.setPositiveButton(R.string.ok, listener)
									.setAdapter(activity.languageCheckAdapter, null)
									.create();
		helperListDialog.show();
	}
}
