/*
 * Lets the user pick where to search for friends on a map and how far, then opens the results
 * screen with a latitude/longitude bounding box. The intent's searchtype sets the mode. With 31
 * the search is centred on the user's own position and taps only pan the map; with 32 it is
 * centred on a point the user taps. onCreate seeds currentPoint from a stored cell location or the
 * last known fix and keeps it current through LocationUpdateListener. The two overlays and
 * RangeSeekBarListener share this activity's package-private fields, and the search button uploads
 * the position, computes the bounds and starts the results activity, in that order.
 */
package com.valtarix.mobietalkie;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.valtarix.mobietalkie.act.LookForFriendsResultActivity;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.util.CellLocationLookup;
import net.HttpUtil;

import java.util.HashMap;

/**
 * Allows the user to select a location using touch screen. To limit the search
 * scope a seekbar is given.
 */
public class SelectLocationActivity extends MapActivity implements
		GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener {
	private MapController mapController;
	private MapView mapView;
	private GestureDetector gestureDetector;
	/**
	 * The device position, read by LocationOverlay on every draw; it is null until a stored
	 * location, last known fix or update arrives.
	 */
	GeoPoint currentPoint;

	private String provider;
	private LocationManager locationManager;
	private LocationListener locationListener;

	private Location lastKnownLocation;
	private double savedLat;
	private double savedLng;

	private LocationOverlay locationOverlay;
	private SelectedPointOverlay selectedOverlay;
	/**
	 * Stays true until selectedOverlay is on the map, so onCreate or the first tap adds it at most
	 * once.
	 */
	private boolean selectedOverlayPending = true;

	private GeoPoint tappedPoint;
	/**
	 * True only for mode 31; for any other mode it stays false and taps select a search point.
	 */
	private boolean tapOnlyPans; 

	/**
	 * The target for mode 32, drawn by SelectedPointOverlay; targetLat and targetLng hold the same
	 * point in decimal degrees and stay 0 until a target is set.
	 */
	GeoPoint selectedPoint;
	private double targetLat = 0;
	private double targetLng = 0;

	/**
	 * The radius is in meters and RangeSeekBarListener keeps it in step with radiusLabel; the
	 * defaults match until the seek bar moves.
	 */
	double searchRadius = 100000l;
	String radiusLabel = "100km";

	/**
	 * onCreate replaces this with the intent's searchtype extra, which defaults to 0; onClick
	 * ignores any value other than 31 and 32.
	 */
	private int searchType = 31;

	private Button searchButton;
	SeekBar rangeSeekBar;
	TextView rangeText;

	/**
	 * The bounding box in decimal degrees, filled by computeBounds and read by openResults.
	 */
	private double minLat, maxLat;
	private double minLng, maxLng;

	private HashMap savedUserInfo = new HashMap();

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Uploads the current position.
	 */
	private void uploadPosition() {
		// Stores the point on the current user as decimal-degree strings, so a latitude E6 of
		// 48500000 becomes "48.5".
		if (currentPoint != null) {
			((MainApplication) this.getApplication()).getCurrentUser().setLatitude(
					String.valueOf(currentPoint.getLatitudeE6() / 1E6));
			((MainApplication) this.getApplication()).getCurrentUser().setLongitude(
					String.valueOf(currentPoint.getLongitudeE6() / 1E6));
		}

		// Posts only when the user has a longitude, whether set just now or earlier; the "address"
		// entry names the server action.
		if (((MainApplication) this.getApplication()).getCurrentUser().getLongitude() != null) {
			HashMap nvps = new HashMap();
			nvps.put("address", "updatepositionbyusername.do");
			nvps.put("username", ((MainApplication) this.getApplication()).getCurrentUser()
					.getUsername());
			nvps.put("longitude", String.valueOf(((MainApplication) this
					.getApplication()).getCurrentUser().getLongitude()));
			nvps.put("latitude", String.valueOf(((MainApplication) this
					.getApplication()).getCurrentUser().getLatitude()));

			HttpUtil.postForm(nvps);
		}
	}

	/**
	 * Computes the bounding box around the search origin.
	 * 
	 * @param radius
	 *            Radius of circle in which friends are being looked for.
	 */
	private void computeBounds(int searchType, double radius) {
		// A searchType other than 31 or 32 leaves the origin at 0, 0.
		double fromLat = 0, fromLng = 0;
		double radLng = 0;
		double radLat = 0;
		double meterToDegLat = 1 / 111293.63611111112;
		if (searchType == 31) {
			// Mode 31 reads the coordinates that uploadPosition has just written, so
			// uploadPosition must run first.
			fromLat = Double.valueOf(((MainApplication) this.getApplication())
					.getCurrentUser().getLatitude());
			fromLng = Double.valueOf(((MainApplication) this.getApplication())
					.getCurrentUser().getLongitude());
		} else if (searchType == 32) {
			fromLat = targetLat;
			fromLng = targetLng;
		}
		// At about 111294 m per degree, a 100000 m radius gives roughly 0.8985 degrees of
		// latitude; at latitude 60 the cosine is 0.5, so the longitude half-width becomes about
		// 1.797 degrees.
		radLat = radius * meterToDegLat;
		// a degree of longitude shrinks with the cosine of the latitude
		radLng = 1 / (111293.63611111112 * Math.cos(fromLat * (Math.PI / 180)))
				* radius;

		minLat = fromLat - radLat;
		maxLat = fromLat + radLat;
		minLng = fromLng - radLng;
		maxLng = fromLng + radLng;
	}

	/**
	 * Opens the search results.
	 */
	private void openResults() {
		Intent viewResultsActivity = new Intent(SelectLocationActivity.this,
				LookForFriendsResultActivity.class);
		// The bounds go out as strings, and the results activity gets searchtype 3 in both modes.
		viewResultsActivity.putExtra("searchtype", 3);
		viewResultsActivity.putExtra("minlat", String.valueOf(minLat));
		viewResultsActivity.putExtra("maxlat", String.valueOf(maxLat));
		viewResultsActivity.putExtra("minlng", String.valueOf(minLng));
		viewResultsActivity.putExtra("maxlng", String.valueOf(maxLng));
		startActivity(viewResultsActivity);
	}

	/**
	 * Called by LocationUpdateListener and ignores a null fix. The overlay is added only on the
	 * first fix, because while currentPoint was null it had not been added.
	 */
	protected final void updateLocation(Location location) {
		if (location != null) {
			if (currentPoint == null) {
				currentPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));
				mapView.getOverlays().add(locationOverlay);
			} else {
				currentPoint = new GeoPoint((int) (location.getLatitude() * 1e6),
						(int) (location.getLongitude() * 1e6));
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (searchType) {
		case 31:
			// A known position is required because uploadPosition and computeBounds read it
			// through the current user.
			if (currentPoint != null) {
				uploadPosition();
				computeBounds(31, searchRadius);
				openResults();
			} else {
				Toast
						.makeText(
								SelectLocationActivity.this,
								this.getString(R.string.selectlocation_could_not_find_the_location_information),
								Toast.LENGTH_SHORT).show();
			}
			break;
		case 32:
			// The device position is still uploaded here, but the bounds are centred on the chosen
			// target.
			if (targetLat != 0 && targetLng != 0) {
				uploadPosition();
				computeBounds(32, searchRadius);
				openResults();
			} else {
				Toast
						.makeText(
								SelectLocationActivity.this,
								this.getString(R.string.selectlocation_please_assign_position),
								Toast.LENGTH_SHORT).show();

			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ClientSession.appContext = this;
		setContentView(R.layout.selectlocation);
		
		// When present, the returned map's "latitude" and "longitude" string entries give the
		// starting position.
		savedUserInfo = CellLocationLookup.lookupCellLocation(this);
		
		rangeText = (TextView) findViewById(R.id.tv_selectlocation_range);
		rangeSeekBar = (SeekBar) findViewById(R.id.sb_selectlocation_range);
		searchButton = (Button) findViewById(R.id.btn_selectloction_search);
		mapView = (MapView) findViewById(R.id.MapView01);
		mapView.setOnTouchListener(this);
		mapView.setLongClickable(true);
		mapView.setTraffic(true);
		mapView.setEnabled(true);
		mapView.setClickable(true);
		mapController = mapView.getController(); 
		mapController.setZoom(5);
	
		gestureDetector = new GestureDetector(this);
		gestureDetector.setIsLongpressEnabled(true);	

		locationOverlay = new LocationOverlay(this);
		selectedOverlay = new SelectedPointOverlay(this);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The overlay list starts empty, and each overlay is added only once there is a point for
		// it to draw.
		mapView.getOverlays().clear();
		searchType = getIntent().getIntExtra("searchtype", 0);
		// In mode 31 taps only pan the map; in mode 32 they pick the search point.
		if (searchType == 31)
			tapOnlyPans = true;
		else if (searchType == 32) 
			tapOnlyPans = false;
		
		
		// The criteria ask for a fine, low-power provider; cost is allowed, and altitude and
		// bearing are not needed.
		Criteria c = new Criteria();
		c.setAccuracy(Criteria.ACCURACY_FINE);
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setCostAllowed(true);
		c.setPowerRequirement(Criteria.POWER_LOW);
		// Only enabled providers are considered. If none is enabled, provider is null and no fix
		// is read or asked for.
		provider = locationManager.getBestProvider(c, true);
	
		if (provider != null)
			lastKnownLocation = locationManager.getLastKnownLocation(provider);

		// prefer the stored position, fall back to the last known fix
		if (savedUserInfo.size() != 0 && savedUserInfo.get("latitude")!=null && savedUserInfo.get("longitude")!=null) {
			savedLat = Double.valueOf((String) savedUserInfo.get("latitude"));
			savedLng = Double.valueOf((String) savedUserInfo.get("longitude"));
			currentPoint = new GeoPoint((int) (savedLat * 1e6), (int) (savedLng * 1e6));
			mapView.getOverlays().add(locationOverlay);
			mapController.animateTo(currentPoint);
		} else {
			if (lastKnownLocation != null) {
				currentPoint = new GeoPoint(
						(int) (lastKnownLocation.getLatitude() * 1e6),
						(int) (lastKnownLocation.getLongitude() * 1e6));
				mapView.getOverlays().add(locationOverlay);
				mapController.animateTo(currentPoint);
			}
		}
		// In mode 32 the starting position also serves as the first search target, so a search
		// works without a tap.
		if (currentPoint != null && searchType == 32) {
			selectedPoint = currentPoint;
			targetLat = selectedPoint.getLatitudeE6() / 1E6;
			targetLng = selectedPoint.getLongitudeE6() / 1E6;
			if (selectedOverlayPending) {
				mapView.getOverlays().add(selectedOverlay);
				selectedOverlayPending = false;
			}
		}
		locationListener = new LocationUpdateListener(this);
		// Updates are requested at most about every 30000 ms with no minimum distance; onPause
		// removes them and onResume asks again.
		if (provider != null)
			locationManager.requestLocationUpdates(provider, 30000, 0, locationListener);

		searchButton.setOnClickListener(this);
		rangeSeekBar
				.setOnSeekBarChangeListener(new RangeSeekBarListener(this));
		com.analytics.tracker.LifecycleTracker.init(this);
		com.analytics.tracker.LifecycleTracker.start(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 1 is handled in onOptionsItemSelected, which recentres the map on currentPoint.
		menu.add(0, 1, 0, R.string.selectlocation_mylocation); 
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			if (currentPoint != null) {
				mapController.animateTo(currentPoint);
			}
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (locationManager != null && locationListener != null)
			locationManager.removeUpdates(locationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (locationManager != null && locationListener != null
				&& provider != null)
			locationManager.requestLocationUpdates(provider, 30000, 0,
					locationListener);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (tapOnlyPans) {
			// Converts the tap's screen pixels to a map point.
			tappedPoint = mapView.getProjection().fromPixels((int)e.getX(), (int) e.getY());
			mapController.animateTo(tappedPoint);
		} else {
			selectedPoint = mapView.getProjection().fromPixels((int) e.getX(),
					(int) e.getY());
			targetLat = selectedPoint.getLatitudeE6() / 1E6;
			targetLng = selectedPoint.getLongitudeE6() / 1E6;
			// The first tap adds selectedOverlay when onCreate had no starting point to add it for.
			if (selectedOverlayPending) {
				mapView.getOverlays().add(selectedOverlay);
				selectedOverlayPending = false;
			}
			mapController.animateTo(selectedPoint);
		}
		return true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Every map touch goes to gestureDetector, which calls back into this activity; the
		// listener returns the detector's result.
		return gestureDetector.onTouchEvent(event);
	}

}
