/*
 * Lets the signed-in user edit nickname, gender, birthday, languages, introduction, signature and
 * avatar, then sends them to the server. onCreate fills the views from the application's current
 * user and registers this activity as the click listener. onClick then branches on the view id to
 * toggle gender, open the date or language dialog, open the avatar popup, or validate and save. An
 * avatar goes from the gallery (request 0) or camera (request 1) through a crop screen (request
 * 3), whose result sets the static photoSaved flag that onResume reads to reload the picture.
 * Saving runs on a worker thread that posts the update, stores the returned user and avatar, then
 * refetches the user by username, handing all UI work back through runOnUiThread.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import net.HttpUtil;

import org.xml.sax.InputSource;

public class UserEditProfileActivity extends Activity implements View.OnClickListener {

	private RelativeLayout layoutRoot;
	private ImageView maleImage, femaleImage, headImage;

	TextView birthdayText;
	private TextView saveButton;
	private EditText nickNameEdit, signatureEdit, introEdit;

	private String userId, nickName, gender, birthday, signature, intro;
	/**
	 * Static, so a value set while an earlier instance was alive carries over; it is set only from
	 * the crop result (request 3) and read in onResume to choose between the saved head file and
	 * the gender drawable.
	 */
	private static boolean photoSaved;
	/**
	 * Assigned only once a save passes validation; the worker thread reuses it after the refetch
	 * to decode the avatar again.
	 */
	private String headPath;

	TextView languageText;
	/**
	 * The save check blocks only when this is the empty string; while it is still null, the
	 * language check passes.
	 */
	String selectedLanguage;
	/**
	 * The current user's comma-separated list of 1-based indexes into the language array; it is
	 * sent unchanged under "language" when saving.
	 */
	String language;
	String[] languageNames;
	EditProfileLanguageAdapter languageAdapter;
	/**
	 * One flag per entry of languageNames; a stored language number n marks index n - 1.
	 */
	boolean[] languageChecked;

	private DatePickerDialog.OnDateSetListener birthdayListener = new UserEditProfileDateSetListener(this);
	private DialogInterface.OnClickListener languageDialogListener = new UserEditProfileChoiceClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Published before the views are set up so that shared code sees this activity; onResume
		// sets it again after returning from other screens.
		ClientSession.appContext = this;
		setContentView(R.layout.usereditprofile);
		// Cleared so that a crop saved under an earlier instance does not make onResume load the
		// head file for this one.
		photoSaved = false;

		layoutRoot = (RelativeLayout) findViewById(R.id.lluserprofile);

		// 性别
		maleImage = (ImageView) findViewById(R.id.iv_edit_male);
		femaleImage = (ImageView) findViewById(R.id.iv_edit_female);

		// 生日
		birthdayText = (TextView) findViewById(R.id.tv_edit_birthday);

		// 昵称
		nickNameEdit = (EditText) findViewById(R.id.et_nickName);

		// 语言
		languageText = (TextView) findViewById(R.id.tv_userdetail_language_r);

		// 简介
		introEdit = (EditText) findViewById(R.id.et_userdetail_intro_r);

		// 个性签名
		signatureEdit = (EditText) findViewById(R.id.et_signature);

		// 头像
		headImage = (ImageView) findViewById(R.id.iv_headImgItem);
		// 保存按钮
		saveButton = (TextView) findViewById(R.id.btnSave);

		// Without a current user the screen cannot be filled or saved: the error toast is shown
		// and the screen closes.
		if (((MainApplication) getApplication()).getCurrentUser() == null) {
			Toast.makeText(this, getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// Gender "0" gets the male placeholder; any other value gets the female one.
		if ("0".equals(((MainApplication) getApplication()).getCurrentUser().getGender())) {
			headImage.setBackgroundResource(R.drawable.man);
		} else {
			headImage.setBackgroundResource(R.drawable.woman);
		}
		// 语言列表及已选语言
		language = ((MainApplication) getApplication()).getCurrentUser().getLanguage();
		languageNames = getResources().getStringArray(R.array.language);
		// Each option must be a number from 1 to languageNames.length, or parsing or indexing
		// throws. For example, "2,5" marks languageChecked[1] and [4] and appends the second and
		// fifth names to the text.
		String[] options = ((MainApplication)getApplication()).getCurrentUser().getLanguage().split(",");

		languageAdapter = new EditProfileLanguageAdapter(this);
		languageChecked = new boolean[languageNames.length];

		for (int i = 0; i < options.length; i++) {
			String language_name = languageNames[Integer.parseInt(options[i]) - 1];
			languageChecked[Integer.parseInt(options[i]) - 1] = true;
			// Every name but the last is followed by a comma and a space; the last ends with a
			// period.
			if (i != (options.length - 1)) {
				languageText.append(language_name + ", ");
			} else {
				languageText.append(language_name + ".");
			}
		}

		// components监听
		layoutRoot.setOnTouchListener(new UserEditProfileTouchListener(this));
		languageText.setOnClickListener(this);
		maleImage.setOnClickListener(this);
		femaleImage.setOnClickListener(this);
		birthdayText.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		headImage.setOnClickListener(this);

		if (((MainApplication) getApplication()).getCurrentUser() != null) {
			// 用户昵称
			if (((MainApplication) getApplication()).getCurrentUser().getNickname() != null
					&& !"".equals(((MainApplication) getApplication()).getCurrentUser().getNickname())) {
				nickNameEdit.setText(((MainApplication) getApplication()).getCurrentUser().getNickname());
			} else {
				nickNameEdit.setText(((MainApplication) getApplication()).getCurrentUser().getUsername());
			}

			// 用户签名
			if (((MainApplication) getApplication()).getCurrentUser().getSignature() != null) {
				signatureEdit.setText(((MainApplication) getApplication()).getCurrentUser().getSignature());
			}

			// 用户性别
			if (((MainApplication) getApplication()).getCurrentUser().getGender().equals("0")) {
				gender = String.valueOf(0);
				maleImage.setBackgroundResource(R.drawable.checked);
				femaleImage.setBackgroundResource(R.drawable.check);
			} else {
				gender = String.valueOf(1);
				maleImage.setBackgroundResource(R.drawable.check);
				femaleImage.setBackgroundResource(R.drawable.checked);
			}

			// 用户生日
			if (((MainApplication) getApplication()).getCurrentUser().getBirthday() != null) {
				birthdayText.setText(((MainApplication) getApplication()).getCurrentUser().getBirthday());
			}

			// 用户简介
			if (((MainApplication) getApplication()).getCurrentUser().getIntroduce() != null) {
				introEdit.setText(((MainApplication) getApplication()).getCurrentUser().getIntroduce());
			}

			// 头像
			if (ClientSession.avatarBitmap != null) {
				headImage.setImageBitmap(ClientSession.avatarBitmap);
			}
		} else {
			Toast.makeText(this, getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * PopupWindow窗口
	 */
	PopupWindow popupWindow;
	private Button importButton, cameraButton;

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();

		switch (v.getId()) {
		// 显示popupWindow窗口
		case R.id.iv_headImgItem:
			// The popup is built only while none exists, so further taps do nothing until
			// onBackPressed or onResume dismisses it and sets it to null. Its size is 460 by 105
			// pixels.
			if (popupWindow == null) {
				LayoutInflater layoutInflater = UserEditProfileActivity.this.getLayoutInflater();
				View layout = layoutInflater.inflate(R.layout.popwindow, null);

				popupWindow = new PopupWindow(layout, 460, 105);
				popupWindow.showAtLocation(layout, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 280);
				popupWindow.showAsDropDown(v);

				// Both popup buttons route back into this onClick, reaching the btn_import and
				// btn_camera cases.
				importButton = (Button) layout.findViewById(R.id.btn_import);
				importButton.setOnClickListener(this);
				cameraButton = (Button) layout.findViewById(R.id.btn_camera);
				cameraButton.setOnClickListener(this);
			}
			break;

		// 从相机拍照加载新头像
		case R.id.btn_camera:
			// The camera writes its full picture to the camera file named in EXTRA_OUTPUT. Request
			// code 1 makes onActivityResult look for that file and pass it to the crop screen.
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			File file = new File("/sdcard/MobieTalkie/head/camera");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 1);
			break;

		// 从文件中加载头像
		case R.id.btn_import:
			// The picker uses request code 0, and the URI it returns is forwarded to the crop
			// screen.
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			break;

		case R.id.iv_edit_male:
			gender = String.valueOf(0);
			maleImage.setBackgroundResource(R.drawable.checked);
			femaleImage.setBackgroundResource(R.drawable.check);
			break;
		case R.id.iv_edit_female:
			gender = String.valueOf(1);
			maleImage.setBackgroundResource(R.drawable.check);
			femaleImage.setBackgroundResource(R.drawable.checked);
			break;

		case R.id.tv_edit_birthday:
			// The text must hold a date in the form yyyy-MM-dd, with the year at characters 0-3,
			// the month at 5-6 and the day at 8-9. For example, "1990-07-15" gives 1990, 6 and 15,
			// because DatePickerDialog counts months from 0. Shorter or non-numeric text throws.
			String string = birthdayText.getText().toString();
			int year = Integer.valueOf(string.substring(0, 4));
			int month = Integer.valueOf(string.substring(5, 7)) - 1;
			int day = Integer.valueOf(string.substring(8, 10));
			new DatePickerDialog(this, birthdayListener, year, month, day).show();
			break;
		case R.id.tv_userdetail_language_r:
			// The adapter is refreshed before each showing; item clicks get no listener, and only
			// the positive button reports back through languageDialogListener.
			languageAdapter.notifyDataSetChanged();
			new AlertDialog.Builder(this).setPositiveButton(R.string.ok, languageDialogListener)
					.setAdapter(languageAdapter, null).create().show();
			break;
		// 保存按钮
		case R.id.btnSave:
			// The checks run in order and stop at the first failure, showing a single alert:
			// introduction over 200 characters, then nickname over 30, then signature over 100. A
			// 31-character nickname with a 50-character introduction shows only the nickname
			// alert.
			boolean valid = true;
			nickName = nickNameEdit.getText().toString();
			birthday = birthdayText.getText().toString();
			signature = signatureEdit.getText().toString();
			intro = introEdit.getText().toString();

			if ("".equals(selectedLanguage)) {
				UserEditProfileActivity.showAlert(this, getString(R.string.register_languagemin));
				valid = false;
			} else if (intro.length() > 200) {
				UserEditProfileActivity.showAlert(this, getString(R.string.register_introistoolong));
				valid = false;
			} else if (nickName.length() > 30) {
				UserEditProfileActivity.showAlert(this, getString(R.string.register_nickistoolong));
				valid = false;
			} else if (signature.length() > 100) {
				UserEditProfileActivity.showAlert(this, getString(R.string.register_signatureistoolong));
				valid = false;
			}

			if (valid) {
				// 读取本地头像
				headPath = "/sdcard/MobieTalkie/head/head";
				ClientSession.avatarBitmap = BitmapFactory.decodeFile(headPath);

				// 更新用户信息
				userId = ((MainApplication) getApplication()).getCurrentUser().getUserid();
				nickName = nickNameEdit.getText().toString();
				birthday = birthdayText.getText().toString();
				signature = signatureEdit.getText().toString();
				intro = introEdit.getText().toString();

				// "address" names the endpoint. The avatar is passed as the local head file path
				// under "photo1", and language as the unchanged stored index list.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("address", "updateuserinfo.do");
				map.put("userid", userId);
				map.put("nick", nickName);
				map.put("email", ((MainApplication) getApplication()).getCurrentUser().getEmail());
				map.put("birthday", birthday);
				map.put("signature", signature);
				map.put("intro", intro);
				map.put("gender", gender);
				map.put("photo1", headPath);
				map.put("language", language);

				// The update and the fetch that follows it run on a worker thread; toasts and the
				// next screen are handed back to the UI thread.
				new Thread() {
					@Override
					public void run() {
						String returnStr = HttpUtil.uploadMultipart("updateuserinfo.do", map);
						// A null reply means no response was parsed; the refetch below still runs
						// whatever happened here.
						if (returnStr == null) {
							showToast(R.string.register_connecterror, Toast.LENGTH_SHORT);
						} else {
							StringReader myStringReader = new StringReader(returnStr);
							InputSource myInputSource = new InputSource(myStringReader);
							ReflectiveXmlHandler handler = new ReflectiveXmlHandler(User.class.getName());
							XmlParser data = new XmlParser(myInputSource, handler);

							// On "success", the returned user and avatar are stored and
							// MainActivity is started. On "failed", codes 3, 2 and 6 all show the
							// same error, differing only in duration, and any other code shows
							// nothing.
							String result = data.getResult();
							// 更新成功之后，跳转主界面
							if (result.compareTo("success") == 0) {
								showToast(R.string.userprofile_success, Toast.LENGTH_LONG);
								// This does blocking network and file I/O, so it must stay on this
								// worker thread and not move into the runOnUiThread block.
								saveUserAndAvatar(data);
								// 保存头像及跳转到主界面
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Intent act = new Intent();
										act.setClass(UserEditProfileActivity.this, MainActivity.class);
										startActivity(act);
									}
								});
							} else if (result.compareTo("failed") == 0) {
								if ("3".equals(data.getResultCode())) {
									showToast(R.string.userprofile_error, Toast.LENGTH_SHORT);
								} else if ("2".equals(data.getResultCode())) {
									showToast(R.string.userprofile_error, Toast.LENGTH_LONG);
								} else if ("6".equals(data.getResultCode())) {
									showToast(R.string.userprofile_error, Toast.LENGTH_SHORT);
								}
							}
						}

						// The refetch by username runs after every outcome of the update. On
						// success it replaces the current user with the first parsed node and
						// decodes the avatar from headPath again.
						String userName = ((MainApplication) getApplication()).getCurrentUser().getUsername();
						HashMap<String, String> map1 = new HashMap<String, String>();
						map1.put("address", "getUserById.do");
						map1.put("username", userName);

						String returnStr1 = HttpUtil.postForm(map1);
						if (returnStr1 == null) {
							showToast(R.string.login_servererror, Toast.LENGTH_SHORT);
						} else {

							StringReader myStringReader = new StringReader(returnStr1);
							InputSource myInputSource = new InputSource(myStringReader);

							ReflectiveXmlHandler handler = new ReflectiveXmlHandler(User.class.getName());
							XmlParser data = new XmlParser(myInputSource, handler);

							String result = data.getResult();
							// 登陆成功
							if (result.compareTo("success") == 0) {
								showToast(R.string.login_success, Toast.LENGTH_SHORT);
								((MainApplication) getApplication()).setCurrentUser((User) data.getNodes().get(0));
								ClientSession.avatarBitmap = BitmapFactory.decodeFile(headPath);
							}
						}
					}
				}.start();
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press closes an open avatar popup, and only a back press with no popup
		// finishes the screen.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		} else {
			this.finish();
		}
	}

	/**
	 * 每次onActivityResult动作界面OnResume都会触发
	 */
	@Override
	protected void onResume() {
		// This runs again after the picker, camera and crop screens return, so any open popup is
		// closed here as well.
		ClientSession.appContext = this;
		super.onResume();
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		// After a saved crop, the head file is decoded, falling back to the cached avatar if
		// decoding fails. Otherwise only the gender placeholder background is reset, and any image
		// already set stays in place.
		if (photoSaved) {
			Bitmap bitmap = BitmapFactory.decodeFile("/sdcard/MobieTalkie/head/head");
			// 重新加载个人头像
			if (bitmap != null) {
				headImage.setImageBitmap(bitmap);
			} else {
				headImage.setImageBitmap(ClientSession.avatarBitmap);
			}
		} else {
			if ("0".equals(((MainApplication) getApplication()).getCurrentUser().getGender())) {
				headImage.setBackgroundResource(R.drawable.man);
			} else {
				headImage.setBackgroundResource(R.drawable.woman);
			}
		}
	}

	/**
	 * requestCode为0时读入相册图片并裁剪；requestCode为1时读入camera图片并裁剪；requestCode为3时记录头像是否已保存
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = new Intent();

		// Only RESULT_OK is handled, so a cancelled pick, photo or crop leaves photoSaved and the
		// views unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 选择文件之后的返回
			case 0:
				intent.setClass(this, CropImage.class);
				// RegisterActivity.prepareCropIntent fills in the crop extras for the chosen
				// image, and the crop result comes back as request 3.
				RegisterActivity.prepareCropIntent(intent, data.getData());
				startActivityForResult(intent, 3);
				break;
			// 调用相机拍照
			case 1:
				intent.setClass(this, CropImage.class);
				File file = new File("/sdcard/MobieTalkie/head/camera");
				// The crop starts only if the camera actually wrote its file; otherwise nothing
				// further happens.
				if (file.exists()) {
					RegisterActivity.prepareCropIntent(intent, Uri.fromFile(file));
					startActivityForResult(intent, 3);
				}
				break;

			case 3:
				// The crop screen reports success in the "saveYN" extra, which counts as false
				// when absent.
				photoSaved = data.getBooleanExtra("saveYN", false);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 保存获取的用户信息，同时下载并存储头像
	 * 
	 * @param data
	 * @return
	 */
	private Boolean saveUserAndAvatar(XmlParser data) {
		// Returns false when the reply held no user. Otherwise it stores the first node as the
		// current user and replaces an empty nickname with the username. It then downloads the
		// avatar for that user id from ClientSession.serverEndpoint, writes it to the head file,
		// and returns true unless an IOException occurs.
		if (data.getNodes() == null || data.getNodes().size() == 0) {
			return false;
		}
		((MainApplication) getApplication()).setCurrentUser((User) data.getNodes().get(0));
		// 若昵称为空，默认显示用户名
		if (((MainApplication) getApplication()).getCurrentUser().getNickname() == null
				|| "".equals(((MainApplication) getApplication()).getCurrentUser().getNickname())) {
			((MainApplication) getApplication()).getCurrentUser().setNickname(((MainApplication) getApplication()).getCurrentUser().getUsername());
		}
		String userId = ((MainApplication) getApplication()).getCurrentUser().getUserid();
		String avatarURL = "http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do" + "?userid=" + userId;

		URL cc = null;
		try {
			cc = new URL(avatarURL);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		}
		try {
			HttpURLConnection hc = (HttpURLConnection) cc.openConnection();
			hc.setDoInput(true);
			hc.connect();

			InputStream reader = hc.getInputStream();
			// A null result here means the reply could not be decoded as an image.
			ClientSession.avatarBitmap = BitmapFactory.decodeStream(reader);
			reader.close();
			hc.disconnect();
			// The file is written only when decoding succeeded, so a failed download keeps the
			// previous head file.
			if (ClientSession.avatarBitmap != null) {
				File f = new File("/sdcard/MobieTalkie/head/head");
				// 保存头像到SD卡
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(f);
					// PNG compression is lossless, so the quality argument of 50 has no effect on
					// the output.
					if (ClientSession.avatarBitmap != null)
						ClientSession.avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	// 将日期数字补齐为两位
	static String toTwoDigits(int value) {
		// Pads with a leading zero below 10, so 7 becomes "07" and 12 stays "12".
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	/**
	 * Shows an alert dialog with a given text message as its title.
	 * 
	 * @param context
	 *            the context
	 * @param alertMessage
	 *            the alert message
	 */
	// Shows a toast from the worker thread of the save.
	private void showToast(final int resId, final int duration) {
		// Toast.makeText needs a thread with a Looper, so the worker posts through runOnUiThread;
		// when called on the UI thread, the runnable runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UserEditProfileActivity.this, getString(resId), duration).show();
			}
		});
	}

	/**
	 * The message becomes the dialog title with no body, and the OK button closes it through
	 * DismissClickListener. Because it is static, it needs only the Context passed in.
	 */
	public static void showAlert(Context context, String alertMessage) {
		// 点击OK调用DismissClickListener.onClick()函数
		DismissClickListener dialogOkListener = new DismissClickListener();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		AlertDialog dialog = dialogBuilder.setTitle(alertMessage)
				.setPositiveButton(context.getString(R.string.ok), dialogOkListener).create();
		dialog.show();
	}
}
