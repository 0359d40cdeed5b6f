/*
 * Opens a confirm dialog when a room member row is tapped. Confirming hands the member's name to
 * RemoveMemberListener, and declining goes to DeleteItemCancelListener.
 */
package com.valtarix.mobietalkie.act;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

final class DeleteItemClickListener implements
		AdapterView.OnItemClickListener {
	final RoomChatActivity activity;

		DeleteItemClickListener(RoomChatActivity activity) {
		this.activity = activity;
	}

	public final void onItemClick(AdapterView<?> paramAdapterView,View paramView, final int position, long paramLong) {
		// The name is read from ClientSession.chatList at the tapped position, so that list must
		// be the one backing this view and must not be null.
		final String memberName = ClientSession.chatList.get(position).getName();
		AlertDialog.Builder localBuilder = new AlertDialog.Builder(activity);
		// The message is "<mes_delete1><name><mes_delete2>" with no added spaces.
		localBuilder.setMessage(new StringBuilder(String.valueOf(
				activity.getString(R.string.mes_delete1))).append(memberName)
				.append(activity.getString(R.string.mes_delete2)).toString());
		localBuilder.setPositiveButton(
				activity.getString(R.string.mes_deleteok),
				new RemoveMemberListener(this, memberName));
		localBuilder.setNegativeButton(
				activity.getString(R.string.mes_deleteno),
				new DeleteItemCancelListener(this));
		localBuilder.show();
	}
}
