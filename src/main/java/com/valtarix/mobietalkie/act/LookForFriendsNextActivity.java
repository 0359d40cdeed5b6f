/*
 * Criteria screen for exact (searchtype 1) and vague (searchtype 2) friend searches. onCreate
 * shows one of two layouts according to the extra and fills the age and sex spinners from
 * resources. It loads the countries from getcountries.do on a worker thread and fills the country
 * spinner on the UI thread, behind a leading "no limit" entry with id "0". A tap on search first
 * runs the same two-second reachability check as the menu screen. It then validates the input and
 * opens LookForFriendsResultActivity with the criteria as extras.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.database.entity.Country;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.HttpUtil;

import org.xml.sax.InputSource;

public class LookForFriendsNextActivity extends Activity implements
		OnClickListener {
	/**
	 * Replaced in onCreate by the "searchtype" extra, which defaults to 0. Any value other than 1
	 * or 2 leaves both layouts as the XML defines them, and search does nothing.
	 */
	private int searchType = 1;
	private TextView titleText;
	private LinearLayout exactSearchLayout;
	private LinearLayout vagueSearchLayout;
	private Button searchButton;

	// exact layout
	private EditText exactKeywordInput;

	// vague layout
	private Spinner ageSpinner;
	private Spinner sexSpinner;
	private Spinner countrySpinner;
	private EditText vagueKeywordInput;

	private ArrayAdapter ageAdapter;
	private ArrayAdapter sexAdapter;
	private ArrayAdapter countryAdapter;
	private String exactKeyword;
	private String vagueKeyword;

	/**
	 * sex, age and countryId are not assigned in this class; the spinner listeners receive the
	 * activity, and the vague search sends whatever these fields hold, possibly null.
	 */
	String sex;
	String age;
	/**
	 * Kept in step with the spinner's label list: position i in the spinner is countries.get(i),
	 * and position 0 is always the "no limit" entry.
	 */
	ArrayList countries;
	String countryId;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		setContentView(R.layout.lookforfriendsnext);

		searchType = this.getIntent().getIntExtra("searchtype", 0);

		titleText = (TextView) findViewById(R.id.tv_lookforfriendsnext_title);

		exactSearchLayout = (LinearLayout) findViewById(R.id.ll_lookforfriends_exactsearch);
		vagueSearchLayout = (LinearLayout) findViewById(R.id.ll_lookforfriends_vaguesearch);
		searchButton = (Button) findViewById(R.id.btn_lookforfriends_search);

		exactKeywordInput = (EditText) findViewById(R.id.et_lookforfriends_exactkeywords);

		ageSpinner = (Spinner) findViewById(R.id.sp_lookforfriends_age);
		sexSpinner = (Spinner) findViewById(R.id.sp_lookforfriends_sex);
		countrySpinner = (Spinner) findViewById(R.id.sp_lookforfriends_country);

		vagueKeywordInput = (EditText) findViewById(R.id.et_lookforfriends_vaguekeywords);

		ageAdapter = ArrayAdapter.createFromResource(this,
				R.array.lookforfriends_age,
				android.R.layout.simple_spinner_item);
		sexAdapter = ArrayAdapter.createFromResource(this,
				R.array.lookforfriends_sex,
				android.R.layout.simple_spinner_item);

		if (searchType == 1) {
			titleText
					.setText(getString(R.string.lookforfriends_exact_search));
			exactSearchLayout.setVisibility(View.VISIBLE);
			vagueSearchLayout.setVisibility(View.GONE);
		} else if (searchType == 2) {
			titleText
					.setText(getString(R.string.lookforfriends_vague_search));
			vagueSearchLayout.setVisibility(View.VISIBLE);
			exactSearchLayout.setVisibility(View.GONE);
		}

		searchButton.setOnClickListener(this);

		ageAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ageSpinner.setAdapter(ageAdapter);
		ageSpinner.setOnItemSelectedListener(new AgeSpinnerListener(this));

		sexAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sexSpinner.setAdapter(sexAdapter);
		sexSpinner.setOnItemSelectedListener(new SexSpinnerListener(this));
		
		countries = new ArrayList();
		// countryEnames and parameters are captured by the worker thread's inner classes, so they
		// must stay effectively final.
		ArrayList countryEnames = new ArrayList();
		
		HashMap<String,String> parameters = new HashMap<String,String>();
		parameters.put("address", "getcountries.do");
		
		// The countries are fetched on a worker thread and the spinner is filled on the UI thread.
		new Thread() {
			@Override
			public void run() {
				ArrayList fetchedCountries = null;
				String xml = HttpUtil.postForm(parameters);
				
				// A null reply shows a connection-error toast. The second runnable still runs
				// afterwards, so the spinner ends up with only "no limit".
				if (xml == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(LookForFriendsNextActivity.this, getString(R.string.register_connecterror),
									Toast.LENGTH_SHORT).show();
						}
					});
					
				} else {
					StringReader sr = new StringReader(xml);
					InputSource is = new InputSource(sr);
					
					XmlParser xmlParser = new XmlParser(is, new ReflectiveXmlHandler(Country.class.getName()));
					// An empty node list leaves fetchedCountries null, with the same result as a
					// failed request but without the toast.
					if (xmlParser.getNodes() != null && xmlParser.getNodes().size() != 0) {
						fetchedCountries = xmlParser.getNodes();
					}
				}
				// Copied into a final local so the UI runnable can capture it.
				final ArrayList fetched = fetchedCountries;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
							// the "no limit" entry always comes first
							Country noLimit = new Country();
							noLimit.setCountryid("0");
							noLimit.setCountryname(getString(R.string.lookforfriends_nolimit));
							countries.add(noLimit);
							countryEnames.add(noLimit.getCountryname());
							if (fetched != null) {
								for (Iterator it = fetched.iterator(); it.hasNext();) {
									Country country = (Country) it.next();
									countries.add(country);
									// Server countries are labelled by getEname, while the
									// placeholder is labelled by its countryname, since it has no
									// ename set.
									countryEnames.add(country.getEname());
								}
							}

							countryAdapter = new ArrayAdapter(LookForFriendsNextActivity.this, android.R.layout.simple_spinner_item, countryEnames);
							countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							countrySpinner.setAdapter(countryAdapter);
							// The listener is attached only after the fetch completes; until then
							// the country spinner has no adapter.
							countrySpinner.setOnItemSelectedListener(new CountrySpinnerListener(LookForFriendsNextActivity.this));
					}
				});
			}
		}.start();
		
		com.analytics.tracker.LifecycleTracker.init(this);
		com.analytics.tracker.LifecycleTracker.start(this);
	}

	/**
	 * Same check as the menu screen: true only for HTTP 200 within two-second timeouts; any
	 * exception gives false.
	 */
	private static boolean isServerReachable() {
		URL url = null;
		HttpURLConnection conn = null;
		boolean result = false;
		try {
			url = new URL("http://"+ClientSession.serverEndpoint+"/IMWebServer/");
			
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				result = true;
			}
			conn.disconnect();
		} catch (SocketTimeoutException se) {
			result =  false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	@Override
	public void onClick(final View v) {
		// The reachability check opens a connection, so it runs on a worker thread and the
		// screen is opened on the UI thread.
		new Thread() {
			@Override
			public void run() {
				if (!isServerReachable()) {
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					// Stays null unless the input passes validation and a screen is actually
					// opened.
					Intent intent = null;
					switch (v.getId()) {
					case R.id.btn_lookforfriends_search:
						// Exact search
						if (searchType == 1) {
							exactKeyword = exactKeywordInput.getText().toString().trim();
							// Input is trimmed first, so "   " becomes "" and produces a toast
							// instead of a search.
							if (exactKeyword.trim().equals("")) {
								Toast.makeText(LookForFriendsNextActivity.this,
										getString(R.string.lookforfriends_pleaseinputsth),
										Toast.LENGTH_SHORT).show();
							} else {
								intent = new Intent();
								intent.putExtra("searchtype", 1);
								intent.putExtra("username", exactKeyword);

								intent.setClass(LookForFriendsNextActivity.this,
										LookForFriendsResultActivity.class);
								startActivity(intent);
							}
							// Vague search
						} else if (searchType == 2) {
							// The vague search has no empty check: an empty keyword is sent as is,
							// next to the age, sex and country criteria.
							vagueKeyword = vagueKeywordInput.getText().toString().trim();
							intent = new Intent();
							intent.putExtra("searchtype", 2);
							intent.putExtra("keyword", vagueKeyword);
							intent.putExtra("sex", sex);
							intent.putExtra("age", age);
							intent.putExtra("countryid", countryId);
							
							intent.setClass(LookForFriendsNextActivity.this,
									LookForFriendsResultActivity.class);
							startActivity(intent);
						}
						break;
					default:
						break;
					}
					}
				});
			}
		}.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Forwarded to the analytics tracker so it sees this screen's pauses and resumes.
		com.analytics.tracker.LifecycleTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		com.analytics.tracker.LifecycleTracker.onResume(this);
	}
}
