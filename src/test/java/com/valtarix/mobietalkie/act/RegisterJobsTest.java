/*
 * Tests the register screen and the crop screen against the in-process server. fill types a form
 * that passes the screen's own checks and can tick language rows; each test then breaks or
 * completes the form. Outcomes are read from alert titles, toasts, started intents and the
 * server's reply to the user's own login. The portrait tests write a picture to a temp file, feed
 * it through the gallery result and CropImage, then check the head file the cropper saves and the
 * photo the server returns. toastAfter waits for the toast a server answer brings, since a refusal
 * from the server shows only that way.
 */
package com.valtarix.mobietalkie.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.Robo;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.widget.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J5 registration, J6 portrait crop, J7 terms, through the register screen against the in-process server. */
@RunWith(RobolectricTestRunner.class)
public class RegisterJobsTest {
	private Context app;

	@Before
	public void setUp() {
		Robo.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		ClientSession.disconnect(app);
	}

	/**
	 * Builds a new RegisterActivity on each call, so tests never share form state.
	 */
	private static RegisterActivity open() {
		return Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** A valid form for name; the language dialog ticks the rows given. */
	private static void fill(RegisterActivity screen, String name, int... languages) {
		// The nickname is the upper-cased name and the mail is the name at a fixed domain, so the
		// server assertions can predict both.
		type(screen, R.id.et_register_username, name);
		type(screen, R.id.et_register_nick, name.toUpperCase());
		type(screen, R.id.et_register_email, name + "@mail.example");
		type(screen, R.id.et_register_password, "pw123");
		type(screen, R.id.et_register_password_confirm, "pw123");
		// With no rows given the language dialog stays closed, which lets a test leave the
		// language check failing.
		if (languages.length == 0)
			return;
		screen.findViewById(R.id.tv_register_language).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		ListView rows = choice.getListView();
		for (int row : languages)
			rows.getAdapter().getView(row, null, rows).findViewById(R.id.cb_register_language).performClick();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for the dialog to close, so the chosen languages are applied before the caller
		// goes on.
		Robo.settle(() -> !choice.isShowing(), 1000);
	}

	private static String alertTitle() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	/** The toast that the server's answer to the step brings. */
	private static CharSequence toastAfter(Runnable step) {
		// Reset first, so the wait ends on this step's toast and not on one left by an earlier
		// step.
		ShadowToast.reset();
		step.run();
		Robo.settle(() -> ShadowToast.getTextOfLatestToast() != null, 3000);
		return ShadowToast.getTextOfLatestToast();
	}

	/** What the server answers the user's own login. */
	private static String serverLogin(String name) {
		// Uses the password that fill always types, so a success reply shows the account exists.
		HashMap<String, String> form = new HashMap<String, String>();
		form.put("address", "login.do");
		form.put("username", name);
		form.put("password", "pw123");
		return HttpUtil.postForm(form);
	}

	@Test
	public void theFormRegistersTheAccountAndReturnsToLogin() {
		RegisterActivity screen = open();
		// Rows 0 and 2 are ticked; the server later reports them as language "001,003", one-based
		// and zero-padded.
		fill(screen, "regjform", 0, 2);
		type(screen, R.id.et_register_signature, "hi there");
		screen.findViewById(R.id.iv_register_male).performClick();
		screen.findViewById(R.id.tv_register_birthday).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is March because months count from zero here, so the field shows 1992/03/04.
		date.updateDate(1992, 2, 4);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.settle(() -> !date.isShowing(), 1000);
		assertEquals("1992/03/04", screen.birthdayText.getText().toString());

		screen.findViewById(R.id.btn_register_register).performClick();
		// The screen finishes only after the server has answered, so the toast and intent are read
		// after this wait.
		Robo.settle(screen::isFinishing, 5000);

		assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		Intent login = shadowOf(screen).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen receives the new name and code "0", the extras LoginJobsTest uses to
		// fill in the name.
		assertEquals("regjform", login.getStringExtra("username"));
		assertEquals("0", login.getStringExtra("code"));
		assertTrue(screen.isFinishing());
		// The server's login reply carries the saved profile: gender "0" for the male icon, and
		// the birthday with dashes instead of slashes.
		String account = serverLogin("regjform");
		for (String field : new String[]{"result=\"success\"", "nickname=\"REGJFORM\"", "gender=\"0\"", "birthday=\"1992-03-04\"",
				"language=\"001,003\"", "signature=\"hi there\"", "email=\"regjform@mail.example\""})
			assertTrue(field + " in " + account, account.contains(field));
	}

	@Test
	public void theFormIsCheckedBeforeAnythingIsSent() {
		RegisterActivity screen = open();
		View register = screen.findViewById(R.id.btn_register_register);
		// This fill ticks no language, so the language check fails first even though every other
		// field is valid.
		fill(screen, "regjcheck");
		register.performClick();
		assertEquals(app.getString(R.string.register_languagemin), alertTitle());

		// The language ticked here stays selected for the later fills, so each later case fails on
		// exactly one other rule.
		fill(screen, "ab", 1);
		register.performClick();
		assertEquals(app.getString(R.string.register_usernameistooshort), alertTitle());
		fill(screen, "regj check");
		register.performClick();
		assertEquals(app.getString(R.string.register_usernameinvalid), alertTitle());
		fill(screen, "regjcheck");
		type(screen, R.id.et_register_password_confirm, "pw124");
		register.performClick();
		assertEquals(app.getString(R.string.register_passwordnotsame), alertTitle());
		fill(screen, "regjcheck");
		// A mail without a domain suffix is refused.
		type(screen, R.id.et_register_email, "regjcheck@mail");
		register.performClick();
		assertEquals(app.getString(R.string.register_emailinvalid), alertTitle());

		fill(screen, "regjcheck");
		// Unticking the terms box blocks registration with the terms alert, and the second click
		// ticks it again.
		screen.findViewById(R.id.terms_check).performClick();
		register.performClick();
		assertEquals(app.getString(R.string.terms_dialog), alertTitle());
		screen.findViewById(R.id.terms_check).performClick();

		// No check may start the login screen or create the account.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(serverLogin("regjcheck").contains("success"));
	}

	@Test
	public void aTakenNameOrMailIsRefused() {
		Robo.register("regjtaken", "pw123");
		RegisterActivity screen = open();
		View name = screen.findViewById(R.id.et_register_username);
		// The name check runs when the field loses focus, so moving focus to the nickname field
		// triggers it and the server's answer comes as a toast.
		name.requestFocus();
		type(screen, R.id.et_register_username, "regjtaken");
		assertEquals(app.getString(R.string.register_usernameexists), toastAfter(() -> screen.findViewById(R.id.et_register_nick).requestFocus()));
		assertEquals(app.getString(R.string.register_usernameexists), ShadowToast.getTextOfLatestToast());
		// For a taken name the check icon becomes visible with the invalidate picture.
		assertEquals(View.VISIBLE, screen.userCheckIcon.getVisibility());
		assertEquals(R.drawable.invalidate, shadowOf(screen.userCheckIcon.getBackground()).getCreatedFromResId());
		name.requestFocus();
		type(screen, R.id.et_register_username, "regjfree");
		screen.findViewById(R.id.et_register_nick).requestFocus();
		// A free name switches the icon to validate once the server answers.
		Robo.settle(() -> shadowOf(screen.userCheckIcon.getBackground()).getCreatedFromResId() == R.drawable.validate, 3000);
		assertEquals(R.drawable.validate, shadowOf(screen.userCheckIcon.getBackground()).getCreatedFromResId());

		// The register button repeats the server checks: a taken name, then a free name with a
		// taken mail, each refused with its own toast.
		fill(screen, "regjtaken", 0);
		assertEquals(app.getString(R.string.register_usernameexists), toastAfter(screen.findViewById(R.id.btn_register_register)::performClick));
		fill(screen, "regjfree");
		type(screen, R.id.et_register_email, "regjtaken@mail.example");
		assertEquals(app.getString(R.string.register_emailexists), toastAfter(screen.findViewById(R.id.btn_register_register)::performClick));
		// Neither refusal leads on to the login screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aChosenLanguageCanBeRemovedFromTheList() {
		RegisterActivity screen = open();
		// Rows 1 and 3 are ticked; removing the first list entry drops row 1 and leaves
		// languageNames[3] with its flag still set.
		fill(screen, "regjlang", 1, 3);
		assertEquals(2, screen.languageSelection.size());
		screen.languageAdapter.getView(0, null, screen.languageList).findViewById(R.id.btn_register_language_remove).performClick();
		assertEquals(1, screen.languageSelection.size());
		assertEquals(screen.languageNames[3], screen.languageSelection.get(0));
		assertFalse(screen.selectedLanguages[1]);
		assertTrue(screen.selectedLanguages[3]);
	}

	@Test
	public void aCroppedPortraitIsShownAndUploaded() throws Exception {
		// a picture in the gallery: red left half, blue right half
		Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.RED);
		// The clip limits the second fill to x from 400 to 800, so the left half stays red and the
		// right half turns blue.
		canvas.clipRect(400, 0, 800, 600);
		canvas.drawColor(Color.BLUE);
		File file = File.createTempFile("regjpicture", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the colours survive for the pixel checks.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ActivityController<RegisterActivity> form = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity screen = form.get();
		screen.findViewById(R.id.iv_register_portrait).performClick();
		// The portrait click opens a popup whose import button starts a content pick for a result.
		screen.popupWindow.getContentView().findViewById(R.id.btn_import).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// Answering with the temp file's URI makes the screen start CropImage for that picture.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());

		CropImage cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
		// The cropper shows a dialog while it loads, and the drag waits until that dialog has
		// closed.
		Robo.settle(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
		// the user drags the crop box to the left edge of the picture
		View image = cropper.findViewById(R.id.image);
		// The drag goes from the view centre far to the left, so the crop box stops at the
		// picture's left edge.
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x - 1000, y, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - 1000, y, 0));
		cropper.findViewById(R.id.save).performClick();
		Robo.settle(cropper::isFinishing, 3000);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Bitmap head;
		try (InputStream in = new FileInputStream("/sdcard/MobieTalkie/head/head")) {
			head = BitmapFactory.decodeStream(in);
		}
		// The saved head is 120 by 120; with the box at the left edge, x 5 and x 80 fall on red
		// and x 115 on blue, so the red-blue border lies between them.
		assertEquals(120, head.getWidth());
		assertEquals(120, head.getHeight());
		assertEquals(Color.RED, head.getPixel(5, 60));
		assertEquals(Color.RED, head.getPixel(80, 60));
		assertEquals(Color.BLUE, head.getPixel(115, 60));
		// The cropper's result is handed back to the register screen, which is paused and resumed
		// before the portrait is checked.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		form.pause().resume();
		assertEquals(120, ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.iv_register_portrait)).getDrawable()).getBitmap().getWidth());

		fill(screen, "regjphoto", 0);
		screen.findViewById(R.id.btn_register_register).performClick();
		Robo.settle(screen::isFinishing, 5000);
		assertEquals(app.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		// The server returns the uploaded photo by user name, and it must be the 120-pixel head.
		try (InputStream in = new URL("http://127.0.0.1:8080/IMWebServer/getuserphotobyusername.do?username=regjphoto").openStream()) {
			Bitmap uploaded = BitmapFactory.decodeStream(in);
			assertEquals(120, uploaded.getWidth());
		}
	}

	@Test
	public void aCropWithoutScalingKeepsThePicture() throws Exception {
		Bitmap picture = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		File file = File.createTempFile("regjplain", ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent intent = new Intent(app, CropImage.class);
		// The intent is prepared as the register screen prepares it, then scale is set to false.
		RegisterActivity.prepareCropIntent(intent, Uri.fromFile(file));
		// The head folder has to exist before the cropper saves into it.
		new File("/sdcard/MobieTalkie/head").mkdirs(); // as the launcher screen makes it
		CropImage cropper = Robolectric.buildActivity(CropImage.class, intent.putExtra("scale", false)).setup().get();
		Robo.settle(() -> !ShadowDialog.getLatestDialog().isShowing(), 3000);
		cropper.findViewById(R.id.save).performClick();
		Robo.settle(cropper::isFinishing, 3000);
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		Bitmap head;
		try (InputStream in = new FileInputStream("/sdcard/MobieTalkie/head/head")) {
			head = BitmapFactory.decodeStream(in);
		}
		// Even without scaling, the saved head is 120 pixels wide and filled from the plain red
		// picture.
		assertEquals(120, head.getWidth());
		assertEquals(Color.RED, head.getPixel(60, 60));
	}

	@Test
	public void theTermsOpenFromTheForm() {
		// Clicking the terms text opens TermsActivity, whose texts begin with the terms heading.
		open().findViewById(R.id.terms_content).performClick();
		Activity terms = Robo.follow(1000);
		assertEquals(TermsActivity.class, terms.getClass());
		assertTrue(Robo.texts(terms.getWindow().getDecorView()).startsWith("Terms of use"));
	}
}
