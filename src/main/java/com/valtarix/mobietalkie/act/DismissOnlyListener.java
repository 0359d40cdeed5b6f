package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

/**
 * Just dismisses the dialog.
 */
final class DismissOnlyListener implements DialogInterface.OnClickListener {
	public final void onClick(DialogInterface dialog, int paramInt) {
		dialog.dismiss();
	}
}
