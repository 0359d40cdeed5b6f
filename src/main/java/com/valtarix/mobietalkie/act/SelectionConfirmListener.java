/*
 * Applies the language choices from the checklist dialog to the registration form, swapping the
 * language list and the empty-state text in and out of its layout.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class SelectionConfirmListener implements DialogInterface.OnClickListener
{

	private RegisterActivity activity;
	
	SelectionConfirmListener(RegisterActivity activity){
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		int listNum = 0;
		// The selection is rebuilt from scratch in languageNames order, taking each name whose
		// selectedLanguages flag is set.
		activity.languageSelection.clear();
		for(int i=0;i<activity.languageNames.length;i++){
			if(activity.selectedLanguages[i]){
				activity.languageSelection.add(activity.languageNames[i]);
				listNum++;
			}
		}
		// Both adapters are notified so the list and the checklist match the new selection.
		activity.languageAdapter.notifyDataSetChanged();
		activity.languageCheckAdapter.notifyDataSetChanged();
		// With at least one language the layout shows the list; with none it falls back to the
		// text view.
		if(listNum>0){
			activity.languageLayout.removeAllViews();
			activity.languageLayout.addView(activity.languageList);
			activity.languageLayout.invalidate();
		}else{
			activity.languageLayout.removeAllViews();
			activity.languageLayout.addView(activity.languageText);
			activity.languageLayout.invalidate();
		}
	}
}
