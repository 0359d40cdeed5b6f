/*
 * Collects an email address, checks that it is non-empty and matches a simple pattern, and asks
 * the server's sentpasswordmail.do to send a password mail. The HTTP post runs on a new thread,
 * and the reply is handled back on the UI thread through runOnUiThread, so toasts are shown from
 * the main thread. The reply is parsed as XML: success shows a reminder, a failed reply with
 * result code 3 shows a mail error, and any other failed reply shows a general error.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.StringReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.HttpUtil;

import org.xml.sax.InputSource;

public class FindPasswordActivity extends Activity implements View.OnClickListener {

	/**
	 * The same object as this activity, set in onCreate and used for the general error toast.
	 */
	private Context appContext;
	private EditText emailInput;
	private Button okButton;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_findpassword_ok:
			String userEmail=emailInput.getText().toString();
			// Stays true only when both checks pass; each failed check shows its own alert.
			boolean shouldSend=true;
			if(userEmail.equals("")){
				UserEditProfileActivity.showAlert(this, getString(R.string.register_emailnotnull));
				shouldSend=false;
			}
			else{
				Pattern emailValidator = Pattern.compile("^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
				Matcher emailMatcher=emailValidator.matcher(userEmail);
				if(!emailMatcher.matches()){
					UserEditProfileActivity.showAlert(this, getString(R.string.register_emailinvalid));
					shouldSend=false;
				}
			}
			if(shouldSend){
				// Country code of the device locale, such as "US", sent as userlocale.
				String userLocale=this.getResources().getConfiguration().locale.getCountry();
				HashMap<String, String> postForm = new HashMap<String, String>();
				postForm.put("address", "sentpasswordmail.do");
				postForm.put("userlocale",userLocale);
				postForm.put("email", emailInput.getText().toString());
				new Thread() {
					@Override
					public void run() {
				// This call blocks, so it runs on the new thread, and its result is then handed to
				// runOnUiThread.
				final String emailStatus = HttpUtil.postForm(postForm);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
				if (emailStatus == null) {
					Toast.makeText(FindPasswordActivity.this, R.string.register_connecterror, Toast.LENGTH_SHORT).show();
				}
				else {
					StringReader xmlReader= new StringReader(emailStatus);
					InputSource xmlSource= new InputSource(xmlReader);
					XmlParser xmlParser=new XmlParser(xmlSource,new ReflectiveXmlHandler(User.class.getName()));
					// Result values other than success and failed show nothing.
					if(xmlParser.getResult().compareTo("success")==0){		
						Toast.makeText(FindPasswordActivity.this, getString(R.string.findpassword_reminder), Toast.LENGTH_SHORT).show();
					}
					else if(xmlParser.getResult().compareTo("failed")==0)
					{
						if("3".equals(xmlParser.getResultCode())){
							Toast.makeText(FindPasswordActivity.this,getString(R.string.userprofile_mailerror), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(appContext, appContext.getString(R.string.findpassword_error), Toast.LENGTH_SHORT).show();
						}
					}
				}				
					}
				});
					}
				}.start();
				
			}
			break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		this.appContext = this;
		setContentView(R.layout.findpassword);
		this.emailInput=(EditText)this.findViewById(R.id.et_findpassword_email);
		this.okButton=(Button)this.findViewById(R.id.btn_findpassword_ok);
		this.okButton.setOnClickListener(this);
		
	}

}
