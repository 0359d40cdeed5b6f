/*
 * Carries out the confirmed history clear: deletes offline message rows, shows a success toast and
 * reloads the activity's history list.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

final class ClearHistoryListener implements DialogInterface.OnClickListener
{
	private AddFriendHistoryActivity activity;
	
	ClearHistoryListener(AddFriendHistoryActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		BaseDatabase db = AssetDatabase.getInstance(activity);
		try{
			// Removes every row flagged 12, 13 or 14, and rows flagged 11 only when their fromid
			// is the current user's id.
			db.delete("MESSAGEOFFLINE", " flag in ( 12, 13, 14) or ( flag = 11 and fromid = " 
			+ ((MainApplication)activity.getApplication()).getCurrentUser().getUserid() + " ) ");
		}catch(Exception e){
			// On a failed delete no toast or reload happens; the finally block still closes the
			// database before the method returns.
			return;
		}finally{
			db.close();
		}
		Toast.makeText(activity, activity.getString(R.string.history_clear_history_success), Toast.LENGTH_SHORT).show();
		// Reloading after the database is closed lets the list show the remaining rows.
		activity.loadHistory();
	}
}
