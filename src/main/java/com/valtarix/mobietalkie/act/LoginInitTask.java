/*
 * Creates the sign-in client on the login activity and starts its login, passing a profile
 * callback that holds this task.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.a.SignInClient;

final class LoginInitTask implements Runnable
{	
	final LoginActivity activity;
    
	LoginInitTask(LoginActivity activity)
	{
		this.activity = activity;
	}

	public void run() 
	{
		// Stored on the activity so LoginTask can log this client out before its own login.
		activity.signInClient = new SignInClient("YOUR_APP_ID");
    	activity.signInClient.login(activity, new MeProfileSessionCallback(this));
	}
}
