/*
 * Runs the sign-up screen: it gathers the profile fields, the gender toggle, the birthday, the
 * terms checkbox, a chosen language set and an optional cropped portrait. The portrait flow is a
 * popup whose import or camera button starts a picker, then a crop screen; the crop result sets
 * the ClientSession.portraitSaved flag, and onResume reads that flag to load the saved image.
 * Pressing register runs one validation chain that stops at the first failing rule and shows it in
 * a dialog. If every rule passes, submitRegistration posts the form on a worker thread and handles
 * the XML reply on the UI thread.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.CropImage;
import net.HttpUtil;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public class RegisterActivity extends Activity implements OnClickListener {

	/**
	 * Static, so the checkbox state is shared by every instance and stays as last set for the life
	 * of the process rather than resetting each time the screen opens.
	 */
	private static boolean termsAccepted = true;

	private LinearLayout registerLayout;
	private ImageView portraitImage;
	private Button portraitEditButton;

	private Button importButton;
	private Button cameraButton;

	EditText usernameField;
	private EditText nickField;
	private EditText passwordField;
	private EditText passwordConfirmField;
	private EditText emailField;
	TextView birthdayText;
	private TextView termsText;
	private EditText signatureField;
	private EditText introField;
	private ImageView maleIcon;
	private ImageView femaleIcon;
	private ImageView termsCheck;
	private Button registerButton;
	private Button cancelButton;

	/**
	 * Non-null only while the portrait popup is open; onClick, onResume and onBackPressed all use
	 * null to mean no popup is showing.
	 */
	PopupWindow popupWindow;

	// language selection
	LinearLayout languageLayout;
	TextView languageText;
	ArrayList<String> languageSelection;
	String[] languageNames;
	RegisterLanguageAdapter languageAdapter;
	RegisterLanguageCheckAdapter languageCheckAdapter;
	WrapContentListView languageList;
	/**
	 * One flag per entry of languageNames, by the same index; submitRegistration turns the set
	 * flags into the language codes it sends.
	 */
	boolean[] selectedLanguages;

	ImageView userCheckIcon;

	/**
	 * These hold the values read from the views when register is pressed; submitRegistration reads
	 * them again and normalizes them before sending.
	 */
	private String username = "";
	private String nickname = "";
	private String password = "";
	private String passwordConfirm = "";
	private String email = "";
	private String gender = "";
	private String birthday = "";
	private String signature = "";
	private String intro = "";

	/**
	 * Stays null until onResume finds a saved portrait, so it is set only after a crop has been
	 * saved.
	 */
	private String photoPath;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		// The shared session context is pointed at this screen here and again in onResume, so it
		// follows this activity whenever it comes back to the front.
		ClientSession.appContext = this;
		registerLayout = (LinearLayout) findViewById(R.id.llregister);
		languageText = (TextView) findViewById(R.id.tv_register_language);
		languageLayout = (LinearLayout) findViewById(R.id.ll_register_language);
		languageList = new WrapContentListView(this, this);
		languageList.setDivider(null);
		languageList.setFadingEdgeLength(0);
		languageList.setCacheColorHint(0);
		languageList.setSelector(android.R.color.transparent);

		userCheckIcon = (ImageView) findViewById(R.id.iv_register_usercheck);
		portraitImage = (ImageView) findViewById(R.id.iv_register_portrait);
		portraitEditButton = (Button) findViewById(R.id.btn_register_portrait_edit);
		usernameField = (EditText) findViewById(R.id.et_register_username);
		nickField = (EditText) findViewById(R.id.et_register_nick);
		emailField = (EditText) findViewById(R.id.et_register_email);
		passwordField = (EditText) findViewById(R.id.et_register_password);
		passwordConfirmField = (EditText) findViewById(R.id.et_register_password_confirm);
		birthdayText = (TextView) findViewById(R.id.tv_register_birthday);
		termsText = (TextView) findViewById(R.id.terms_content);
		signatureField = (EditText) findViewById(R.id.et_register_signature);
		introField = (EditText) findViewById(R.id.et_register_intro);
		maleIcon = (ImageView) findViewById(R.id.iv_register_male);
		femaleIcon = (ImageView) findViewById(R.id.iv_register_female);
		termsCheck = (ImageView) findViewById(R.id.terms_check);
		registerButton = (Button) findViewById(R.id.btn_register_register);
		cancelButton = (Button) findViewById(R.id.btn_register_cancel);

		languageNames = getResources().getStringArray(R.array.language);
		languageSelection = new ArrayList();
		languageAdapter = new RegisterLanguageAdapter(this);
		languageCheckAdapter = new RegisterLanguageCheckAdapter(this);
		// Sized to the language resource array, so index i in this array matches languageNames[i].
		selectedLanguages = new boolean[languageNames.length];

		// 性別はデフォルトで「女性」
		gender = String.valueOf(1);

		// Cleared on every create so that a portrait saved in an earlier session is not shown or
		// sent for this new sign-up.
		ClientSession.portraitSaved = false;

		// Shows the checkbox state that termsAccepted already holds, which may have been set by an
		// earlier instance.
		if (termsAccepted) {
			termsCheck.setBackgroundResource(R.drawable.checked);
		} else {
			termsCheck.setBackgroundResource(R.drawable.check);
		}

		portraitEditButton.setOnClickListener(this);
		portraitImage.setOnClickListener(this);
		birthdayText.setOnClickListener(this);
		termsText.setOnClickListener(this);
		maleIcon.setOnClickListener(this);
		femaleIcon.setOnClickListener(this);
		termsCheck.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		registerLayout.setOnTouchListener(new RegisterTouchListener(this));

		// The same confirm listener is given to both the dialog opener and the list's touch
		// listener, so both paths confirm the language choice in the same way.
		SelectionConfirmListener selectionConfirmListener = new SelectionConfirmListener(
				this);
		languageText.setOnClickListener(new ShowAdapterDialogListener(this,
				selectionConfirmListener));
		languageList.setOnTouchListener(new AdapterPopupTouchListener(this,
				selectionConfirmListener));

		languageList.setAdapter(languageAdapter);

		usernameField.setOnFocusChangeListener(new UsernameFocusListener(this));

		com.analytics.tracker.LifecycleTracker.init(this);
		com.analytics.tracker.LifecycleTracker.start(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		com.analytics.tracker.LifecycleTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		// Runs on every return to the front, including after a picker or crop screen, so the popup
		// is closed and the portrait is refreshed from the flag that onActivityResult has just
		// set.
		ClientSession.appContext = this;
		super.onResume();
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		com.analytics.tracker.LifecycleTracker.onResume(this);
		// 撮影した画像を設置
		if (ClientSession.portraitSaved) {
			photoPath = "/sdcard/MobieTalkie/head/head";
			portraitImage.setImageBitmap(BitmapFactory.decodeFile(photoPath));
		} else {
			portraitImage.setBackgroundResource(R.drawable.man);
		}
	}

	@Override
	public void onBackPressed() {
		// The first back press only closes an open portrait popup; back finishes the screen only
		// when no popup is showing.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		} else {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		// A single handler serves both the activity's views and the popup's import and camera
		// buttons, which are wired to this same listener when the popup is built.
		Intent intent = new Intent();
		switch (v.getId()) {
		// ポートレート編集ボタンまはた頭像
		case R.id.iv_register_portrait:
		case R.id.btn_register_portrait_edit:
			// Guarded so that repeated portrait clicks do not stack popups; the popup is built
			// again only after popupWindow has been set back to null.
			if (popupWindow == null) {
				View contentView = getLayoutInflater().inflate(
						R.layout.popwindow, null);
				popupWindow = new PopupWindow(contentView, 460, 105);
				popupWindow.showAtLocation(contentView,
						Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 280);

				popupWindow.showAsDropDown(v);

				importButton = (Button) contentView
						.findViewById(R.id.btn_import);
				importButton.setOnClickListener(this);
				cameraButton = (Button) contentView
						.findViewById(R.id.btn_camera);
				cameraButton.setOnClickListener(this);
			}
			break;
		// インポートボタン
		case R.id.btn_import:
			// Request code 0 marks a gallery pick; onActivityResult sends the returned URI on to
			// the crop screen.
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(intent, 0);
			break;
		// 撮影ボタン
		case R.id.btn_camera:
			// Request code 1 marks a camera shot; the camera writes to a fixed file, and
			// onActivityResult crops that file only if it exists.
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File("/sdcard/MobieTalkie/head/camera")));
			startActivityForResult(intent, 1);
			break;
		// 男性
		case R.id.iv_register_male:
			gender = String.valueOf(0);
			maleIcon.setBackgroundResource(R.drawable.checked);
			femaleIcon.setBackgroundResource(R.drawable.check);
			break;
		// 女性
		case R.id.iv_register_female:
			gender = String.valueOf(1);
			maleIcon.setBackgroundResource(R.drawable.check);
			femaleIcon.setBackgroundResource(R.drawable.checked);
			break;
		// 生年月日
		case R.id.tv_register_birthday: {
			// Expects the birthday text laid out with the year at 0-4, the month at 5-7 and the
			// day at 8-10; for example "1990-05-17" gives year 1990, month 4 and day 17. The month
			// is lowered by one because DatePickerDialog counts months from zero.
			String birthday = birthdayText.getText().toString();
			int year = Integer.valueOf(birthday.substring(0, 4));
			int month = Integer.valueOf(birthday.substring(5, 7)) - 1;
			int day = Integer.valueOf(birthday.substring(8, 10));
			@SuppressWarnings("deprecation")
			Dialog dialog = new DatePickerDialog(this, dateSetListener, year,
					month, day);
			dialog.show();
			break;
		}
		// 注册按钮
		case R.id.btn_register_register:
			username = usernameField.getText().toString().trim();
			nickname = nickField.getText().toString().trim();
			password = passwordField.getText().toString().trim();
			passwordConfirm = passwordConfirmField.getText().toString().trim();
			email = emailField.getText().toString().trim();
			birthday = birthdayText.getText().toString();
			signature = signatureField.getText().toString();
			intro = introField.getText().toString();

			// The checks form one else-if chain, so only the first failing rule shows a dialog,
			// and the order decides which message the user sees. Emptiness comes first, then
			// format, then the length bounds.
			boolean legalSubmit = true;

			// 「利用規約」同意のチェック
			if (!termsAccepted) {
				legalSubmit = false;
				showMessageDialog(this, getString(R.string.terms_dialog));
			}
			// ユーザ名のnullチェック
			else if ("".equals(username)) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_usernamenotnull));
			}
			// パスワードのnullチェック
			else if ("".equals(password)) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordnotnull));
			}
			// パスワードconfiのnullチェック
			else if ("".equals(passwordConfirm)) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordnotnull));
			}
			// 電子メールのnullチェック
			else if ("".equals(email)) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_emailnotnull));
			}
			// 言語選択のnullチェック
			else if (languageSelection.size() == 0) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_languagemin));
			}
			// ユーザ名形式のチェック（半角英字、数字)
			else if (!Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9]*")
					.matcher(username).matches()) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_usernameinvalid));
			}
			// パスワード形式のチェック
			else if (!Pattern.compile("^[a-zA-Z0-9][a-zA-Z0-9]*")
					.matcher(password).matches()) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_emailinvalid));
			}
			// パスワードとパスワード再入力の一致チェック
			else if (!password.equals(passwordConfirm)) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordnotsame));
			}
			// メアド形式のチェック
			else if (!Pattern
					.compile(
							"^[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$")
					.matcher(email).matches()) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_emailinvalid));
			}
			// ユーザ名の長さ>=3チェック
			else if (username.length() < 3) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_usernameistooshort));
			}
			// パスワードの長さ>=3チェック
			else if (password.length() < 3) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordistooshort));
			}
			// パスワードconfiの長さ>=3チェック
			else if (passwordConfirm.length() < 3) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordistooshort));
			}
			// ユーザ名の長さ<=30チェック
			else if (username.length() > 30) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_usernameistoolong));
			}
			// ニックネームの長さ<=30チェック
			else if (nickname.length() > 30) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_nickistoolong));
			}
			// パスワードの長さ<=30チェック
			else if (password.length() > 30) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordistoolong));
			}
			// パスワードconfiの長さ<=30チェック
			else if (passwordConfirm.length() > 30) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_passwordistoolong));
			}
			// 電子メール<=50チェック
			else if (email.length() > 50) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_emailistoolong));
			}
			// signature<=100チェック
			else if (signature.length() > 100) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_signatureistoolong));
			}
			// intro<=200チェック
			else if (intro.length() > 200) {
				legalSubmit = false;
				showMessageDialog(this,
						getString(R.string.register_introistoolong));
			}

			// Nothing is sent unless every check in the chain has passed.
			if (legalSubmit) {
				submitRegistration();
			}
			break;
		case R.id.btn_register_cancel:
			finish();
			break;
		case R.id.terms_check:
			if (termsAccepted) {
				termsCheck.setBackgroundResource(R.drawable.check);
				termsAccepted = false;
			} else {
				termsCheck.setBackgroundResource(R.drawable.checked);
				termsAccepted = true;
			}
			break;
		case R.id.terms_content:
			intent = new Intent();
			intent.setClass(RegisterActivity.this, TermsActivity.class);
			RegisterActivity.this.startActivity(intent);
			break;

		default:
			break;
		}
	}

	private void submitRegistration() {
		// Unlike the trim used during validation, this removes all whitespace, including inner
		// spaces, from username, password and email; the nickname is sent as typed.
		username = removeWhitespace(usernameField.getText().toString());
		nickname = nickField.getText().toString();
		password = removeWhitespace(passwordField.getText().toString());
		email = removeWhitespace(emailField.getText().toString());
		birthday = birthdayText.getText().toString();
		signature = signatureField.getText().toString();
		intro = introField.getText().toString();
		String userLocale = getResources().getConfiguration().locale
				.getCountry();

		// 選択された言語のセット
		String selectedLanguages = "";
		// Each selected index i becomes "00" followed by i+1, joined by commas; for example, flags
		// set at indexes 0 and 2 give "001,003,", and the substring below cuts the trailing comma
		// to leave "001,003".
		for (int i = 0; i < this.selectedLanguages.length; i++) {
			if (this.selectedLanguages[i]) {
				String temp = "00" + String.valueOf(i + 1);
				selectedLanguages = selectedLanguages + temp + ",";
			}
		}
		selectedLanguages = selectedLanguages.substring(0,
				selectedLanguages.length() - 1);

		HashMap<String, String> params = new HashMap<String, String>();
		// The endpoint name goes into the form as a parameter and is also passed as the first
		// argument to the upload call.
		params.put("address", "doRegist.do");
		params.put("username", RegisterActivity.this.username);
		params.put("nickname", RegisterActivity.this.nickname);
		params.put("password", RegisterActivity.this.password);
		params.put("gender", RegisterActivity.this.gender);
		params.put("email", RegisterActivity.this.email);
		params.put("birthday", RegisterActivity.this.birthday);
		params.put("signature", RegisterActivity.this.signature);
		params.put("intro", RegisterActivity.this.intro);
		// photoPath stays null until onResume sees portraitSaved set after a saved crop, so a
		// registration without a portrait sends a null photo1 entry.
		params.put("photo1", photoPath);
		params.put("language", selectedLanguages);
		params.put("userlocale", userLocale);

		// The upload runs on a worker thread and its answer is handled on the UI thread. A null
		// response is treated as a connection failure.
		new Thread() {
			@Override
			public void run() {
		// The network call is made off the UI thread; any result, including null, is then handed
		// to runOnUiThread because the toasts and the screen change must run on the UI thread.
		final String response = HttpUtil.uploadMultipart("doRegist.do", params);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

		if (response == null) {
			Toast.makeText(RegisterActivity.this,
					getString(R.string.register_connecterror),
					Toast.LENGTH_SHORT).show();
		} else {
			StringReader sr = new StringReader(response);
			InputSource is = new InputSource(sr);
			XmlParser xmlParser = new XmlParser(is,
					new ReflectiveXmlHandler(User.class.getName()));
			// A reply whose parsed result is null is reported with the same connection-error toast
			// as a missing reply.
			if (xmlParser.getResult() != null) {
				if (xmlParser.getResult().compareTo("success") == 0) {
					Toast.makeText(RegisterActivity.this,
							getString(R.string.register_success),
							Toast.LENGTH_SHORT).show();

					// 登録成功者、ログイン画面に戻る
					Intent intent = new Intent();
					intent.setClass(RegisterActivity.this,
							LoginActivity.class);
					intent.putExtra("username", username);
					intent.putExtra("code", "0");
					RegisterActivity.this.startActivity(intent);

					// 接続解除
					ClientSession.disconnect(RegisterActivity.this);
					RegisterActivity.this.finish();
				} else if (xmlParser.getResult().compareTo("failed") == 0) {
					// Result code "1" means the email is taken; any other code on a failed result
					// is reported as the username being taken.
					if (xmlParser.getResultCode().compareTo("1") == 0) {
						Toast.makeText(
								RegisterActivity.this,
								getString(R.string.register_emailexists),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								RegisterActivity.this,
								getString(R.string.register_usernameexists),
								Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(RegisterActivity.this,
						getString(R.string.register_connecterror),
						Toast.LENGTH_SHORT).show();
			}
		}
			}
		});
			}
		}.start();
	}

	/**
	 * Built when the instance is created, before onCreate runs, so it already exists by the time
	 * the birthday text is clicked.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new BirthdayDateSetListener(
			this);

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Intent intent = new Intent();
		// Results other than RESULT_OK, such as a cancelled picker or crop, are ignored and change
		// no state.
		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case 0:
				intent.setClass(this, CropImage.class);
				prepareCropIntent(intent, data.getData());
				startActivityForResult(intent, 3);
				break;
			case 1:
				intent.setClass(this, CropImage.class);
				File camera = new File("/sdcard/MobieTalkie/head/camera");
				if (camera.exists()) {
					prepareCropIntent(intent, Uri.fromFile(camera));
					startActivityForResult(intent, 3);
				}
				break;
			case 3:
				// The crop screen reports through the "saveYN" extra whether it saved an image;
				// onResume reads this flag to show the portrait and set photoPath.
				ClientSession.portraitSaved = data.getBooleanExtra(
						"saveYN", false);
				break;

			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The message is shown as the dialog title, with a single OK button.
	 */
	public static void showMessageDialog(Context context, String message) {
		DismissClickListener listener = new DismissClickListener();

		AlertDialog alert = new AlertDialog.Builder(context).setTitle(message)
				.setPositiveButton(context.getString(R.string.ok), listener)
				.create();
		alert.show();
	}

	/**
	 * The 12:12 ratio asks for a square crop, and the output is 120 by 120 pixels.
	 */
	public static void prepareCropIntent(Intent intent, Uri uri) {
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 12);
		intent.putExtra("aspectY", 12);
		intent.putExtra("outputX", 120);
		intent.putExtra("outputY", 120);
	}

	/**
	 * Removes every run of whitespace anywhere in the text, not only at the ends; for example " ab
	 * c " gives "abc".
	 */
	static String removeWhitespace(String text) {
		return text.replaceAll("\\s+", "");
	}

	// pads a date component to two digits
	static String formatTwoDigits(int value) {
		// For example, 7 gives "07" and 12 gives "12".
		return value < 10 ? "0" + String.valueOf(value) : String.valueOf(value);
	}

	/**
	 * Setting the field back to null lets the next portrait click build a fresh popup, because
	 * onClick builds one only when popupWindow is null.
	 */
	static void clearPopupWindow(RegisterActivity activity) {
		activity.popupWindow = null;
	}
}
