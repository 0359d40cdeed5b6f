/*
 * Shows three notification switches that each flip one int preference, "newMsgNotice",
 * "soundNotice" or "shaked", between 1 and 2. onCreate shows checked2 for 2 or -1 and check2 for
 * any other value. A tap writes the opposite value and swaps the image to match, so the preference
 * and the picture stay in step without reloading.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class SettingNextActivity extends Activity implements View.OnClickListener {
	private RelativeLayout row2Layout;
	private RelativeLayout row3Layout;
	private ImageView row1Image;
	private ImageView row2Image;
	private ImageView row3Image;

	// Click event
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_btn_settingnext_row1:
			// 1 flips to 2 and shows checked2. Any other value, -1 included, flips to 1 and shows
			// check2.
			if (ClientSession.getIntPref("newMsgNotice", this) == 1) {
				row1Image
						.setBackgroundResource(R.drawable.checked2);
				ClientSession.saveIntPref("newMsgNotice", 2, this);
			} else {
				row1Image
						.setBackgroundResource(R.drawable.check2);
				ClientSession.saveIntPref("newMsgNotice", 1, this);
			}
			break;
		case R.id.rl_btn_settingnext_row2:
			if (ClientSession.getIntPref("soundNotice", this) == 1) {
				row2Image
						.setBackgroundResource(R.drawable.checked2);
				ClientSession.saveIntPref("soundNotice", 2, this);
			} else {
				row2Image
						.setBackgroundResource(R.drawable.check2);
				ClientSession.saveIntPref("soundNotice", 1, this);
			}
			break;
		case R.id.rl_btn_settingnext_row3:
			if (ClientSession.getIntPref("shaked", this) == 1) {
				row3Image
						.setBackgroundResource(R.drawable.checked2);
				ClientSession.saveIntPref("shaked", 2, this);
			} else {
				row3Image
						.setBackgroundResource(R.drawable.check2);
				ClientSession.saveIntPref("shaked", 1, this);
			}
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
		setContentView(R.layout.settingnext);

		row2Layout = (RelativeLayout) this
				.findViewById(R.id.rl_btn_settingnext_row2);
		row3Layout = (RelativeLayout) this
				.findViewById(R.id.rl_btn_settingnext_row3);
		row1Image = (ImageView) this.findViewById(R.id.iv_settingnext_row1);
		row2Image = (ImageView) this.findViewById(R.id.iv_settingnext_row2);
		row3Image = (ImageView) this.findViewById(R.id.iv_settingnext_row3);
		// -1 is shown the same as 2, which matches onClick: both are values whose next tap writes
		// 1.
		if (ClientSession.getIntPref("newMsgNotice", this) == -1) {
			row1Image.setBackgroundResource(R.drawable.checked2);
		} else if (ClientSession.getIntPref("newMsgNotice", this) == 2) {
			row1Image
					.setBackgroundResource(R.drawable.checked2);
		} else {
			row1Image
					.setBackgroundResource(R.drawable.check2);
		}
		if (ClientSession.getIntPref("soundNotice", this) == -1) {
			row2Image.setBackgroundResource(R.drawable.checked2);
		} else if (ClientSession.getIntPref("soundNotice", this) == 2) {
			row2Image
					.setBackgroundResource(R.drawable.checked2);
		} else {
			row2Image
					.setBackgroundResource(R.drawable.check2);
		}
		if (ClientSession.getIntPref("shaked", this) == -1) {
			row3Image
			.setBackgroundResource(R.drawable.checked2);
		} else if (ClientSession.getIntPref("shaked", this) == 2) {
			row3Image
					.setBackgroundResource(R.drawable.checked2);
		} else {
			row3Image.setBackgroundResource(R.drawable.check2);
		}
		// Each row toggles its own pref through onClick.
		this.findViewById(R.id.rl_btn_settingnext_row1).setOnClickListener(this);
		row2Layout.setOnClickListener(this);
		row3Layout.setOnClickListener(this);
	}
}
