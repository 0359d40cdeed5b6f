/*
 * Runs the username and password login against the server. It first logs out any sign-in client
 * left on the activity, then checks the session connection, posts a login form and parses the XML
 * reply with a User-based handler. On success the parsed result goes to the activity, login info
 * is saved and MainActivity opens; a null reply or a rejected result shows a toast. No connection,
 * or a result the activity rejects, schedules an exit.
 */
package com.valtarix.mobietalkie.act;

import android.content.Intent;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;

import net.HttpUtil;

import org.xml.sax.InputSource;

final class LoginTask implements Runnable
{	
	private LoginActivity activity;
	
	LoginTask(LoginActivity activity)
	{
		this.activity = activity;
	}

	public final void run() 
	{
		try 
		{
			// Logout errors are only printed, so the login below still goes ahead.
			if(activity.signInClient != null)
				activity.signInClient.logout(activity);
		}
		catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Without a connection no request is sent and the exit path runs instead.
		if(ClientSession.connect(activity))
		{
			HashMap<String, Object> params = new HashMap<String, Object>();
			// The form carries login.do under address, alongside the credentials and the app
			// version.
			params.put("address", "login.do");
			params.put("username", activity.username);
			params.put("password", activity.password);
			params.put("version", ClientSession.appVersion);
			
			String response = HttpUtil.postForm(params);
			
			// A null reply is treated as a server error.
			if(response == null)
			{
				//failed
				Toast.makeText(activity, activity.getString(R.string.login_servererror), Toast.LENGTH_SHORT).show();
			}else
			{
				StringReader stringReader = new StringReader(response);
				InputSource inputSource = new InputSource(stringReader);
				XmlParser xmlParser = new XmlParser(inputSource, new ReflectiveXmlHandler(User.class.getName()));
				
				// Results are matched exactly; a result other than success or failed produces no
				// feedback.
				if(xmlParser.getResult().compareTo("success") == 0)
				{
					if(!activity.handleLoginResult(xmlParser))
					{
						Toast.makeText(activity, activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
						// The exit is scheduled when handleLoginResult rejects a reply the server
						// marked as success.
						ClientSession.scheduleExit(activity, true);
						return;
					}
					
					// Login info is saved before the switch so MainActivity starts with it stored.
					ClientSession.saveLoginInfo(LoginActivity.autoLogin, activity);
					Intent intent = new Intent();
			    	intent.setClass(activity,MainActivity.class);
			    	// The state extra tells MainActivity it was opened from a fresh login.
			    	intent.putExtra("state", "login");

			    	activity.startActivity(intent);
					activity.finish();
				}else if(xmlParser.getResult().compareTo("failed") == 0)
				{
					// Codes 3 and 4 both show the generic fail toast and other codes show nothing;
					// a non-numeric code makes Integer.valueOf throw.
					switch(Integer.valueOf(xmlParser.getResultCode())){
						case 3:
							Toast.makeText(activity, activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
							break;
						case 4:
							Toast.makeText(activity, activity.getString(R.string.login_fail), Toast.LENGTH_SHORT).show();
							break;
					}
				}
			}
		}else
			ClientSession.scheduleExit(activity, true);
	}
}
