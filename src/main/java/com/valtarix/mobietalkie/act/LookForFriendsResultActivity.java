/*
 * Runs a friend search described by the intent extras on a worker thread, downloads a photo for
 * each match, and shows the results in a list or a grid that share one adapter. The results live
 * in the shared ClientSession.foundUsers and foundUserPhotos lists, which are filled side by side
 * so that entry i of each belongs to the same user. fetchUsers pages through the server results by
 * advancing pageIndex, and it clears hasMore once a short or empty page arrives. Scrolling to the
 * end while hasMore is set shows the loading row and posts loadMoreTask after a delay. onDestroy
 * removes that task if it is still pending.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import net.HttpUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.InputSource;

public class LookForFriendsResultActivity extends Activity implements
        AbsListView.OnScrollListener, View.OnClickListener {
    TextView noResultView;
    private ListView resultListView;
    private GridView resultGridView;
    LinearLayout loadingLayout;
    LookForFriendsResultAdapter adapter;
    ArrayList<User> users;
    ArrayList<Bitmap> userPhotos;
    private int searchType;
    private String searchUsername;
    private String keyword;
    private String sex;
    private String age;
    private String countryId;
    private String minLat;
    private String maxLat;
    private String minLng;
    private String maxLng;
    private int pageIndex = 0;
    boolean hasMore = true;

    Handler handler = new Handler();
    Runnable loadMoreTask = new FriendsResultsLoader(this);

    /**
     * Synchronized on the activity, so only one photo download per activity runs at a time.
     * Returns null when the connection throws an IOException or when BitmapFactory cannot decode
     * the response, so entries in userPhotos may be null.
     */
    synchronized final Bitmap loadUserPhoto(String userId) {
        Bitmap bitmap = null;
        URL url = null;
        try {
            url = new URL("http://" + ClientSession.serverEndpoint
                    + "/IMWebServer/getuserphoto.do?userid=" + userId);
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Runs off the UI thread and returns null both on a network failure and on an empty result.
     * searchType picks the server address and its parameters: 1 is by username, 2 is by keyword
     * and filters, 3 is by a lat/lng box, and 4 is recommendations. Types 1 and 4 clear hasMore at
     * once, so they never load a second page. Type 0, the default when the extra is missing, adds
     * no address at all.
     */
    final ArrayList<User> fetchUsers() {
        ArrayList<User> newUsers = null;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userid", ((MainApplication) getApplication()).getCurrentUser()
                .getUserid());
        switch (searchType) {
        case 1:
            hasMore = false;
            params.put("address", "getUserByUsername.do");
            params.put("username", searchUsername);
            break;
        case 2:
            params.put("address", "getusersbykeyword.do");
            params.put("keyword", keyword);
            params.put("sex", sex);
            params.put("age", age);
            params.put("countryid", countryId);
            break;
        case 3:
            params.put("address", "getusersbyposition.do");
            params.put("minlat", minLat);
            params.put("maxlat", maxLat);
            params.put("minlng", minLng);
            params.put("maxlng", maxLng);
            break;
        case 4:
            hasMore = false;
            params.put("address", "recomandfriends.do");
            params.put("username", ((MainApplication) getApplication()).getCurrentUser()
                    .getUsername());
            break;
        default:
            break;
        }
        // The offset grows by 18 per page. For example, pageIndex 2 gives begin 36. The end value
        // stays 18, or 9 for recommendations, whatever the page.
        params.put("begin", String.valueOf(pageIndex * 18));
        // Recommendations are fetched in a smaller batch
        if (searchType == 4)
            params.put("end", String.valueOf(9));
        else
            params.put("end", String.valueOf(18));

        String result = HttpUtil.postForm(params);
        if (result == null) {
            // Toasts must be shown on the UI thread, but this method runs on a worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LookForFriendsResultActivity.this,
                            getString(R.string.register_connecterror),
                            Toast.LENGTH_SHORT).show();
                }
            });
            return newUsers;
        } else {
            StringReader sr = new StringReader(result);
            InputSource is = new InputSource(sr);
            ReflectiveXmlHandler handler = new ReflectiveXmlHandler(
                    User.class.getName());
            XmlParser parser = new XmlParser(is, handler);
            // On an empty page pageIndex is not advanced, and hasMore stops any further loads.
            if (parser.getNodes() == null || parser.getNodes().size() == 0) {
                hasMore = false;
                return newUsers;
            }

            pageIndex++;
            // A full page of 18 nodes leaves hasMore set. A page of 12, for example, marks this as
            // the last page.
            if (parser.getNodes().size() < 18) {
                hasMore = false;
            }
            newUsers = parser.getNodes();
        }
        return newUsers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ClientSession.appContext = this;
        setContentView(R.layout.lookforfriendsresult);
        noResultView = (TextView) findViewById(R.id.tv_lookforfriends_noresult);
        loadingLayout = (LinearLayout) findViewById(R.id.ll_lookforfriends_loading);
        resultListView = (ListView) findViewById(R.id.lv_lookforfriends_result);
        resultGridView = (GridView) findViewById(R.id.gv_lookforfriends_result);
        // A stored value of 1 shows the list, and 2 or -1 shows the grid. Any other value leaves
        // both views as the layout declares them.
        switch (ClientSession.getIntPref("displaytype", this)) {
        case -1:
        case 2:
            resultListView.setVisibility(View.GONE);
            resultGridView.setVisibility(View.VISIBLE);
            break;
        case 1:
            resultListView.setVisibility(View.VISIBLE);
            resultGridView.setVisibility(View.GONE);
            break;
        }
        // Hidden until a scroll to the end triggers a load.
        loadingLayout.setVisibility(View.GONE);
        Intent intent = getIntent();
        searchType = intent.getIntExtra("searchtype", 0);
        searchUsername = intent.getStringExtra("username");
        keyword = intent.getStringExtra("keyword");
        sex = intent.getStringExtra("sex");
        age = intent.getStringExtra("age");
        countryId = intent.getStringExtra("countryid");
        minLat = intent.getStringExtra("minlat");
        maxLat = intent.getStringExtra("maxlat");
        minLng = intent.getStringExtra("minlng");
        maxLng = intent.getStringExtra("maxlng");
        // These lists are shared through ClientSession, so clearing them drops the previous
        // search's results before the new ones arrive.
        users = ClientSession.foundUsers;
        userPhotos = ClientSession.foundUserPhotos;
        users.clear();
        userPhotos.clear();
        // The search and the photo downloads run on a worker thread; the lists are shown once
        // they are filled.
        new Thread() {
            @Override
            public void run() {
                ArrayList<User> newUsers = fetchUsers();
                if (newUsers != null) {
                    for (User user : newUsers) {
                        // The signed-in user is left out of their own search results.
                        if (!((MainApplication) LookForFriendsResultActivity.this
                                .getApplication()).getCurrentUser().getUserid()
                                .equals(user.getUserid())) {
                            users.add(user);
                            // The photo is added only for users who are kept, which keeps the two
                            // lists index-aligned. Each download finishes before the next user is
                            // handled, so the views appear only after every photo for this page is
                            // fetched.
                            userPhotos.add(loadUserPhoto(user.getUserid()));
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter and listeners are attached only after the first page is
                        // loaded. Both views get the same adapter, so either display type shows
                        // the same data.
                        adapter = new LookForFriendsResultAdapter(LookForFriendsResultActivity.this);
                        resultListView.setOnScrollListener(LookForFriendsResultActivity.this);
                        resultListView.setAdapter(adapter);
                        resultListView.setCacheColorHint(0x00000000);
                        resultGridView.setOnScrollListener(LookForFriendsResultActivity.this);
                        resultGridView.setAdapter(adapter);
                        resultGridView.setCacheColorHint(0x00000000);
                        resultListView
                                .setOnItemClickListener(new FriendResultItemClickListener(LookForFriendsResultActivity.this));
                        resultGridView
                                .setOnItemClickListener(new FriendResultItemClickListener(LookForFriendsResultActivity.this));
                    }
                });
            }
        }.start();

        LifecycleTracker.init(this);
        LifecycleTracker.start(this);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending load so that it cannot run after the activity is gone.
        handler.removeCallbacks(loadMoreTask);
        handler = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        LifecycleTracker.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        LifecycleTracker.onResume(this);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A load starts only when the last item is visible, the view shows at least as many rows
        // as users, scrolling has stopped, and more pages may exist. For example, with 18 users a
        // load starts when position 17 is visible and the view is idle.
        if (((view.getLastVisiblePosition() == view.getCount() - 1)
                && ((view.getCount() >= users.size()))
                && scrollState == SCROLL_STATE_IDLE) && hasMore) {
            loadingLayout.setVisibility(View.VISIBLE);
            // The load runs 3000 ms later on the main-thread handler.
            handler.postDelayed(loadMoreTask, 3000);
        }
    }

    /**
     * Left empty; only the idle state is needed for paging.
     */
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onClick(View v) {
    }

}
