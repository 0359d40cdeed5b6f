/*
 * Lets the user switch message-history recording on or off, clear the history after a confirmation
 * dialog, and export it as text files. The recording switch is an int preference under
 * "recordhistory", read and written through ClientSession. onCreate shows its check image and
 * onClick flips it. Export reads the conversation partners from the messageoffline table of the
 * AssetDatabase and writes one UTF-8 file per partner into a folder named after the current user.
 * A toast then reports success or failure.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class HistoryActivity extends Activity implements OnClickListener{
	private RelativeLayout recordHistoryRow;
	private RelativeLayout clearHistoryRow;
	private RelativeLayout exportHistoryRow;
	
	/**
	 * Mirrors the "recordhistory" preference: check2 when the stored value is 0, checked2 for any
	 * other value.
	 */
	private ImageView recordHistoryCheck;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each screen here stores itself in the static ClientSession.appContext as it is created,
		// so that field points at the most recently created activity.
		ClientSession.appContext = this;
		setContentView(R.layout.history);
		
		recordHistoryRow = (RelativeLayout) findViewById(R.id.rl_btn_history_row1);
		clearHistoryRow = (RelativeLayout) findViewById(R.id.rl_btn_history_row2);
		exportHistoryRow = (RelativeLayout) findViewById(R.id.rl_btn_history_row3);
		
		recordHistoryCheck = (ImageView)findViewById(R.id.iv_history_row1);
		
		int isRecordHistory = ClientSession.getIntPref("recordhistory", HistoryActivity.this);
		
		if (isRecordHistory == 0) {
			recordHistoryCheck.setBackgroundResource(R.drawable.check2);
		} else {
			recordHistoryCheck.setBackgroundResource(R.drawable.checked2);
		}
		
		recordHistoryRow.setOnClickListener(this);
		clearHistoryRow.setOnClickListener(this);
		exportHistoryRow.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.rl_btn_history_row1:
			// The preference is read again on every tap rather than cached, so the toggle always
			// follows the stored value: 0 becomes 1, and any other value becomes 0.
			int isRecordHistory = ClientSession.getIntPref("recordhistory", HistoryActivity.this);
			if (isRecordHistory == 0) {
				ClientSession.saveIntPref("recordhistory", 1, HistoryActivity.this);
				recordHistoryCheck.setBackgroundResource(R.drawable.checked2);
				
			} else {
				ClientSession.saveIntPref("recordhistory", 0, HistoryActivity.this);
				recordHistoryCheck.setBackgroundResource(R.drawable.check2);
			}
			break;
		case R.id.rl_btn_history_row2:
			// Nothing is cleared here; the activity is handed to HistoryClearClickListener for OK
			// and to HistoryNoOpClickListener for Cancel.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.history_r_u_sure_to_clear_history))
					.setPositiveButton(getString(R.string.ok), new HistoryClearClickListener(HistoryActivity.this))
					.setNegativeButton(getString(R.string.cancel), new HistoryNoOpClickListener(HistoryActivity.this)).create()
					.show();
			break;
		case R.id.rl_btn_history_row3:
			exportHistory();
			break;
		}
	}
	
	private void exportHistory() {
		// Target folder is /sdcard/MobieTalkie/history/ plus the current username; it is created
		// with any missing parents before any file is opened.
		File file = new File("/sdcard/MobieTalkie/history/"
				+ ((MainApplication) getApplication()).getCurrentUser().getUsername());
		if (!file.exists()) {
			file.mkdirs();
		}
		
		FileOutputStream fOut = null;
		OutputStreamWriter osw = null;
		BaseDatabase bd = AssetDatabase.getInstance(HistoryActivity.this);
		
		// Both directions are unioned so a partner appears whether they sent or received, and
		// DISTINCT collapses repeats. Example: rows 7→9 and 9→7 with current user 7 yield (9,
		// name9) twice and (7, name7), and the WHERE and DISTINCT leave one pair (9, name9).
		String queryTagetSql = "select distinct m.toid,m.tousername from (select toid,tousername from messageoffline union all select fromid,fromusername from messageoffline ) m "
				+ "where m.toid <> "
				+ ((MainApplication) getApplication()).getCurrentUser().getUserid();
		
		try {
			String arr[][] = bd.queryPairs(queryTagetSql);
			for (int i = 0; i < arr.length; i++) {
				// friend events are stored without the friend's id; their pair would overwrite the conversation's file
				if ("".equals(arr[i][0])) {
					continue;
				}
				// The two inner selects fetch current user→partner and partner→current user
				// messages; the outer ORDER BY puts the merged set back in ascending inserttime,
				// so files read oldest first. Parameters bind in order: me, partner, partner, me.
				String selectSql = " select d.* from ( "+
					"select  c.*  from ( "+
										"select * from (select * from messageoffline where fromid = ? and toid = ? order by inserttime) "+ 
										"   union all " +
									" select * from "+
										" (select * from messageoffline where fromid = ? and toid = ? order by inserttime) " +
									"  ) as c order by c.inserttime desc) as d order by d.inserttime ";
				// One file per partner name, e.g. bob.txt; writing again replaces the previous
				// export.
				File historyFile = new File("/sdcard/MobieTalkie/history/"+ ((MainApplication) getApplication()).getCurrentUser().getUsername(), arr[i][1] + ".txt");
				// A partner name whose canonical path falls outside the user folder, such as one
				// containing "../", is skipped rather than written.
				if (!isInsideFolder(file, historyFile)) {
					continue;
				}
				// fOut and osw keep only the latest partner's streams so the finally block can
				// close them if a write throws; earlier ones were already closed through
				// bw.close().
				fOut = new FileOutputStream(historyFile);
				osw = new OutputStreamWriter(fOut, "UTF-8");
				BufferedWriter bw = new BufferedWriter(osw);
				String content[][] = bd.query(selectSql, new String[] {((MainApplication) getApplication()).getCurrentUser().getUserid(), arr[i][0], arr[i][0], ((MainApplication) getApplication()).getCurrentUser().getUserid() });
				for (String[] row:content) {
					// These positions follow the column order of messageoffline, since the query
					// selects d.*; adding or reordering columns shifts them.
					String fromUsername = row[5];
					String toUsername = row[3];
					String text = row[8];
					String inserttime = row[9];
					// Each message becomes a header and a body, e.g. "alice To bob
					// :\t(<inserttime>)\r\nhello\r\n\r\n".
					bw.write(fromUsername + " To " + toUsername + " :\t(" 
						+ inserttime + ")" + "\r\n" 
						+ text + "\r\n\r\n");
				}
				bw.close();
			}
		} catch (Exception e) {
			// Any failure, including a query error or the IOException from isInsideFolder, shows
			// this toast and returns before the success toast; finally still runs.
			Toast.makeText(HistoryActivity.this,  getString(R.string.history_export_failed), Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (osw != null) {
				try {
					osw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if (fOut != null) {
				try {
					fOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// The database instance is closed after every export attempt, successful or not.
			bd.close();
		}
		Toast.makeText(HistoryActivity.this, getString(R.string.history_all_the_message_are_exported_to) + "/sdcard/MobieTalkie/history/"
				+ ((MainApplication) getApplication()).getCurrentUser().getUsername() + getString(R.string.history_in_directory), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Canonical paths resolve "." and ".." before comparing. The appended separator stops prefix
	 * matches between sibling folders: /x/bob2/a.txt does not start with "/x/bob/". Failures to
	 * resolve throw IOException.
	 */
	private static boolean isInsideFolder(File folder, File candidate) throws IOException {
		String base = folder.getCanonicalPath() + File.separator;
		return candidate.getCanonicalPath().startsWith(base);
	}
	
}
