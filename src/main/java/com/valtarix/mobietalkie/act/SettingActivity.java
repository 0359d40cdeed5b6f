/*
 * Shows the settings menu. Each row opens another screen or a confirmation dialog through a single
 * onClick switch, and a spinner picks the display type stored in the "displaytype" int preference.
 * Logout and exit go through AlertDialogs whose buttons run LogoutClickListener,
 * ExitAppClickListener, or SettingCancelClickListener. The activity sets ClientSession.appContext
 * in onCreate and again in onResume, and reports its lifecycle to LifecycleTracker.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class SettingActivity extends Activity implements View.OnClickListener {

	private RelativeLayout logoutLayout;
	static boolean rememberPassword = false;
	private RelativeLayout feedbackLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout aboutLayout;
	private RelativeLayout resultShowLayout;
	private RelativeLayout recordLayout;
	private RelativeLayout changePasswordLayout;
	private RelativeLayout addFriendLayout;
	private RelativeLayout systemNoticeLayout;
	private RelativeLayout exitLayout;
	private Spinner displaySpinner;
	private ArrayAdapter displayAdapter;

	// Click event
	@Override
	public void onClick(View v) {
		Intent it = null;
		AlertDialog.Builder builder;
		switch (v.getId()) {
		case R.id.rl_btn_setting_change_password:
			it = new Intent();
			it.setClass(SettingActivity.this, ChangePasswordActivity.class);
			startActivity(it);
			break;
		case R.id.rl_btn_setting_logout:
			// Logout is not done directly; it runs only from the dialog's positive button.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(this.getString(R.string.setting_logout_title));
			builder.setPositiveButton(this.getString(R.string.ok),
					new LogoutClickListener(this));
			builder.setNegativeButton(this.getString(R.string.cancel),
					new SettingCancelClickListener(this));
			builder.show();
			break;
		case R.id.rl_setting_share:
			// Shares a fixed text through the system chooser, so the user picks the target app.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(
					Intent.EXTRA_TEXT,
					this.getString(R.string.setting_sharetext));
			intent.setType("text/*");
			startActivity(Intent.createChooser(intent, "Chooser"));
			break;
		case R.id.rl_setting_feedback:
			it = new Intent();
			it.setClass(SettingActivity.this, FeedbackActivity.class);
			startActivity(it);
			break;
		case R.id.rl_setting_findresultshow:
			it = new Intent();
			it.setClass(SettingActivity.this, SettingNextR1Activity.class);
			startActivity(it);
			break;
		case R.id.rl_setting_about:
			it = new Intent();
			it.setClass(SettingActivity.this, AboutActivity.class);
			startActivity(it);
			break;
		case R.id.rl_setting_record:
			it = new Intent();
			it.setClass(SettingActivity.this, HistoryActivity.class);
			startActivity(it);
			break;
		case R.id.rl_setting_exit:
			// This dialog is built on ClientSession.appContext instead of this. onCreate and
			// onResume set that field to this activity, so while this screen is showing it
			// normally refers here.
			builder = new AlertDialog.Builder(ClientSession.appContext);
			builder.setMessage(this.getString(R.string.main_exit));
			builder.setPositiveButton(this.getString(R.string.main_exityes),
					new ExitAppClickListener(this));
			builder.setNegativeButton(this.getString(R.string.main_exitno),
					new SettingCancelClickListener(this));
			builder.show();
			break;
		case R.id.rl_setting_addfriend:
			it = new Intent();
			it.setClass(SettingActivity.this, AddFriendHistoryActivity.class);
			startActivity(it);
			break;
		case R.id.rl_setting_systemNotice:
			it = new Intent();
			it.setClass(SettingActivity.this, SettingNextActivity.class);
			it.putExtra("settingState", 0);
			startActivity(it);
			break;
		default:
			break;
		}
	}

	// create activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		setContentView(R.layout.setting);
		displaySpinner = (Spinner) this
				.findViewById(R.id.sp_setting_displaytype);
		systemNoticeLayout = (RelativeLayout) this
				.findViewById(R.id.rl_setting_systemNotice);
		logoutLayout = (RelativeLayout) this
				.findViewById(R.id.rl_btn_setting_logout);
		recordLayout = (RelativeLayout) this
				.findViewById(R.id.rl_setting_record);
		addFriendLayout = (RelativeLayout) this
				.findViewById(R.id.rl_setting_addfriend);
		exitLayout = (RelativeLayout) this.findViewById(R.id.rl_setting_exit);
		resultShowLayout = (RelativeLayout) this
				.findViewById(R.id.rl_setting_findresultshow);
		aboutLayout = (RelativeLayout) this.findViewById(R.id.rl_setting_about);
		shareLayout = (RelativeLayout) this.findViewById(R.id.rl_setting_share);
		feedbackLayout = (RelativeLayout) this
				.findViewById(R.id.rl_setting_feedback);
		changePasswordLayout = (RelativeLayout) this
				.findViewById(R.id.rl_btn_setting_change_password);
		logoutLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);
		systemNoticeLayout.setOnClickListener(this);
		recordLayout.setOnClickListener(this);
		addFriendLayout.setOnClickListener(this);
		resultShowLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		shareLayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		changePasswordLayout.setOnClickListener(this);
		displayAdapter = ArrayAdapter.createFromResource(this,
				R.array.displaytype, android.R.layout.simple_spinner_item);
		displayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		displaySpinner.setAdapter(displayAdapter);
		// Preference value 1 selects position 0, and any other value selects position 1.
		if (ClientSession.getIntPref("displaytype", this) == 1) {
			displaySpinner.setSelection(0, false);
		} else {
			displaySpinner.setSelection(1, false);
		}
		// This call sets the position again to the preference minus one. For the values 1 and 2 it
		// agrees with the branch above (1→0, 2→1).
		displaySpinner.setSelection(
				ClientSession.getIntPref("displaytype", this) - 1, false);
		displaySpinner.setOnItemSelectedListener(new SettingSpinnerListener(
				this));
		LifecycleTracker.init(this);
		LifecycleTracker.start(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-registers this screen after returning from another one, so the exit dialog attaches
		// here.
		ClientSession.appContext = this;
		LifecycleTracker.onResume(this);
	}

}
