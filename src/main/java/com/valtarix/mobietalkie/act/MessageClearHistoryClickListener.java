/*
 * For each entry in ClientSession.historyList, deletes the MESSAGEOFFLINE rows sent either way
 * between that contact and the current user. It then empties messageAdapter and posts the
 * activity's refreshTask. The dialog is dismissed only after the whole run succeeds.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;

final class MessageClearHistoryClickListener implements
		android.content.DialogInterface.OnClickListener {

	private MessageActivity activity;

	MessageClearHistoryClickListener(MessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BaseDatabase mdb = AssetDatabase.getInstance(activity);
		try {

			for (int i = 0; i < ClientSession.historyList.size(); i++) {
				// findContactValue gives the value compared against the fromid and toid columns.
				String chatUserID = ClientSession
						.findContactValue(ClientSession.historyList.get(i));

				mdb.delete("MESSAGEOFFLINE", " fromid = " + chatUserID
						+ " and toid = "
						+ ((MainApplication) activity.getApplication()).getCurrentUser().getUserid());
				// The second delete covers messages the current user sent, so both sides of the
				// chat are removed.
				mdb.delete("MESSAGEOFFLINE", " toid = " + chatUserID
						+ " and fromid = "
						+ ((MainApplication) activity.getApplication()).getCurrentUser().getUserid());

			}
			// With an empty history nothing is cleared or refreshed.
			if (ClientSession.historyList.size() > 0) {
				activity.messageAdapter.clear();
				activity.handler.post(activity.refreshTask);
			}

		} catch (Exception e) {
			return;
		} finally {

			mdb.close();

		}

		dialog.dismiss();
	}
}
