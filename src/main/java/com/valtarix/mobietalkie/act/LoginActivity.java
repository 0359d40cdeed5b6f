/*
 * Login screen: it collects a username and password, rejects empty values with a dialog, and posts
 * a login task to a Handler. The third-party sign-in button posts a separate task, and results
 * returned to this activity go to signInClient. A remembered username is restored from the
 * "walkiecalkie" preferences; the remember-user and auto-login toggles live in static flags.
 * handleLoginResult takes a parsed server reply, stores the first node as the current User on
 * MainApplication, fills a missing nickname, and downloads the avatar into ClientSession and onto
 * the SD card.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.a.SignInClient;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class LoginActivity extends Activity implements OnClickListener {
	
	/**
	 * Static, so the toggle is shared by every instance and kept while the process lives; this
	 * class never writes it to preferences.
	 */
	static boolean autoLogin;
	private EditText usernameInput;
	private EditText passwordInput;
	private ImageView autoLoginCheck;
	private ImageView rememberUserCheck;
	private TextView findPasswordText;
	private Button loginButton;
	private Button registerButton;
	private Button facebookLoginButton;
	/**
	 * Static and set to true only in onCreate's preference branch, so when the "code" branch runs
	 * it keeps whatever value the previous screen left.
	 */
	private static boolean rememberUser = false;
	Handler handler;
	
	private String scopePermissions = "get_user_info,get_user_profile,add_share,add_topic,list_album,upload_pic,add_album";
	
	private String appId = "YOUR_APP_ID";
	
	SignInClient signInClient;
	/**
	 * Both tasks are built with this activity when the instance is created, before onCreate runs.
	 * They execute on the main thread, because the Handler is created in onCreate without a
	 * Looper.
	 */
	Runnable loginRunnable = new LoginTask(this);
	private Runnable facebookLoginRunnable = new LoginInitTask(this);
	
	String username;
	String password;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		ClientSession.appContext = this;
		setContentView(R.layout.login);
		getWindow().setFormat(PixelFormat.RGBA_8888);
        
		ClientSession.disconnect(LoginActivity.this);
		
		handler = new Handler();
		
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		autoLoginCheck = (ImageView) findViewById(R.id.chkAutoLogin);
		rememberUserCheck = (ImageView) findViewById(R.id.chkRemUser);
		loginButton = (Button) findViewById(R.id.btnLogin);
		registerButton = (Button) findViewById(R.id.btn_register);
		facebookLoginButton = (Button) findViewById(R.id.btnfacebooklogin);
		findPasswordText = (TextView) findViewById(R.id.findPassword);
		// Wrapping the text in <u> underlines it so it reads as a link.
		findPasswordText.setText(Html.fromHtml("<u>"+getString(R.string.login_findPassword)+"</u>"));
		
		//Facebook登录按钮只在非中文语言使用
		if (!"zh".equals(Locale.getDefault().getLanguage()))
			facebookLoginButton.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		// A starting intent with code "0" prefills its "username" extra, and the stored
		// preferences are not read at all.
		if ("0".equals(intent.getStringExtra("code"))) {
			usernameInput.setText(intent.getStringExtra("username"));
		} else {
			SharedPreferences sp = getSharedPreferences("walkiecalkie",
					Context.MODE_PRIVATE);
			username = sp.getString("username", null);
			System.out.println("username   :  "+ username);
			System.out.println("1111  "+sp.getBoolean("remuser", false));
			//remember the user
			if (null != username&&sp.getBoolean("remuser", false)) {
				System.out.println("11111  username   :  "+ username);
				rememberUser = true;
				usernameInput.setText(username);
			}
		}
		//change check box's status by remember user 
		if (!rememberUser) {
			rememberUserCheck.setBackgroundResource(R.drawable.check);
		} else {
			rememberUserCheck.setBackgroundResource(R.drawable.checked);
		}

		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		facebookLoginButton.setOnClickListener(this);
		findPasswordText.setOnClickListener(this);
		autoLoginCheck.setOnClickListener(this);
		rememberUserCheck.setOnClickListener(this);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent){
		super.onActivityResult(requestCode, resultCode, intent);
		// Every activity result, whatever its request code, is passed to signInClient.
		signInClient.handleResult(requestCode, resultCode, intent);
	}
	
	
	@Override
	public void onBackPressed(){
		// Back does not just close this screen; it calls ClientSession.scheduleExit with false.
		ClientSession.scheduleExit(LoginActivity.this, false);
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.chkAutoLogin:
			if (!autoLogin) {
				autoLoginCheck.setBackgroundResource(R.drawable.checked);
				autoLogin = true;
			}else{
				autoLoginCheck.setBackgroundResource(R.drawable.check);
				autoLogin = false;
			}
			break;
		case R.id.chkRemUser:
			// Only the "remuser" flag is written here, with a synchronous commit; onCreate
			// restores a username only when both this flag and a stored "username" are present.
			SharedPreferences sp= getSharedPreferences("walkiecalkie", Context.MODE_PRIVATE);
            Editor editor= sp.edit();
		if(rememberUser){
			editor.putBoolean("remuser", false);
			rememberUserCheck.setBackgroundResource(R.drawable.check);
			rememberUser = false;
		}else{
			editor.putBoolean("remuser", true);
			rememberUserCheck.setBackgroundResource(R.drawable.checked);
			rememberUser = true;
		}
		editor.commit();
			break;
		case R.id.btnLogin:
			// 获取用户名
				boolean emptyError = false;
				username = usernameInput.getText().toString();
				// The password is checked only when a username is present, so at most one dialog
				// appears per tap and the login task is posted only when both are non-empty.
				if(null == username || "".equals(username)){
					RegisterActivity.showMessageDialog(LoginActivity.this, getString(R.string.login_checkusername));
					emptyError = true;
				}else{
					password = passwordInput.getText().toString();
					if(null == password || "".equals(password)){
						RegisterActivity.showMessageDialog(LoginActivity.this, getString(R.string.login_checkpassword));
						emptyError = true;
					}
				}
				if(!emptyError){
					// The checked values are left in the username and password fields before the
					// task is posted.
					handler.post(loginRunnable);
				}
			break;
		case R.id.btnfacebooklogin:
			handler.post(facebookLoginRunnable);
			break;
		case R.id.btn_register:
			intent.setClass(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.findPassword:
			intent.setClass(LoginActivity.this, FindPasswordActivity.class);
			startActivity(intent);
			break;
		}

	}
	
	
	
	/**
	 * Returns false when the reply has no nodes or the avatar connection fails with an
	 * IOException. It returns true otherwise, even when no bitmap could be decoded or the file
	 * could not be written.
	 */
	final Boolean handleLoginResult(XmlParser xmlParser){
        if (xmlParser.getNodes() == null || xmlParser.getNodes().size() == 0) {
        	return false;
        }
        
        
        ((MainApplication) getApplication()).setCurrentUser((User) xmlParser
				.getNodes().get(0));

		// 判断用户是否设置过自己的昵称，如果没有，则拷贝用户名到昵称字段
		if (((MainApplication) getApplication()).getCurrentUser().getNickname() == null
				|| "".equals(((MainApplication) getApplication()).getCurrentUser().getNickname())) {
			((MainApplication) getApplication()).getCurrentUser().setNickname(((MainApplication) getApplication()).getCurrentUser().getUsername());
		}

		// 获取用户头像, 并设定路径
		String userid = ((MainApplication) getApplication()).getCurrentUser().getUserid();
		String path = "http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do" 
				+ "?userid="+userid;
		URL url = null;
		try {
			url = new URL(path);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}

		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.connect();
			// 将得到的值保存到实例中
			ClientSession.avatarBitmap = BitmapFactory.decodeStream(conn
					.getInputStream());
			// 将得到的头像放到SD卡一份，以方便使用
			if (ClientSession.avatarBitmap != null) {
				FileOutputStream fos = null;
				File file = new File("/sdcard/MobieTalkie/head/head");
				try {
					fos = new FileOutputStream(file);
					if (ClientSession.avatarBitmap != null) {
						ClientSession.avatarBitmap.compress(
								Bitmap.CompressFormat.PNG, 50, fos);
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (fos != null)
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} finally {
			// The connection is released on both the success and failure paths.
			if (conn != null)
				conn.disconnect();
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		
		// Pending tasks are removed before the Handler is dropped, so a queued login cannot run
		// after the activity is destroyed.
		handler.removeCallbacks(loginRunnable);
		handler.removeCallbacks(facebookLoginRunnable);
		handler = null;
		super.onDestroy();
	}
}
