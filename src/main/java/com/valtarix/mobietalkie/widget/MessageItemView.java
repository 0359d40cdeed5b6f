/*
 * Chat row view that shows one message as text with smileys, an image or an audio clip, plus a
 * popup holding an item image. setupLayout must run first: it inflates the right- or left-hand
 * layout and binds the content, time, head image and progress views that showMessage and
 * AudioLoadTask use. Image and audio payloads are looked up in the receive folder on external
 * storage, or else fetched over HTTP from the session's server and saved there. fetchBitmap and
 * downloadFile are synchronized on this view, so loads for one row run one at a time.
 */
package com.valtarix.mobietalkie.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valtarix.mobietalkie.R;
import com.valtarix.mobietalkie.common.ClientSession;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class MessageItemView extends LinearLayout
{

    /**
     * Kept package-private so AudioLoadTask can build its MediaPlayer with it.
     */
    Context context;
    int status;
	/**
	 * Set by showPopup; null until the first call.
	 */
	PopupWindow popup;
	
	private ChatMessage data;
    private LayoutInflater inflater;
    private Html.ImageGetter imageGetter;
    private Handler handler;
    private View popupView;
    /**
     * Stored by setupLayout and read by showMessage to choose how the payload is loaded.
     */
    private byte contentType;
    TextView contentView;
    TextView timeView;
    private ImageView headImage;
    ImageView itemImage;
    /**
     * Set by AudioLoadTask only when the file opens; it stays null if the download or
     * MediaPlayer.create fails.
     */
    MediaPlayer player;
    ProgressBar progressBar;
    Drawable background;

    public MessageItemView(Context context, ChatMessage data)
    {
        super(context);
        this.status = 1;
        this.imageGetter = new SmileyImageGetter(this);
        this.handler = new Handler();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.data = data;
        this.context = context;
        // The popup content is inflated once, without a parent, and its image gets a click
        // listener built around this view.
        popupView = LayoutInflater.from(context).inflate(com.valtarix.mobietalkie.R.layout.messandchat_item, null);
        itemImage = (ImageView)popupView.findViewById(R.id.iv_messAndChatItem);
        itemImage.setOnClickListener(new DismissClickListener(this));
    }
    
    /**
     * Returns the bitmap for name s from the receive folder, or downloads and decodes it and
     * writes a PNG copy there. It returns null when the name resolves outside the folder, the URL
     * is malformed, the data does not decode, the file cannot be opened or closed, or on any
     * IOException.
     */
    synchronized Bitmap fetchBitmap(String s)
    {
        Bitmap bitmap = null;
        File file = new File("/sdcard/MobieTalkie/receive/");
        if(!file.exists()) {
        	file.mkdirs();
        }
        
        String fname = "/sdcard/MobieTalkie/receive/" + s;
        File filename = new File(fname);
        // The path check runs before any read or download, so a name containing '..' that resolves
        // outside the receive folder is refused.
        if( !isWithinDir(file, filename) ){
        	return null;
        }
        
        if( filename.exists() ){
        	bitmap = BitmapFactory.decodeFile( fname );
        }else{
        	URL url = null;
        	try {
        		url = new URL( "http://" + ClientSession.serverEndpoint + "/IMWebServer/getimage.do?imagename=" + s );
        	}catch( MalformedURLException e ){
        		e.printStackTrace();
        		return null;
        	}
        	
            HttpURLConnection httpurlconnection = null;
            try{
                httpurlconnection = (HttpURLConnection)url.openConnection();
                httpurlconnection.setDoInput(true);
                httpurlconnection.connect();

                InputStream inputstream = httpurlconnection.getInputStream();

                bitmap = BitmapFactory.decodeStream(inputstream);
                // Data that does not decode leaves no empty file to be read as the cached image.
                if( bitmap == null )
                	return null;
                
                File f = new File( fname );
                FileOutputStream fOut;
                try {
                	fOut = new FileOutputStream( f );
                	// PNG is lossless, so the quality value 50 has no effect on the saved file.
                	if( bitmap != null )
                		bitmap.compress( Bitmap.CompressFormat.PNG, 50, fOut );
                } catch( FileNotFoundException e ){
                	e.printStackTrace();
                	return null; 
                }
                try {
                	fOut.close();
                } catch ( IOException e) {
                	e.printStackTrace();
                	bitmap = null;
                }
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
                bitmap = null;
            }
            finally
            {
                // Disconnecting also closes the input stream.
                if(httpurlconnection != null)
                    httpurlconnection.disconnect();
            }
        }
        return bitmap;
    }
    
    /**
     * Compares canonical paths, so '..' and symbolic links are resolved first. The appended
     * separator keeps a sibling such as 'receive2' from matching 'receive'. A path that cannot be
     * resolved counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * Copies the stream to the file in 8 KB chunks and closes both streams; it returns true only
     * after the whole stream is written. A null stream gives false without creating the file. An
     * exception is printed and reported as false.
     */
    private static boolean saveStream(InputStream is, File file) {
		boolean retr = false;
		try {
			if (is != null) {
				OutputStream os = new FileOutputStream(file);
				byte bs[] = new byte[8192];

				int readlen;
				while ((readlen = is.read(bs, 0, bs.length)) != -1) {
					os.write(bs, 0, readlen);
				}
				os.close();
				is.close();
				retr = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retr;
	}
    
    /**
     * Returns the file for name s, downloading it first when it is absent. It returns null when
     * the name resolves outside the folder, the URL is malformed, or the download fails or is
     * empty. An existing file is returned as it is.
     */
    final synchronized File downloadFile(String s) {
		File audiofile = null;

		String audioPath = "/sdcard/MobieTalkie/receive/";
		File dirfile = new File(audioPath);
		if (!dirfile.exists()) {
			dirfile.mkdirs();
		}

		String filename = audioPath + s;
		audiofile = new File(filename);
		if (!isWithinDir(dirfile, audiofile)) {
			return null;
		}
		if (!audiofile.exists()) {
			URL url = null;
			try {
				// Audio is fetched from the same endpoint as images in fetchBitmap, with the name
				// as the query value.
				url = new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/getimage.do?imagename=" + s);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			}

			HttpURLConnection urlcon = null;
			try {
				urlcon = (HttpURLConnection) url.openConnection();
				urlcon.setDoInput(true);
				urlcon.connect();

				InputStream is = urlcon.getInputStream();
				// An empty download, or a copy that fails part way, is deleted and gives null, so
				// no partial file is later taken for the cached one.
				if (!saveStream(is, audiofile) || audiofile.length() == 0) {
					audiofile.delete();
					audiofile = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
				audiofile = null;
			} finally {
				if (urlcon != null)
					urlcon.disconnect();
			}
		}
		return audiofile;
	}
    
	public final void showPopup() {
    	// Each call builds a new popup over the same content view, centered in this view's window.
    	popup = new PopupWindow( popupView, 400, 500 );
    	popup.setFocusable(true);
    	popup.setBackgroundDrawable(new BitmapDrawable());
    	popup.showAtLocation(this, Gravity.CENTER, 0, 0 );
    }
	
    /**
     * Only index 1 does anything. contentType 0 is text with smileys, 1 an image and 2 audio; the
     * last two load asynchronously. The spinner is hidden at once when the file is already cached.
     */
    public final void showMessage(int index, String message)
    {
    	if( index == 0 ){

    	} else if( index == 1 ){
            if( contentType == 0 ){
                // Html.fromHtml resolves img tags through imageGetter, so smileys appear inline;
                // resource 0 removes the bubble background for plain text.
                contentView.setText(Html.fromHtml(message, imageGetter, null));
                contentView.setBackgroundResource(0);
                progressBar.setVisibility(View.INVISIBLE);
            } else 
            if( contentType == 1 ){
            	String imgFile = "/sdcard/MobieTalkie/receive/" + message;
            	File file = new File(imgFile);
            	if(file.exists())
            		progressBar.setVisibility(View.INVISIBLE);
            	(new BitmapLoadTask(this)).execute(new String[] {
                    message
            	});
            } else
            if( contentType == 2 ){
            	// The task runs even for a cached file; downloadFile then returns that file
            	// without downloading. AudioLoadTask hides the spinner in onPostExecute either
            	// way.
            	String voiceFile = "/sdcard/MobieTalkie/receive/" + message;
            	File file = new File(voiceFile);
            	if(file.exists())
            		progressBar.setVisibility(View.INVISIBLE);
            	(new AudioLoadTask(this)).execute(new String[] {
                    message
            	});
            }
    	}
    }

    public final void setImage(Bitmap bitmap)
    {
        // headImage is bound only in setupLayout, so this must follow it.
        headImage.setImageBitmap(bitmap);
    }

    public final void setupLayout(String s, byte contentType)
    {
    	// The type is stored before inflating so that showMessage and the click listener both see
    	// it.
    	this.contentType = contentType;
        // Only "0" (right-hand layout) and "1" (left-hand layout) inflate a layout and bind the
        // views.
        if(s.compareTo("0") == 0)
        {
            inflater.inflate(com.valtarix.mobietalkie.R.layout.chatitemright, this, true);
            contentView = (TextView)findViewById(R.id.tv_content);
            timeView = (TextView)findViewById(R.id.tv_soundtime);
            headImage = (ImageView)findViewById(R.id.iv_headImg);
            progressBar = (ProgressBar)findViewById(R.id.progressBar);
        } else
        if(s.compareTo("1") == 0)
        {
            inflater.inflate(com.valtarix.mobietalkie.R.layout.chatitemleft, this, true);
            contentView = (TextView)findViewById(R.id.tv_content);
            timeView = (TextView)findViewById(R.id.tv_soundtime);
            headImage = (ImageView)findViewById(R.id.iv_headImg);
            progressBar = (ProgressBar)findViewById(R.id.progressBar);
        }
        contentView.setOnClickListener(new ItemActionListener(this, contentType));
    }

}
