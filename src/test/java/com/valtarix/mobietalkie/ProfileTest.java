/*
 * Tests the signed-in user's own profile screen and its edit screen against the server
 * replacement. Each user is registered with a portrait and fixed details, logged in, and the
 * profile is opened from the home bar. The tests then read the visible texts, the visibility of
 * the action buttons, the nickname stored on the server and the application's current user.
 * FriendRequestTest's guard and freshApp wrap every test.
 */
package com.valtarix.mobietalkie;

import static com.valtarix.mobietalkie.FriendRequestTest.PASSWORD;
import static com.valtarix.mobietalkie.FriendRequestTest.login;
import static com.valtarix.mobietalkie.FriendRequestTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.act.UserEditProfileActivity;
import com.valtarix.mobietalkie.common.MainApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J24 own profile, J31 editing it. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * The home screen that ownProfile logged into.
	 */
	private MainActivity main;

	/** Registers with a portrait, as the register screen does, so the login keeps it as the head picture. */
	private static void registerWithPortrait(String name) throws Exception {
		// A 12 by 12 PNG in the temp directory, named after the user, is the portrait file sent as
		// photo1.
		File portrait = new File(System.getProperty("java.io.tmpdir"), name + ".png");
		try (FileOutputStream out = new FileOutputStream(portrait)) {
			Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("username", name);
		p.put("nickname", "Prof");
		p.put("password", PASSWORD);
		// With gender "1" and birthday 25 March the profile shows Female and Aries, and language
		// "1,2" shows as a list starting with English, as the first test asserts.
		p.put("gender", "1");
		p.put("email", name + "@mail.example");
		p.put("birthday", "1990-03-25");
		p.put("signature", "hello");
		p.put("intro", "about me");
		p.put("language", "1,2");
		p.put("userlocale", "US");
		p.put("photo1", portrait.getPath());
		HttpUtil.uploadMultipart("doRegist.do", p);
	}

	private Activity ownProfile(String name) throws Exception {
		registerWithPortrait(name);
		main = login(name);
		tap(main.findViewById(R.id.btn_main_profile));
		return Robo.follow(3000);
	}

	@Before
	public void setUp() throws Exception {
		FriendRequestTest.Guard.on();
		FriendRequestTest.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		FriendRequestTest.Guard.off();
	}

	@Test
	public void ownProfileShowsMyDetailsAndOnlyEdit() throws Exception {
		Activity profile = ownProfile("prof_me");
		String text = Robo.texts(profile.getWindow().getDecorView());
		// Each detail is checked as a substring of all visible texts, and the failure message
		// carries the whole text.
		for (String shown : new String[] {"Prof", "hello", "Female", "about me", "prof_me@mail.example", "English, ", "Aries"})
			assertTrue(shown + " in " + text, text.contains(shown));
		// On one's own profile only Edit shows. Delete is removed from the layout, while Invite
		// and the distance keep their space but are hidden.
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btnEdit).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.btnDelete).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.btnInvite).getVisibility());
		assertEquals(View.INVISIBLE, profile.findViewById(R.id.tv_distance).getVisibility());
	}

	@Test
	public void editedProfileIsSavedOnTheServerAndBecomesMine() throws Exception {
		Activity profile = ownProfile("prof_edit");
		tap(profile.findViewById(R.id.btnEdit));
		// Tapping Edit finishes the profile screen before the edit screen starts.
		assertTrue(profile.isFinishing());
		UserEditProfileActivity edit = (UserEditProfileActivity) Robo.follow(3000);

		((EditText) edit.findViewById(R.id.et_nickName)).setText("a nickname far longer than thirty letters");
		tap(edit.findViewById(R.id.btnSave));
		// A nickname over thirty letters is refused with a dialog, and the server still has Prof.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("The nickname is too long", String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		assertEquals("Prof", FriendRequestTest.nicknameOnServer("prof_edit"));

		((EditText) edit.findViewById(R.id.et_nickName)).setText("Newname");
		((EditText) edit.findViewById(R.id.et_signature)).setText("new words");
		tap(edit.findViewById(R.id.btnSave));
		// The settle result is not checked; the asserts after it test each condition again, so a
		// failure names the part that did not happen.
		Robo.settle(() -> ShadowToast.showedToast("Profile saved")
				&& "new words".equals(((MainApplication) RuntimeEnvironment.getApplication()).getCurrentUser().getSignature()), 5000);
		assertTrue(ShadowToast.showedToast("Profile saved"));
		assertEquals("Newname", FriendRequestTest.nicknameOnServer("prof_edit"));
		assertEquals("new words", ((MainApplication) RuntimeEnvironment.getApplication()).getCurrentUser().getSignature());
		// After saving, the app returns to the home screen.
		assertEquals(MainActivity.class, Robo.follow(3000).getClass());
	}

	@Test
	public void editWithNoSignedInUserSaysSoAndCloses() {
		((MainApplication) RuntimeEnvironment.getApplication()).setCurrentUser(null);
		// With no current user, the edit screen shows the connection-error toast and finishes
		// during create.
		UserEditProfileActivity edit = Robolectric.buildActivity(UserEditProfileActivity.class).create().get();
		assertEquals(edit.getString(R.string.register_connecterror), ShadowToast.getTextOfLatestToast());
		assertTrue(edit.isFinishing());
	}
}
