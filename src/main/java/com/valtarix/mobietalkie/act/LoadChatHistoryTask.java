/*
 * Loads one page of stored messages between selfId and peerId from the asset database and puts
 * them before the messages already shown. It reads page, selfId and peerId from MessageActivity
 * and writes rowCount back. It hides the more button when the page comes back short.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;

import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.widget.ChatMessage;

import java.util.ArrayList;

final class LoadChatHistoryTask implements Runnable {

    private MessageActivity activity;

        LoadChatHistoryTask(MessageActivity activity) {
        this.activity = activity;
    }

	public final void run() {
	    String strSelectSql;
	    String[] arrStrValue;
		ArrayList<ChatMessage> localArrayList = new ArrayList<ChatMessage>();
		BaseDatabase db = AssetDatabase.getInstance(activity);

		try {
			try {
				// Both directions are merged and the newest rows are taken in descending time with
				// LIMIT offset,count. Flags 11 to 13 are then dropped and the page is put back in
				// time order. Because the filter runs after the limit, a page can hold fewer than
				// 10 rows.
				strSelectSql =  " select d.* from ("
					+ " select  c.*  from ("
							+ " select * from ("
								+ "select * from messageoffline "
								+ "where fromid = ? and toid = ? order by inserttime"
							+ ")    union all  "
							+ "select * from  ("
								+ "select * from messageoffline "
								+ "where fromid = ? and toid = ? order by inserttime"
							+ ")   "
						+ ") as c order by c.inserttime desc limit ?,? "
					+ ") as d where d.flag not in (11, 12, 13) order by d.inserttime " ;
				// offset and page size of 10 rows
				arrStrValue = new String[]{
						activity.selfId , activity.peerId , 
						activity.peerId , activity.selfId ,
						String.valueOf((activity.page-1)*10),  String.valueOf(10),
					};
					
				// For page 3 the offset is (3-1)*10 = 20, so the query skips the 20 newest
				// messages and takes the next 10.
				String[][] arrRet = db.query(strSelectSql, arrStrValue);
				activity.rowCount = arrRet.length;
				for (int i = 0; i < activity.rowCount; i++) {
					// Columns in ClientSession.messageColumnNames order: 2 is TOID, 4 is FROMID,
					// 5 is FROMUSERNAME, 7 is FLAG, 8 is MES and 9 is INSERTTIME.
					String toId = arrRet[i][2];
					String fromId = arrRet[i][4];
					String fromUsername = arrRet[i][5];
					byte flag = Byte.parseByte(arrRet[i][7]);
					String mes = arrRet[i][8];					
					String insertTime = arrRet[i][9];
					ChatMessage localChatMessage = null;
					// Messages from the peer show the peer's photo with side "0"; own ones show
					// the own avatar with side "1".
					if (toId.equals(activity.selfId) && fromId.equals(activity.peerId)) {
						localChatMessage = new ChatMessage(MessageActivity.getAvatar(fromId), fromUsername,
								mes, "0", insertTime, flag);
					} else if (toId.equals(activity.peerId) && fromId.equals(activity.selfId)) {
						localChatMessage = new ChatMessage(
								ClientSession.avatarBitmap, fromUsername, mes, "1", insertTime, flag);
					} else {
						// A row matching neither direction leaves a null message, which deactivate()
						// turns into an exception and silent return.
						localChatMessage = null;
					}
					localChatMessage.deactivate();
					localArrayList.add(localChatMessage);
				}
				// The older page goes first and the existing items follow it, so the list stays in
				// time order.
				localArrayList.addAll(activity.messageAdapter.getItems());
				activity.messageAdapter.clear();
				activity.messageAdapter.addItems(localArrayList);
				if (activity.rowCount < 10) {
					activity.moreButton.setVisibility(View.GONE);
				}
			} catch (Exception localException) {
				// Any failure skips the adapter refresh below, but the finally block still closes
				// the database.
				return;
			}
		} finally {
			db.close();
		}

		activity.listView.setAdapter(activity.messageAdapter);
		activity.messageAdapter.notifyDataSetChanged();
		// Scrolls to the item just after the loaded rows, which was the first one shown before,
		// and places it 10 pixels from the top.
		activity.listView.setSelectionFromTop(activity.rowCount, 10);
	}
}
