/*
 * Tests searching for other users and the result screens against the server replacement, signed in
 * as srch_me. Each test registers the users it wants found and sets their positions or birthdays
 * through the form API. It then opens a search type from the find-friends screen and reads the
 * result screen once FriendRequestTest.loaded reports it filled. Location searches use Robolectric
 * shadows for telephony, location providers and the map's touch input. The paging test builds the
 * result screen directly from an Intent.
 */
package com.valtarix.mobietalkie;

import static com.valtarix.mobietalkie.FriendRequestTest.clickResult;
import static com.valtarix.mobietalkie.FriendRequestTest.login;
import static com.valtarix.mobietalkie.FriendRequestTest.register;
import static com.valtarix.mobietalkie.FriendRequestTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.valtarix.mobietalkie.act.LookForFriendsResultActivity;
import com.valtarix.mobietalkie.act.MainActivity;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;

import java.time.Duration;
import java.time.LocalDate;
import java.util.HashMap;

import net.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J21-J23: finding people by name, keyword, recommendation and place, and browsing what was found. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Home screen of srch_me, logged in fresh before each test.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		FriendRequestTest.Guard.on();
		FriendRequestTest.freshApp();
		register("srch_me");
		main = login("srch_me");
	}

	@After
	public void tearDown() throws Exception {
		FriendRequestTest.Guard.off();
	}

	/** Home, find friends, then the row of that search type. */
	private Activity searchScreen(int row) {
		// Each step waits for the screen it starts: 3 s for the find screen and 5 s for the search
		// screen.
		tap(main.findViewById(R.id.btn_main_find));
		Activity find = Robo.follow(3000);
		tap(find.findViewById(row));
		return Robo.follow(5000);
	}

	/** The result screen that the app opened, once its search has filled it. */
	private static Activity results() {
		return FriendRequestTest.loaded(Robo.follow(5000));
	}

	private static String shown(Activity screen) {
		return Robo.texts(screen.getWindow().getDecorView());
	}

	/**
	 * Stores a user's latitude and longitude in degrees on the server, giving distance and range
	 * searches positions to compare.
	 */
	private static void placeAt(String user, double lat, double lng) {
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("address", "updatepositionbyusername.do");
		p.put("username", user);
		p.put("latitude", String.valueOf(lat));
		p.put("longitude", String.valueOf(lng));
		HttpUtil.postForm(p);
	}

	@Test
	public void exactNameFindsTheUserAndOpensTheProfile() {
		register("srch_exact");
		Activity next = searchScreen(R.id.rl_btn_lookforfriends_exactsearch);
		((EditText) next.findViewById(R.id.et_lookforfriends_exactkeywords)).setText("srch_exact");
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		Activity results = results();
		assertTrue(shown(results).contains("SRCH_EXACT"));

		Activity profile = clickResult(results, 0);
		String text = shown(profile);
		assertTrue(text, text.contains("SRCH_EXACT") && text.contains("srch_exact@mail.example") && text.contains("Male"));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btnInvite).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btnChat2).getVisibility());
	}

	@Test
	public void unknownNameShowsNoResultAndAnEmptyNameIsRefused() {
		Activity next = searchScreen(R.id.rl_btn_lookforfriends_exactsearch);
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		// Searching with the name box empty is refused with a toast.
		Robo.settle(() -> "Please enter a keyword".equals(ShadowToast.getTextOfLatestToast()), 3000);
		assertEquals("Please enter a keyword", ShadowToast.getTextOfLatestToast());

		((EditText) next.findViewById(R.id.et_lookforfriends_exactkeywords)).setText("srch_nobody");
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		Activity results = results();
		// A name nobody has still opens the result screen, which shows its no-result text.
		assertEquals(View.VISIBLE, results.findViewById(R.id.tv_lookforfriends_noresult).getVisibility());
	}

	@Test
	public void aUserAcrossTheGlobeShowsTheFullDistance() {
		register("srch_far_away");
		placeAt("srch_far_away", -33.87, 151.21);
		// The signed-in user's position is set on the in-memory User only; the search compares it
		// with the far user's stored position.
		User me = ((MainApplication) main.getApplication()).getCurrentUser();
		me.setLatitude("48.85"); // as the map screen leaves it after a fix
		me.setLongitude("2.35");
		Activity next = searchScreen(R.id.rl_btn_lookforfriends_exactsearch);
		((EditText) next.findViewById(R.id.et_lookforfriends_exactkeywords)).setText("srch_far_away");
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		String text = shown(Robo.follow(5000));
		// The two points are over 80 degrees of latitude and nearly 150 of longitude apart, and
		// the screen must show the whole distance as 16936 km.
		assertTrue(text, text.contains("SRCH_FAR_AWAY") && text.contains("16936 km"));
	}

	@Test
	public void keywordWithSexAndAgeFiltersFindsTheMatchingUsers() {
		register("srch_kw_a");
		register("srch_kw_b"); // born 1990-01-01, outside 18-22
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("address", "updateuserinfo.do");
		p.put("userid", FriendRequestTest.user("srch_kw_a"));
		// srch_kw_a is made exactly 20 years old, inside the 18-22 band, while srch_kw_b keeps its
		// 1990 birthday.
		p.put("birthday", LocalDate.now().minusYears(20).toString());
		HttpUtil.postForm(p);
		Activity next = searchScreen(R.id.rl_btn_lookforfriends_vaguesearch);
		((EditText) next.findViewById(R.id.et_lookforfriends_vaguekeywords)).setText("srch_kw");
		((Spinner) next.findViewById(R.id.sp_lookforfriends_sex)).setSelection(1); // male
		// The 100 ms settle lets the spinner's selection reach its listener before the search
		// button is tapped.
		Robo.settle(() -> false, 100);
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		Activity results = results();
		String text = shown(results);
		// With only the sex filter set, both users match.
		assertTrue(text, text.contains("SRCH_KW_A") && text.contains("SRCH_KW_B"));

		((Spinner) next.findViewById(R.id.sp_lookforfriends_age)).setSelection(1); // 18-22
		Robo.settle(() -> false, 100);
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		text = shown(results());
		// Adding the 18-22 band leaves only the 20-year-old.
		assertTrue(text, text.contains("SRCH_KW_A") && !text.contains("SRCH_KW_B"));

		((Spinner) next.findViewById(R.id.sp_lookforfriends_sex)).setSelection(2); // female: nobody
		Robo.settle(() -> false, 100);
		tap(next.findViewById(R.id.btn_lookforfriends_search));
		// Female matches neither user, so the no-result text shows.
		assertEquals(View.VISIBLE, results().findViewById(R.id.tv_lookforfriends_noresult).getVisibility());
	}

	@Test
	public void recommendationsLeaveOutMeAndFitOnePage() throws Exception {
		try (FriendRequestTest.Peer online = new FriendRequestTest.Peer("srch_online")) {
			LookForFriendsResultActivity results = (LookForFriendsResultActivity) FriendRequestTest.loaded(searchScreen(R.id.rl_btn_lookforfriends_introduce_friends));
			int count = ClientSession.foundUsers.size();
			// Recommendations fill one page of at most nine users. The online peer comes first,
			// and srch_me is not among them.
			assertTrue(count > 0 && count <= 9);
			assertEquals("srch_online", ClientSession.foundUsers.get(0).getUsername());
			for (int i = 0; i < count; i++)
				assertFalse("srch_me".equals(ClientSession.foundUsers.get(i).getUsername()));
		}
	}

	@Test
	public void listPagesOnWhenScrolledToTheEnd() {
		// Twenty users with two-digit suffixes, e.g. i = 3 gives srch_pg03, all matching the
		// keyword srch_pg.
		for (int i = 0; i < 20; i++)
			register("srch_pg" + (i < 10 ? "0" : "") + i);
		// Display type 1 is saved before the screen is built, and the next assertions expect the
		// list view to show.
		ClientSession.saveIntPref("displaytype", 1, main);
		Intent intent = new Intent(main, LookForFriendsResultActivity.class);
		// The extras give the search parameters directly instead of going through the search
		// screen.
		intent.putExtra("searchtype", 2);
		intent.putExtra("keyword", "srch_pg");
		intent.putExtra("sex", "3");
		intent.putExtra("age", "0");
		intent.putExtra("countryid", "0");
		LookForFriendsResultActivity results = (LookForFriendsResultActivity) FriendRequestTest.loaded(Robolectric.buildActivity(LookForFriendsResultActivity.class, intent).setup().get());
		ListView list = results.findViewById(R.id.lv_lookforfriends_result);
		assertEquals(View.VISIBLE, list.getVisibility());
		// The first page shows 18 of the 20 users.
		assertEquals(18, list.getAdapter().getCount());

		// Selecting the last row and reporting an idle scroll asks for the next page. The loading
		// row shows until 3 s of looper time bring in the last 2 users.
		list.setSelection(17);
		shadowOf(Looper.getMainLooper()).idle();
		results.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.VISIBLE, results.findViewById(R.id.ll_lookforfriends_loading).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(20, list.getAdapter().getCount());
		assertEquals(View.GONE, results.findViewById(R.id.ll_lookforfriends_loading).getVisibility());

		// no more pages: the end of the list asks for nothing
		list.setSelection(19);
		shadowOf(Looper.getMainLooper()).idle();
		results.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.GONE, results.findViewById(R.id.ll_lookforfriends_loading).getVisibility());
	}

	/** A phone on a GSM network with GPS on; the outside cell-location service is out of reach. */
	private static LocationManager phoneWithGps() {
		Context app = RuntimeEnvironment.getApplication();
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		GsmCellLocation cell = new GsmCellLocation();
		// A cell location and a network operator are set so the app's telephony lookups get
		// values. GPS is enabled so a location reading can be simulated later.
		cell.setLacAndCid(1, 1);
		shadowOf(phone).setCellLocation(cell);
		shadowOf(phone).setNetworkOperator("00101");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return locations;
	}

	@Test
	public void nearMeWaitsForAFixThenFindsWhoIsInRange() {
		LocationManager locations = phoneWithGps();
		register("srch_near");
		register("srch_far");
		// srch_near lies 0.05 degrees of latitude north of the reading set below, about 5.6 km
		// away. srch_far lies 0.65 degrees north, about 72 km away.
		placeAt("srch_near", 48.90, 2.35);
		placeAt("srch_far", 49.50, 2.35);

		Activity map = searchScreen(R.id.rl_btn_lookforfriends_basemylocation);
		((SeekBar) map.findViewById(R.id.sb_selectlocation_range)).setProgress(600);
		// Progress 600 is shown as a 20km range.
		assertTrue(shown(map).contains("20km"));
		tap(map.findViewById(R.id.btn_selectloction_search));
		// Without any location reading yet, the search is refused with a toast.
		assertEquals("Could not find your location", ShadowToast.getTextOfLatestToast());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		// Time and elapsed-realtime stamps are set the way a real reading carries them.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locations).simulateLocation(fix);
		Robo.settle(() -> false, 100);
		tap(map.findViewById(R.id.btn_selectloction_search));
		String text = shown(results());
		// Within 20km only srch_near is found.
		assertTrue(text, text.contains("SRCH_NEAR") && !text.contains("SRCH_FAR"));
	}

	@Test
	public void theMapOpensWithEveryLocationProviderOff() {
		LocationManager locations = phoneWithGps();
		// All three providers are off; the map screen must still open and only refuse the search.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		Activity map = searchScreen(R.id.rl_btn_lookforfriends_basemylocation);
		assertTrue(map instanceof SelectLocationActivity);
		tap(map.findViewById(R.id.btn_selectloction_search));
		assertEquals("Could not find your location", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTappedMapPointIsTheSearchOrigin() {
		phoneWithGps();
		Activity map = searchScreen(R.id.rl_btn_lookforfriends_baseassignlocation);
		tap(map.findViewById(R.id.btn_selectloction_search));
		assertEquals("Please tap a place on the map", ShadowToast.getTextOfLatestToast());

		MapView view = map.findViewById(R.id.MapView01);
		// A point 40 px right of and 30 px above the map's centre. The projection turns it into
		// the GeoPoint where srch_there is placed, converting microdegrees to degrees.
		int x = view.getWidth() / 2 + 40, y = view.getHeight() / 2 - 30;
		GeoPoint point = view.getProjection().fromPixels(x, y);
		register("srch_there");
		placeAt("srch_there", point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same pixel, 50 ms apart, make the tap that sets the search
		// origin.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Robo.settle(() -> false, 100);

		tap(map.findViewById(R.id.btn_selectloction_search));
		String text = shown(results());
		// The search from the tapped point finds the user placed there.
		assertTrue(text, text.contains("SRCH_THERE"));
	}
}
