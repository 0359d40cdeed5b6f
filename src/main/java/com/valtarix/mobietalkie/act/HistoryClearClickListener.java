/*
 * Dialog button handler that empties the MESSAGEOFFLINE table and then confirms with a short
 * toast.
 */
package com.valtarix.mobietalkie.act;

import android.content.DialogInterface;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;

final class HistoryClearClickListener implements
		DialogInterface.OnClickListener {

	private HistoryActivity activity;

	HistoryClearClickListener(HistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		BaseDatabase mdb = AssetDatabase.getInstance(this.activity);
		try {
			// A null condition is passed, so no chat or user filter is applied to the delete.
			mdb.delete("MESSAGEOFFLINE", null);
		} catch (Exception e) {
			// On failure the method returns without the toast; the finally block still closes the
			// database.
			return;
		} finally {
			mdb.close();
		}

		Toast.makeText(this.activity,
				this.activity.getString(R.string.history_clear_history_success),
				Toast.LENGTH_SHORT).show();
	}
}
