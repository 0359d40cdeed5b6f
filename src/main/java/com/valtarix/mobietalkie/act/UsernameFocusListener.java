/*
 * Checks a registration username with the server when its field loses focus. Whitespace is removed
 * from the field text. An empty result shows a toast and hides the check icon; anything else is
 * posted to checkuseravalid.do by HttpUtil.postForm on a worker thread. The reply is parsed as XML
 * on the UI thread and sets the check icon. Gaining focus changes nothing.
 */
package com.valtarix.mobietalkie.act;

import android.view.View;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.StringReader;
import java.util.HashMap;

import net.HttpUtil;

import org.xml.sax.InputSource;

final class UsernameFocusListener implements View.OnFocusChangeListener
{
    private RegisterActivity activity;

    UsernameFocusListener(RegisterActivity paramRegisterActivity)
    {
        this.activity = paramRegisterActivity;
    }

    public final void onFocusChange(View paramView, boolean hasFocus)
    {
        // Whitespace is stripped before the empty check, so a field of only spaces counts as
        // empty.
        String inputUserName = RegisterActivity.removeWhitespace(this.activity.usernameField.getText().toString());
        if (!hasFocus)
            if ("".equals(inputUserName))
            {
                Toast.makeText(this.activity, this.activity.getString(R.string.register_usernamenotnull), Toast.LENGTH_SHORT).show();
                this.activity.userCheckIcon.setVisibility(View.INVISIBLE);
            }
        	else
	        {
	        	
	                HashMap localHashMap = new HashMap();
	                localHashMap.put("address", "checkuseravalid.do");
	                localHashMap.put("username", inputUserName);
	                
	                // The HTTP call runs on a worker thread, and its answer is shown on the UI thread.
	                new Thread() {
	                    @Override
	                    public void run() {
	                final String str = HttpUtil.postForm(localHashMap);
	                activity.runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                // A null reply gives the connection-error toast and leaves the icon as it was.
	                if (str == null){
	                	Toast.makeText(activity, activity.getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
	                }
	                else{
	          
		            	StringReader localStringReader = new StringReader(str);
		                InputSource localInputSource = new InputSource(localStringReader);
		                // Parsing happens here on the UI thread, not on the worker thread.
		                XmlParser xmlParser = new XmlParser(localInputSource, new XmlDataHandler());
			              if (xmlParser.getResult() != null){
			                // A result of failed shows the validate icon, while success means the
			                // name already exists and gives a toast plus the invalidate icon; a
			                // null result or any other value changes nothing.
			                if (xmlParser.getResult().compareTo("failed") == 0){
			                  activity.userCheckIcon.setVisibility(View.VISIBLE);
			                  activity.userCheckIcon.setBackgroundResource(R.drawable.validate);
			                }
			                else{
			                	if (xmlParser.getResult().compareTo("success") == 0){
			  			          Toast.makeText(activity, activity.getString(R.string.register_usernameexists), Toast.LENGTH_SHORT).show();
			  			          activity.userCheckIcon.setVisibility(View.VISIBLE);
			  			          activity.userCheckIcon.setBackgroundResource(R.drawable.invalidate);
			
			                }
			                }
	                }
	                }
	                    }
	                });
	                    }
	                }.start();
        }
    }
}
