/*
 * Startup screen that prepares the session and decides where the user goes next. onCreate records
 * the app version, checks for a network, creates storage folders under /sdcard/MobieTalkie and
 * schedules a timer task 300 ms later. checkServerVersion either offers an update dialog or calls
 * attemptLogin. attemptLogin logs in with stored credentials, saves the returned user and avatar,
 * and opens MainActivity, or routes to the voicing or login screen. Errors set errorMessage and
 * hasError and then post errorRunnable on uiHandler. downloadApk reports progress through
 * messageHandler.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.NetworkStatus;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import net.HttpUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import org.xml.sax.InputSource;

public class WelcomeActivity extends Activity {
    /**
     * Created in onCreate; every post through it, including errorRunnable and
     * downloadFailRunnable, needs onCreate to have run first.
     */
    Handler uiHandler;
    Timer timer;
    /**
     * Always assigned just before errorRunnable is posted, so it holds the latest message to show.
     */
    String errorMessage;
    int counter = 0;
    /**
     * Only ever set to true, in checkServerVersion: for any non-"0" update type, or for type "0"
     * when the stored version differs from the server's.
     */
    boolean needUpdate = false;
    String updateType;
    /**
     * Set only by login result codes 3 and 4, and it makes attemptLogin show the retry-or-cancel
     * dialog.
     */
    private boolean showLoginError = false;
    Location lastLocation;
    boolean locationFallback = false; // set when no location update had arrived before the lookup
    boolean firstLaunch = true;

    /**
     * True for server or reply failures. False for no network and for rejected credentials.
     * errorRunnable is posted in every one of these cases.
     */
    boolean hasError = false;
    /**
     * Set only when onCreate finds no network; until then back presses are ignored.
     */
    private boolean exitOnBack = false;

    /**
     * Receives the progress codes sent by postMessage during downloadApk: 0 when the file is
     * opened, 1 after each chunk and 2 at the end.
     */
    private Handler messageHandler = new DownloadProgressHandler(this);

    // loader UI
    TextView loadingText;
    LinearLayout downloadLayout;
    ProgressBar downloadProgress;
    TextView downloadText;

    /**
     * Filled from the "path" field of the server version reply.
     */
    String apkPath;
    /**
     * Taken from the response header in downloadApk; HttpURLConnection reports -1 when the length
     * is unknown.
     */
    int contentLength;
    /**
     * Running total of bytes written, updated before each progress code 1 is posted.
     */
    int downloadedBytes;

    Runnable updateRunnable = new LoadingAnimationRunnable(this);

    private final LocationListener locationListener = new LocationUpdateListener(this);

    // Update UI action
    Runnable errorRunnable = new WelcomeToastTask(this);

    Runnable startRunnable = new WelcomeStartTask(this);

    private Runnable downloadFailRunnable = new ShowDownloadAgainDialogRunnable(this);

    /**
     * Stores the first parsed node as the current User and fills an empty nickname with the
     * username. It then fetches the user's photo from the server and, when it decodes, writes it
     * as a PNG to the head folder. Returns false when there are no nodes or the photo request
     * throws IOException.
     */
    private Boolean saveUserFromResponse(final XmlParser xml) {
        if (xml.getNodes() == null || xml.getNodes().size() == 0) {
            return false;
        }

        ((MainApplication) getApplication()).setCurrentUser((User) xml.getNodes().get(0));
        // A null or empty nickname is replaced by the username, so a user with nickname "" and
        // username "u1" ends up with nickname "u1".
        if (((MainApplication) getApplication()).getCurrentUser().getNickname() == null
                || "".equals(((MainApplication) getApplication()).getCurrentUser().getNickname())) {
            ((MainApplication) getApplication()).getCurrentUser().setNickname(
                    ((MainApplication) getApplication()).getCurrentUser().getUsername());
        }
        // HTTP request, download headPortrait
        String userid = ((MainApplication) getApplication()).getCurrentUser().getUserid();
        URL url = null;
        try {
            url = new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do?userid=" + userid);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        try {
            final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();

            // decodeStream returns null for data that is not an image; then no file is written,
            // but the method still returns true.
            ClientSession.avatarBitmap = BitmapFactory.decodeStream(conn.getInputStream());
            if (ClientSession.avatarBitmap != null) {

                File file = new File("/sdcard/MobieTalkie/head/head");
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    if (ClientSession.avatarBitmap != null) {
                        // PNG is lossless, so the quality value 50 has no effect on the output.
                        ClientSession.avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);

                    }
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                }

                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {

                        e.printStackTrace();
                    }
                }
            }
            // Reaching this line means the connection worked, whether or not the photo could be
            // decoded or saved.
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Picks a coarse, low-power location provider and registers for updates if it is enabled. It
     * then works from lastLocation, or else from the provider's last known fix. The location is
     * saved with the locale's country first and overwritten with the reverse-geocoded country when
     * an address is found. Example: with locale en_US and no address found, "US" is saved and
     * returned.
     */
    final String resolveCountryCode() {
        LocationManager locMgr = (LocationManager) getSystemService(LOCATION_SERVICE);

        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        // 不需要海拔高度
        criteria.setAltitudeRequired(false);
        // 不需要方向值
        criteria.setBearingRequired(false);
        // 允许付费服务
        criteria.setCostAllowed(true);
        // 设置电池消耗适当
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // With enabledOnly false the best provider may be disabled, which is why updates are
        // requested only after isProviderEnabled.
        String provider = locMgr.getBestProvider(criteria, false);
        if (locMgr.isProviderEnabled(provider)) {
            // Updates come at most every 1000 ms and only after a move of at least 10 m.
            locMgr.requestLocationUpdates(provider, 1000, 10, locationListener);
        }

        if (lastLocation != null) {
            String countryCode = Locale.getDefault().getCountry();
            // Saving with the locale country first keeps a value stored even when geocoding fails
            // below.
            ClientSession.saveLocation(String.valueOf(lastLocation.getLatitude()),
                    String.valueOf(lastLocation.getLongitude()), countryCode, this);
            Geocoder coder = new Geocoder(this, Locale.getDefault());
            ArrayList<Address> result = null;
            Address address = null;
            try {
                // A null list or any Geocoder exception lands in the catch, because result.size()
                // runs inside the try, so address stays null and the locale country is used.
                result = (ArrayList<Address>) coder.getFromLocation(lastLocation.getLatitude(),
                        lastLocation.getLongitude(), 1);
                if (result.size() > 0) {
                    address = result.get(0);
                }
            } catch (Exception e) {
                ;
            }
            if (address != null) {
                ClientSession.saveLocation(String.valueOf(lastLocation.getLatitude()),
                        String.valueOf(lastLocation.getLongitude()), address.getCountryCode(), this);
                return address.getCountryCode();
            }
            return countryCode;
        } else {
            lastLocation = locMgr.getLastKnownLocation(provider);
            if (lastLocation != null) {
                // Once a last known fix is taken, updates are removed. In the branch above they
                // stay registered.
                locMgr.removeUpdates(locationListener);
                String countryCode = Locale.getDefault().getCountry();
                ClientSession.saveLocation(String.valueOf(lastLocation.getLatitude()),
                        String.valueOf(lastLocation.getLongitude()), countryCode, this);
                locationFallback = true;
                Geocoder coder = new Geocoder(this, Locale.getDefault());
                ArrayList<Address> result = null;
                Address address = null;
                try {
                    result = (ArrayList<Address>) coder.getFromLocation(lastLocation.getLatitude(),
                            lastLocation.getLongitude(), 1);
                    if (result.size() > 0) {
                        address = result.get(0);
                    }
                } catch (Exception e) {
                    ;
                }
                if (address != null) {
                    ClientSession.saveLocation(String.valueOf(lastLocation.getLatitude()),
                            String.valueOf(lastLocation.getLongitude()), address.getCountryCode(), this);
                    return address.getCountryCode();
                }
                return Locale.getDefault().getCountry();
            } else {
                // With no fix at all nothing is saved; only locationFallback is set and the locale
                // country is returned.
                locationFallback = true;
                return Locale.getDefault().getCountry();
            }
        }
    }

    /**
     * Only what is set on the message; the receiver reads the current counts from this activity's
     * fields.
     */
    private void postMessage(final int what) {
        Message msg = new Message();
        msg.what = what;
        messageHandler.sendMessage(msg);
    }

    /**
     * Connects to the server and, when login info is stored, posts "login.do" with the saved
     * username, password and app version. Success saves the user and opens MainActivity. Result
     * codes 3 and 4 show a retry dialog. Without stored info it routes to the voicing or login
     * screen. A failed connection schedules an exit.
     */
    final void attemptLogin() {
        // connect private server
        if (ClientSession.connect(this)) {
            // if this is remember user pass
            if (ClientSession.loadLoginInfo(this)) {
                // request login service
                HashMap<String, String> formData = new HashMap<String, String>();
                formData.put("address", "login.do");
                formData.put("username", ClientSession.lastUsername);
                formData.put("password", ClientSession.passWord);
                formData.put("version", ClientSession.appVersion);
                String response = net.HttpUtil.postForm(formData);
                // A null response from postForm counts as a communication failure, not a rejected
                // login.
                if (response == null) { // communicate error
                    hasError = true;
                    errorMessage = this.getString(R.string.login_servererror);
                    uiHandler.post(errorRunnable);
                } else {
                    // direction to main page
                    StringReader read = new StringReader(response);
                    InputSource source = new InputSource(read);

                    // The reflective handler is built with the User class name;
                    // saveUserFromResponse casts the first node to User.
                    XmlParser xmlParser = new XmlParser(source, new ReflectiveXmlHandler(User.class.getName()));
                    if (xmlParser.getResult().compareTo("success") == 0) {
                        if (!saveUserFromResponse(xmlParser)) {
                            hasError = true;
                            errorMessage = this.getString(R.string.login_fail);
                            uiHandler.post(errorRunnable);
                            return;
                        } else {
                            Intent intent = new Intent(this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else if (xmlParser.getResult().compareTo("failed") == 0) {
                        // Codes 3 and 4 are handled the same way. Any other failure code sets
                        // nothing, so no message or dialog appears and the activity stays on this
                        // screen.
                        switch (Integer.valueOf(xmlParser.getResultCode())) {
                            case 3:
                                hasError = false;
                                showLoginError = true;
                                errorMessage = this.getString(R.string.login_fail);
                                uiHandler.post(errorRunnable);

                                break;
                            case 4:

                                hasError = false;
                                showLoginError = true;
                                errorMessage = this.getString(R.string.login_fail);
                                uiHandler.post(errorRunnable);
                                break;
                        }
                    }
                    // OK goes to WelcomeToLoginClickListener. Cancel goes to
                    // LoginErrorCancelListener, which picks the voicing or login screen using
                    // isRememberedUser.
                    if (showLoginError) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.login_fail) + getString(R.string.welcome_loginerror))
                                .setPositiveButton(getString(R.string.ok), new WelcomeToLoginClickListener(this))
                                .setNegativeButton(getString(R.string.cancel), new LoginErrorCancelListener(this)).show();
                    }
                }
            } else {

                // No stored login info. Without a remembered user the voicing screen opens with
                // voiceType 0, otherwise the login screen; either way this activity finishes.
                Intent intent = new Intent();
                if (!isRememberedUser()) {
                    intent.setClass(this, VoicingActivity.class);
                    intent.putExtra("voiceType", 0);
                } else {

                    intent.setClass(this, LoginActivity.class);
                }
                this.startActivity(intent);
                finish();
            }
        } else {

            ClientSession.scheduleExit(this, true);
        }
    }

    final boolean isRememberedUser() {
        // Reads the "remuser" flag from the private "walkiecalkie" preferences, defaulting to
        // false.
        SharedPreferences sp = getSharedPreferences("walkiecalkie", MODE_PRIVATE);
        return sp.getBoolean("remuser", false);
    }

    static void clearFirstLaunch(WelcomeActivity activity) {
        activity.firstLaunch = false;
    }

    // asks the server for its version and offers an update when needed, else goes on with the login
    static void checkServerVersion(WelcomeActivity activity) {
        // The app version is sent under "version" with the endpoint under "address", the same form
        // shape attemptLogin uses.
        HashMap<String, String> formData = new HashMap<String, String>();
        formData.put("address", "getserverversion.do");
        formData.put("version", ClientSession.appVersion);
        String result = HttpUtil.postForm(formData);
        if (result == null) {
            activity.hasError = true;
            activity.errorMessage = activity.getString(R.string.login_servererror);
            activity.uiHandler.post(activity.errorRunnable);
        } else {
            StringReader read = new StringReader(result);
            InputSource source = new InputSource(read);
            XmlParser xmlParser = new XmlParser(source, new XmlDataHandler());
            // When the reply has no readable result nothing further happens: no error is posted
            // and login is not attempted.
            if (xmlParser.getResult() != null) {
                ArrayList nodes = xmlParser.getNodes();
                if (nodes != null && nodes.size() > 0) {
                    HashMap item = (HashMap) nodes.get(0);
                    String serverVersion = (String) item.get("ver");
                    activity.apkPath = (String) item.get("path");
                    activity.updateType = (String) item.get("updates");
                    // All three fields, ver, path and updates, must be present; otherwise the
                    // reply is treated as a server error.
                    if (serverVersion != null && activity.apkPath != null && activity.updateType != null) {
                        String message;
                        // Type "0" is a minor update, needed only when the stored "version"
                        // preference, defaulting to the app version, differs from the server's.
                        // With app 1.2.0 and nothing stored, server 1.2.0 skips the update and
                        // server 1.3.0 sets needUpdate. Any other type always needs an update.
                        if ("0".equals(activity.updateType)) {
                            message = activity.getString(R.string.voicing_version_small);
                            if (!activity.getSharedPreferences("walkiecalkie", MODE_PRIVATE)
                                    .getString("version", ClientSession.appVersion).equals(serverVersion)) {
                                activity.needUpdate = true;
                            }
                        } else {
                            message = activity.getString(R.string.voicing_version_big);
                            activity.needUpdate = true;
                        }
                        if (activity.needUpdate) {
                            // The prompt view is built in both cases but attached only for minor
                            // updates; the cancel and back-key listeners still receive it along
                            // with the server version.
                            DialogShowRowLayout promptView = new DialogShowRowLayout(activity);
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(message);
                            if ("0".equals(activity.updateType)) {
                                builder.setView(promptView);
                            }
                            builder.setPositiveButton(activity.getString(R.string.ok),
                                    new RetryDownloadListener(activity));
                            builder.setNegativeButton(activity.getString(R.string.cancel),
                                    new WelcomeVersionClickListener(activity, promptView, serverVersion));
                            builder.setOnKeyListener(new WelcomeBackKeyListener(activity, promptView, serverVersion));
                            builder.show();
                        } else {
                            // No update needed, so login goes ahead at once.
                            activity.attemptLogin();
                        }
                    } else {
                        activity.hasError = true;
                        activity.errorMessage = activity.getString(R.string.login_servererror);
                        activity.uiHandler.post(activity.errorRunnable);
                    }
                } else {
                    activity.hasError = true;
                    activity.errorMessage = activity.getString(R.string.login_servererror);
                    activity.uiHandler.post(activity.errorRunnable);
                }
            }
        }
    }

    /**
     * Saves the file at url to /sdcard/MobieTalkie/download/MobieTalkie.apk in 1024-byte chunks
     * and reports progress through messageHandler. A non-200 status or an I/O error posts
     * downloadFailRunnable on uiHandler.
     */
    public final void downloadApk(final String url) {
        URL u;
        InputStream is = null;
        File destFile = new File("/sdcard/MobieTalkie/download/MobieTalkie.apk");
        FileOutputStream fos = null;
        try {
            u = new URL(url);
            final HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // The length is read before the status check, so it is set even when the download then
            // fails.
            contentLength = conn.getContentLength();
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                is = conn.getInputStream();
                fos = new FileOutputStream(destFile);
                int len = 1024;
                byte[] buf = new byte[len];
                downloadedBytes = 0;
                // Sent after the output file opens and before any bytes are read, with
                // downloadedBytes already reset to 0.
                postMessage(0); // file open success
                // read returns -1 at the end of the stream. A 2500-byte file arrives as 1024, 1024
                // and 452 bytes, posting code 1 three times and ending with downloadedBytes at
                // 2500.
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                    downloadedBytes += len;
                    postMessage(1);
                }
                // Code 2 is posted before the streams are flushed and closed.
                postMessage(2); // done downloading
                fos.flush();
                fos.close();
                is.close();
            } else {
                uiHandler.post(downloadFailRunnable); // server issue
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException, raised when the destination cannot be opened, is caught
            // before the general IOException; both post the same failure runnable.
            uiHandler.post(downloadFailRunnable);
        } catch (IOException e) {
            uiHandler.post(downloadFailRunnable);
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does nothing unless onCreate found no network; then an exit
        // is scheduled with false.
        if (exitOnBack)
            ClientSession.scheduleExit(this, false);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores this activity as the app-wide context in ClientSession before anything else uses
        // it.
        ClientSession.appContext = this;
        setContentView(R.layout.welcome);

        // The timer and handler must exist before the network check, which may post errorRunnable
        // through uiHandler right away.
        timer = new Timer();
        uiHandler = new Handler();

        PackageManager pm = getPackageManager();
        try {
            System.out.println("setGlobalVersion   Success   ！");
            // The package versionName becomes the version sent to the server; "0.0.0" is used if
            // the package cannot be found.
            ClientSession.appVersion = pm.getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("setGlobalVersion   Fail   ！");
            ClientSession.appVersion = "0.0.0";
            e.printStackTrace();
        }
        System.out.println("Global.version   :  " + ClientSession.appVersion);

        // Either a Wi-Fi or a mobile connection counts as having a network.
        boolean hasNetwork = NetworkStatus.isWifiConnected(this) || NetworkStatus.isMobileConnected(this);
        if (!hasNetwork) {
            hasError = false;
            errorMessage = this.getString(R.string.voicing_network);
            uiHandler.post(errorRunnable);
            // Without a network the startup task is never scheduled, so back is the only way out.
            exitOnBack = true;
        } else {
            // now try to connect to the server
            timer.schedule(new WelcomeTimerTask(this), 300);
        }

        // make the dest folder
        File head = new File("/sdcard/MobieTalkie/head/");
        File photo = new File("/sdcard/MobieTalkie/photo/");
        File down = new File("/sdcard/MobieTalkie/download/");
        File rece = new File("/sdcard/MobieTalkie/receive/");
        // mkdirs also creates missing parent folders. The head and download folders are where
        // saveUserFromResponse and downloadApk write their files.
        if (!head.exists()) {
            head.mkdirs();
        }
        if (!photo.exists()) {
            photo.mkdirs();
        }
        if (!down.exists()) {
            down.mkdirs();
        }
        if (!rece.exists()) {
            rece.mkdirs();
        }
        // The views and folders are set up after the timer task was scheduled, so anything that
        // task uses from them relies on onCreate finishing within the 300 ms delay.
        loadingText = (TextView) findViewById(R.id.loading);
        downloadLayout = (LinearLayout) findViewById(R.id.down_lin);
        downloadProgress = (ProgressBar) findViewById(R.id.down_pb);
        downloadText = (TextView) findViewById(R.id.down_tv);
        // Kept in ClientSession so that other parts of the app can post notifications through it.
        ClientSession.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
