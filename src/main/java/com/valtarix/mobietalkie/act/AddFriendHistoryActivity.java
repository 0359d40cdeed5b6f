/*
 * Lists the offline messages with FLAG 10 or more that the current user sent or received,
 * reloading them into ChatRecord items and a new adapter on every resume. addFriend first checks
 * the local user table, then posts an add request, parses the XML reply into User objects,
 * downloads each photo, adds a contact entry and stores the user row. sendFriendRejection writes a
 * fixed 35-byte packet to the session socket.
 */
package com.valtarix.mobietalkie.act;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.analytics.tracker.LifecycleTracker;
import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.ChatRecord;
import com.valtarix.mobietalkie.widget.FriendItem;

import net.HttpUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.InputSource;

public class AddFriendHistoryActivity extends Activity
{
  private ListView friendHistoryList;
  private Button clearButton;
  /**
   * Replaced with a fresh list on every loadHistory call, so rows from an earlier load never
   * linger.
   */
  List<ChatRecord> historyItems;
  private AddFriendHistoryAdapter adapter;

  /**
   * On a query error it returns before creating an adapter; the finally block still closes the
   * database.
   */
  final void loadHistory()
  {
    historyItems = new ArrayList<ChatRecord>();
    String[][] rows;
    ChatRecord r;
    BaseDatabase db = AssetDatabase.getInstance(this);
    try
    {
      // The union takes messages sent to and sent from the current user, so the same id fills both
      // placeholders; descending FLAG order puts the highest flags first.
      rows = db.query(" SELECT A.* FROM ( SELECT * FROM MESSAGEOFFLINE WHERE FLAG >= 10 AND TOID = ?  union all SELECT * FROM MESSAGEOFFLINE WHERE FLAG >= 10 AND FROMID = ? ) A ORDER BY A.FLAG DESC ", new String[] { ((MainApplication)getApplication()).getCurrentUser().getUserid(), ((MainApplication)getApplication()).getCurrentUser().getUserid() });
      for (int i = 0; i < rows.length; ++i)
      {
        r = new ChatRecord();
        // Columns 0, 6 and 8 are skipped; the mapping depends on the table's column order, so
        // reordering MESSAGEOFFLINE columns shifts every field.
        r.setKey(rows[i][1]);
        r.setTag(rows[i][2]);
        r.setLabel(rows[i][3]);
        r.setTitle(rows[i][4]);
        r.setSubtitle(rows[i][5]);
        r.setContent(rows[i][7]);
        r.setUrl(rows[i][9]);
        historyItems.add(r);
      }
    }
    catch (Exception e)
    {
      return;
    }
    finally
    {
      db.close();
    }
    adapter = new AddFriendHistoryAdapter(this);
    friendHistoryList.setAdapter(adapter);
  }

  /**
   * True when the user table already holds a row with this username; any query error counts as not
   * found.
   */
  private boolean hasLocalUser(String username)
  {
    BaseDatabase db = AssetDatabase.getInstance(this);
    try
    {
      String strSql = "select userid from user where username = ?;";
      return (db.exists(strSql, new String[] { username }));
    }
    catch (Exception localException1)
    {
      return false;
    }
    finally
    {
      db.close();
    }
  }

  /**
   * Returns true only when the server answers "success" and every returned user is stored; a local
   * duplicate, an empty reply, unparsable XML, another result or a storage error give false, and
   * users stored before such an error stay added.
   */
  final boolean addFriend(String friendname)
  {
    if (!hasLocalUser(friendname))
    {
      HashMap<String, String> params = new HashMap<String, String>();
      params.put("address", "addfriends.do");
      params.put("username", ((MainApplication)getApplication()).getCurrentUser().getUsername());
      params.put("friendname", friendname);
      String addrst = HttpUtil.postForm(params);
      if (addrst == null)
      {
        Toast.makeText(this, getString(R.string.register_connecterror), Toast.LENGTH_SHORT).show();
        return false;
      }
      StringReader read = new StringReader(addrst);
      InputSource source = new InputSource(read);
      // The handler is given the User class name so parsed nodes come back as User objects, which
      // the cast below relies on.
      XmlParser saxParser = new XmlParser(source, new ReflectiveXmlHandler(User.class.getName()));
      if (saxParser.getNodes() == null)
        return false;
      if (saxParser.getResult() != null)
        if ("success".equals(saxParser.getResult()))
        {
          BaseDatabase db = AssetDatabase.getInstance(this);
          try
          {
            Iterator iter = saxParser.getNodes().iterator();
            while (iter.hasNext())
            {
              User user = (User)iter.next();
              // Values follow ClientSession.userColumnNames order; the third column is stored
              // empty and index 13 holds the status text, reused for the contact entry.
              String[] values = new String[] { user.getUserid(), user.getUsername(), "", user.getNickname(), user.getGender(), user.getEmail(), user.getBirthday(), user.getCountryid(), user.getCityid(), user.getSignature(), user.getIcon(), user.getLongitude(), user.getLatitude(), String.valueOf(user.getStatus()), user.getIntroduce(), user.getInserttime(), user.getLastupdatetime(), user.getRoomname(), user.getChecked(), user.getLanguage(), user.getVersion(), user.getCountryname(), user.getCityname() };
              String distance = user.getDistance(this);
              // The distance is cut to five characters before "km" is appended, e.g. "12.34567"
              // becomes "12.34km" while "3.2" stays "3.2km"; the photo download blocks this thread
              // once per user.
              ClientSession.contactList.add(new FriendItem(downloadPhoto(user.getUserid()), user.getUserid(), user.getUsername(), user.getNickname(), user.getGender(), user.getBirthday(), user.getCityname(), user.getEmail(), user.getSignature(), user.getIntroduce(), String.valueOf(String.valueOf(distance.length() >= 5 ? distance.substring(0, 5) : distance)).concat("km"), "unchecked", values[13], user.getLanguage()));
              db.setValues(ClientSession.userColumnNames, values);
              db.insert("USER");
              // The success toast appears once per returned user.
              Toast.makeText(this, getString(R.string.main_addfriendsuccess), Toast.LENGTH_SHORT).show();
            }
          }
          catch (Exception e)
          {
            return false;
          }
          finally
          {
            db.close();
          }
          return true;
        }
    }
    else
    {
      Toast.makeText(this, getString(R.string.userprofile_areadyfriends), Toast.LENGTH_SHORT).show();
      return false;
    }
    return false;
  }

  /**
   * Synchronized on the activity, so concurrent calls fetch one photo at a time; returns null when
   * connecting or reading fails.
   */
  private synchronized Bitmap downloadPhoto(String friendId)
  {
    URL url = null;
    try
    {
      url = new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do?userid=" + friendId);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
    Bitmap bitmap = null;
    try
    {
      HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
      urlConn.setDoInput(true);
      urlConn.connect();
      InputStream is = urlConn.getInputStream();
      bitmap = BitmapFactory.decodeStream(is);
      is.close();
      urlConn.disconnect();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Does nothing when exitIfDisconnected returns true; otherwise writes the packet and, on any
   * error, schedules a session exit.
   */
  public final void sendFriendRejection(String friendName)
  {
    if (!ClientSession.exitIfDisconnected())
      try
      {
        DataOutputStream dos = new DataOutputStream(ClientSession.socket.getOutputStream());
        // 35-byte packet: command code in byte 0, content from byte 5
        byte[] sendBuffer = new byte[35];
        for (int i = 0; i < sendBuffer.length; ++i)
          sendBuffer[i] = 0;
        // Bytes 1 and 2 hold 0 and 30; bytes 3 and 4 stay zero.
        sendBuffer[0] = (byte)ClientSession.msgCode66;
        sendBuffer[1] = 0;
        sendBuffer[2] = 30;
        // The name fills bytes 5 through 34, so at most 30 UTF-8 bytes fit and shorter names are
        // zero-padded; a longer name throws an index error before the write, which the catch turns
        // into a scheduled exit.
        byte[] contentBuffer = friendName.getBytes("utf-8");
        for (int i = 0; i < contentBuffer.length; ++i)
        {
          sendBuffer[(i + 5)] = contentBuffer[i];
        }
        dos.write(sendBuffer);
      }
      catch (Exception e)
      {
        ClientSession.scheduleExit(getApplicationContext(), Boolean.valueOf(true));
        e.printStackTrace();
      }
  }

  /**
   * Only the clear button is wired here; the list is filled in onResume, which always follows
   * onCreate.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    ClientSession.appContext = this;
    setContentView(R.layout.addfriendhistory);
    friendHistoryList = ((ListView)findViewById(R.id.lv_addFriendHis));
    clearButton = ((Button)findViewById(R.id.btn_clearAddFriendHis));
    clearButton.setOnClickListener(new ClearHistoryClickListener(this));
    LifecycleTracker.init(this);
    LifecycleTracker.start(this);
  }

  @Override
  public void onPause()
  {
    super.onPause();
    LifecycleTracker.onPause(this);
  }

  @Override
  protected void onResume()
  {
    // Resetting appContext on each resume points the session back at this screen after another
    // one; loadHistory then rereads the list from the database.
    ClientSession.appContext = this;
    super.onResume();
    loadHistory();
    LifecycleTracker.onResume(this);
  }
}
