/*
 * Button handler that dismisses its dialog for any button pressed, whichever one it was.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface paramDialogInterface,
			int paramInt) {
		paramDialogInterface.dismiss();
	}
}
