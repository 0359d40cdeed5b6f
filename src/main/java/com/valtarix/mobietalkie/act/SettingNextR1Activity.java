/*
 * Shows one row that flips the "displaytype" preference between 1 and 2, the same preference the
 * SettingActivity spinner sets. Value 1 shows check2 and any other value shows checked2, and a tap
 * writes the opposite value and swaps the image to match.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class SettingNextR1Activity extends Activity implements
		View.OnClickListener {
	private RelativeLayout row1Layout;
	private TextView row1Text;
	private ImageView row1Image;

	// Click event
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_tv_settingnext_row1:
			// 1 becomes 2, and any other value becomes 1, so an unexpected stored value settles on
			// 1 after one tap.
			if (ClientSession.getIntPref("displaytype", this) == 1) {
				row1Image
						.setBackgroundResource(R.drawable.checked2);
				ClientSession.saveIntPref("displaytype", 2, this);
			} else {
				row1Image.setBackgroundResource(R.drawable.check2);
				ClientSession.saveIntPref("displaytype", 1, this);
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
		setContentView(R.layout.settingnextr1);

		row1Layout = (RelativeLayout) this
				.findViewById(R.id.rl_tv_settingnext_row1);
		row1Text = (TextView) this
				.findViewById(R.id.tv_settingnext_row1);
		row1Image = (ImageView) this
				.findViewById(R.id.iv_settingnextr1_row1);
		// Must agree with onClick: check2 means 1, checked2 means any other value.
		if (ClientSession.getIntPref("displaytype", this) == 1) {
			row1Image.setBackgroundResource(R.drawable.check2);
		} else {
			row1Image
					.setBackgroundResource(R.drawable.checked2);
		}
		row1Text.setText(R.string.settingnext_showway);
		row1Layout.setOnClickListener(this);
	}
}
