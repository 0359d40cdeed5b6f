/*
 * Asks whether to remove a tapped recipient from the chat's recipient list. Confirming hands the
 * name to RemoveRecipientListener, and declining just dismisses the dialog.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class RecipientItemClickListener implements
		AdapterView.OnItemClickListener {
	final MessageActivity activity;

		RecipientItemClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> paramAdapterView,
			View paramView, final int position, long paramLong) {
		// The tapped position indexes ClientSession.historyList, whose entries are the recipient
		// names.
		final String strContent = ClientSession.historyList
				.get(position);
		// The dialog is built on ClientSession.appContext, not on the activity.
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(
				ClientSession.appContext);
		// The message is "<mes_delete1> <name> <mes_delete2>", with a space on each side of the
		// name, unlike the room member dialog.
		localBuilder.setMessage(new StringBuilder(String.valueOf(
				activity.getString(R.string.mes_delete1))).append(" ")
				.append(strContent).append(" ")
				.append(activity.getString(R.string.mes_delete2)).toString());
		localBuilder.setPositiveButton(
				activity.getString(R.string.mes_deleteok),
				new RemoveRecipientListener(this, strContent));
		localBuilder.setNegativeButton(
				activity.getString(R.string.mes_deleteno),
				new DismissDialogListener(this));
		localBuilder.show();
	}
}
