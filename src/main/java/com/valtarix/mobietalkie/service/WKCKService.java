/*
 * Downloads the current user's offline messages, stores the ones not yet in the local database and
 * announces them with a broadcast. onHandleIntent runs on the IntentService worker thread. It
 * posts a form request, parses the XML reply into ChatRecord nodes, then handles each record in
 * turn: it checks the messageoffline table, fetches the sender's photo, adds the record to the
 * shared ClientSession.messageList, inserts it and asks the server to delete it by key. After the
 * loop one broadcast goes out, carrying the ADDFRIEND action when at least one stored record's
 * content was 11 to 14.
 */
package com.valtarix.mobietalkie.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;
import com.valtarix.mobietalkie.common.MainApplication;
import com.valtarix.mobietalkie.database.helper.AssetDatabase;
import com.valtarix.mobietalkie.database.helper.BaseDatabase;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlDataHandler;
import com.valtarix.mobietalkie.util.XmlParser;
import com.valtarix.mobietalkie.widget.ChatRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import net.HttpUtil;

import org.xml.sax.InputSource;

public class WKCKService extends IntentService {

    private static final String TAG = WKCKService.class.getSimpleName();

    public WKCKService() {
        super(TAG);
    }

    /**
     * Builds the photo URL from ClientSession.serverEndpoint and the URL-encoded user id. It
     * returns the decoded bitmap, or null when the connection or read throws an IOException. Being
     * synchronized, concurrent calls on one service fetch one at a time.
     */
    private synchronized Bitmap fetchUserPhoto(String userid) {

        URL url = null;
        Bitmap btp;
        
        try {
        	url = new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/getuserphoto.do?userid=" + URLEncoder.encode(userid, "UTF-8"));
        } catch (IOException e) {
        	e.printStackTrace();
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream mIs = connection.getInputStream();
            // BitmapFactory.decodeStream returns null when the body is not a decodable image, so
            // callers can get null even without an exception.
            btp = BitmapFactory.decodeStream(mIs);
            mIs.close();
        } catch (IOException e) {
        	btp = null;
            e.printStackTrace();
        } finally {
            if(connection != null)
                connection.disconnect();
        }
        return btp;
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {

		Intent msgRcv = new Intent();
		msgRcv.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Without a logged-in user the method returns before any request, and no broadcast is
		// sent.
		if(((MainApplication)getApplication()).getCurrentUser() == null) {
			return;
		}
		
		String uid = ((MainApplication)getApplication()).getCurrentUser().getUserid();
		
        HashMap<String, String> n=new HashMap<String, String>();
        
        n.put("address", "getuserofflinemessage.do");
        n.put("userid", uid);

		// postForm takes the endpoint under the "address" key and the remaining entries as form
		// fields. A null reply ends the run with no broadcast.
		String value = HttpUtil.postForm(n);
		
		if (value == null) {
			return;
		}
		
		StringReader reader = null;
		InputSource input = null;
		XmlParser xml = null;

		reader = new StringReader(value);
		input = new InputSource(reader);

		ReflectiveXmlHandler sas = new ReflectiveXmlHandler(ChatRecord.class.getName());
		xml = new XmlParser(input, sas);
		
		// The run stops silently unless the reply's result is exactly "success" and it holds at
		// least one node.
		if (xml.getResult().compareTo("success") != 0 || xml.getNodes().size() <= 0) {
			return;
		}
		
		BaseDatabase db = AssetDatabase.getInstance(this);

        String toid;
        String fromid;
        
        int friendNoticeCount = 0;
        
        try {

        	ChatRecord i;
        	
        	// The shared list is emptied before the loop, so afterwards it holds only the records
        	// this run stored, not ones skipped as already present.
        	ClientSession.messageList.clear();
        	
        	Iterator it = xml.getNodes().iterator();
        	
        	while(it.hasNext()) {
	        	
	        	i = (ChatRecord) it.next();
	        	
	        	toid = i.getTag();        	

	        	fromid = i.getTitle();

	        	String[] queryArgs = new String[3];

	        	queryArgs[0] = toid;
	        	queryArgs[1] = fromid;
	        	queryArgs[2] = i.getContent();

	        	// skip messages that are already stored
	        	if(db.query("select * from messageoffline where toid = ? and fromid = ? and flag = ? and flag = 14 ", queryArgs).length > 0) {
	        		continue;
	        	}

	        	// The photo is fetched only for records that passed the duplicate check, one
	        	// network call per stored message.
	        	i.setThumbnail(fetchUserPhoto(i.getTitle()));

	        	ClientSession.messageList.add(i);
	        	
	        	// The value order must match ClientSession.messageColumnNames, with a null first
	        	// entry and "1" last.
	        	db.setValues(ClientSession.messageColumnNames, new String[]{
	        			null,
		        		i.getKey(),
		        		i.getTag(), 
		        		((MainApplication)getApplication()).getCurrentUser().getUsername(),
		        		i.getTitle(), 
		        		i.getSubtitle(),		        		
		        		i.getSummary(),
		        		i.getContent(),
		        		i.getDate(),
		        		i.getUrl(), "1"});
	        	
	        	db.insert("MESSAGEOFFLINE");
				
				// A non-numeric content throws NumberFormatException. The outer catch then ends
				// the loop for all remaining records, but the database is still closed and the
				// broadcast still sent.
				int fg = Integer.parseInt(i.getContent());
	
	        	if(fg == 11 || fg == 12 || fg == 13 || fg == 14) {
	        		++friendNoticeCount;
	        	}
				
				String key = i.getKey();
				// Records with a null or empty key are stored locally but no delete request is
				// sent for them.
				if(key == null || "".equals(key)) continue;
				
				// delete the fetched offline message on the server
				HashMap<String, String> n1=new HashMap<String, String>();
				
				n1.put("address", "deleteofflinemes.do");
				n1.put("mesid", key);

				String value1 = HttpUtil.postForm(n1);

				if (value1 == null) {
					Toast.makeText(this, getString(R.string.login_servererror), Toast.LENGTH_SHORT).show();
					continue;
				}

				reader = new StringReader(value1);
				InputSource input1 = new InputSource(reader);
				XmlParser xml1 = new XmlParser(input1, new XmlDataHandler());

				xml1.getResult().compareTo("success");
        	}
            
		} catch(Exception ex) {
			
			ex.printStackTrace();
			
		} finally {
			db.close();
        }

        // A count of zero still sends the broadcast, with only the default category and no action.
        if(friendNoticeCount > 0) {
        	msgRcv.setAction("com.valtarix.mobietalkie.act.ADDFRIEND");
        }

        sendBroadcast(msgRcv);
	}

}
