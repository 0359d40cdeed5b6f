package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog.
 */
final class DismissClickListener2 implements android.content.DialogInterface.OnClickListener {
	
	DismissClickListener2() {
		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// dismiss does not trigger a cancel listener.
		dialog.dismiss();
	}
}
