/*
 * About screen with a linkified website text plus tappable phone and email views. onCreate records
 * this activity as the session context and routes both views to onClick, which switches on the
 * clicked view id to open the dialer or an email composer.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

public class AboutActivity extends Activity implements View.OnClickListener {
	private TextView ban;
	private TextView email;
	private TextView phone;
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.phone:
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			Uri tel = Uri.parse("tel:5550100");		
			startActivity(new Intent(Intent.ACTION_DIAL,tel));
			break;
		case R.id.email:
			String[] mailto = { "support@mail.example" };
			// ACTION_SEND carries the recipient array, body and subject as extras; any other view
			// id falls through to the default branch and does nothing.
			Intent mailIntent = new Intent(Intent.ACTION_SEND);
			mailIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
			mailIntent.putExtra(Intent.EXTRA_TEXT, "邮件正文");// 正文
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, "邮件主题");// 主题
			mailIntent.setType("text/email");
			startActivity(mailIntent);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.about);
		
		ClientSession.appContext = this;
		
		ban = (TextView)findViewById(R.id.ban);
		email = (TextView)findViewById(R.id.email);
		phone = (TextView)findViewById(R.id.phone);
		
		// The mask must be set before setText, because TextView applies auto-linking when the text
		// is assigned.
		ban.setAutoLinkMask(Linkify.PHONE_NUMBERS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES | Linkify.WEB_URLS);
		ban.setText(this.getString(R.string.about_website));
		email.setOnClickListener(this);
		phone.setOnClickListener(this);
	}
}
