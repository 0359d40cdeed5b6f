/*
 * Sends POST requests to the host in ClientSession.serverEndpoint under the /IMWebServer/ path and
 * returns the reply body as text. uploadMultipart builds a multipart/form-data body by hand from a
 * map and streams local files for keys that begin with "photo". postForm sends a URL-encoded body
 * and reads the target script from the map itself. Each call opens its own HttpURLConnection with
 * a two-second connect timeout, reads the reply only on HTTP 200, and disconnects in a finally
 * block.
 */
package net;

import com.valtarix.mobietalkie.common.ClientSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Set;

public final class HttpUtil {
	private static FileInputStream fileInput = null;

    /**
	* Http multipart upload. Keys starting with "photo" are sent as file parts,
	* their value being the local file path.
	*
	* @param strurl server script relative path
	* @param params form-data params
	* @return server returned data string, "OutOfMemoryError" or null on failure
    */
    public static String uploadMultipart(String strurl, HashMap params){
    	HttpURLConnection conn = null;

    	String lineEnd = "\r\n";
    	String twoHyphens = "--";
    	// The boundary must not occur inside any value or file content, because the server splits
    	// the body on it.
    	String boundary =  "---------------------------7d115d2a20060c";

    	String responseFromServer = "";
    	// strurl is appended without encoding, so it must already be a valid URL path.
    	String urlString = "http://" + ClientSession.serverEndpoint + "/IMWebServer/" + strurl;

    	try  { 
    		URL url = new URL(urlString); 

    		conn = (HttpURLConnection) url.openConnection();
    		// A connect timeout raises SocketTimeoutException, which the catch below turns into
    		// null.
    		conn.setConnectTimeout(2000);
    		// These byte arrays, and the later key.getBytes() and value.getBytes() calls, use the
    		// platform default charset.
    		final byte[] lineEndBytes = lineEnd.getBytes();  
    		final byte[] boundaryBytes = boundary.getBytes();  
    		final byte[] contentDispositionBytes = "Content-Disposition: form-data; name=".getBytes();  
    		final byte[] quotesBytes = "\"".getBytes();  
    		final byte[] contentTypeBytes = "Content-Type: application/octet-stream".getBytes();  
    		final byte[] photofilenameBytes = "; filename=".getBytes();  
    		final byte[] hyphensBytes = twoHyphens.getBytes();  

    		conn.setRequestMethod("POST"); 
    		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary); 

    		conn.setDoInput(true);
    		conn.setDoOutput(true); 
    		conn.setUseCaches(false);

     		BufferedOutputStream fileBodyBuffer = null;
     		
    		// Getting the output stream commits the request headers, so the method and properties
    		// above must be set before this line.
    		fileBodyBuffer = new BufferedOutputStream(conn.getOutputStream()); 
    		try {
	    		//now write the form-data pairs
	    		Set set = params.keySet();
	    		// HashMap keys come in no fixed order, so the parts can appear in any order. Keys
	    		// and values must be Strings, or the cast throws and the method returns null.
	    		Object []keys = set.toArray();
	    		int i=0;
	    		while(i < keys.length){
		    		String key="",value="";
		    		key = (String)keys[i];
		    		value = (String)params.get(key);
		    		
		    		// Each part opens with "--" plus the boundary and a CRLF.
		    		fileBodyBuffer.write(hyphensBytes);
		    	    fileBodyBuffer.write(boundaryBytes);
		    		fileBodyBuffer.write(lineEndBytes);
		    		fileBodyBuffer.write(contentDispositionBytes);
		    
		    		fileBodyBuffer.write(quotesBytes);
		    		fileBodyBuffer.write(key.getBytes());
		    	    fileBodyBuffer.write(quotesBytes);
		    	    
		    	    String prefix = "";
		        	// Keys shorter than five characters keep an empty prefix and are sent as plain
		        	// pairs. For example, "pho" is plain, while "photo1" and "photograph" become
		        	// file parts.
		        	if(key.length() >= 5)
		        		prefix = key.substring(0, 5);
		        	
		    	    if(prefix.compareTo("photo") != 0){
		    	    	// plain pair: no content type, just the value
		    	    	fileBodyBuffer.write(lineEndBytes);
		    	    	fileBodyBuffer.write(lineEndBytes);
		    	    	fileBodyBuffer.write(value.getBytes());
		    	    	fileBodyBuffer.write(lineEndBytes);
		    	    }else{
				   		  // For key "photo1" with path "/sdcard/a.jpg", the header reads:
				   		  // name="photo1"; filename="/sdcard/a.jpg", then the octet-stream content
				   		  // type and a blank line.
				   		  fileBodyBuffer.write(photofilenameBytes);
			    	      fileBodyBuffer.write(quotesBytes);
			    	      if(value != null)
			                  if(value.compareTo("") != 0){
			                	  fileBodyBuffer.write(value.getBytes());
				                  fileBodyBuffer.write(quotesBytes);
			                  }else{
			                	  fileBodyBuffer.write(quotesBytes);
			                  }
			              else{
			                	  fileBodyBuffer.write(quotesBytes);
			              }

					  fileBodyBuffer.write(lineEndBytes);
					  fileBodyBuffer.write(contentTypeBytes);
					  fileBodyBuffer.write(lineEndBytes);
					  fileBodyBuffer.write(lineEndBytes);

		    	      if(value == null || value.compareTo("") == 0){
		    	    	  fileBodyBuffer.write(lineEndBytes);
		    	      }else if(value.compareTo("") != 0){
		    		           // The file is copied in 8 KB chunks instead of being read whole. A
		    		           // missing file throws FileNotFoundException, which ends the upload
		    		           // with null.
		    		           final File f = new File(value);
		    		           
		    		           BufferedInputStream fileInput = null;
		    		           try {
		    		        	   fileInput = new BufferedInputStream(new FileInputStream(f));
		    		        	   final byte[] chunk = new byte[8 * 1024];  
		    		        	   int count;
		    		        	   while((count = fileInput.read(chunk)) != -1){
		    		        		   fileBodyBuffer.write(chunk, 0, count);
		    		        	   }
		    		           } finally {
		    		        	   if (fileInput != null) {
		    		        		   try {
		    		        			   fileInput.close();
		    		        		   } catch (IOException ioe) {
		    		        		   }
		    		        	   }
		    		           }
		    		              
		    	               fileBodyBuffer.write(lineEndBytes);
		                  }
		    	      // a null or empty file path gets an empty body
				  }
				  // The closing delimiter "--boundary--" is written only after the part at the
				  // last index. With an empty map, no parts and no closing delimiter are sent.
				  if(i < keys.length-1){
					  
				  }else{
					 fileBodyBuffer.write(hyphensBytes);
				     fileBodyBuffer.write(boundaryBytes);
				     fileBodyBuffer.write(hyphensBytes);	
				     fileBodyBuffer.write(lineEndBytes);
				  }
			 i += 1;                 
	    		}   
	    
	    		fileBodyBuffer.flush();
    		} finally {
    			// Closing the stream completes the request body, which must happen before
    			// getResponseCode.
    			fileBodyBuffer.close();
    		}

    		// A non-200 status skips reading, so the method returns the initial empty string, not
    		// null.
    		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
    			InputStream in = conn.getInputStream();
    			// The reply is decoded with the default charset and read one character at a time.
    			BufferedReader br = new BufferedReader(new InputStreamReader(in));
    			StringBuffer bufferr = new StringBuffer();
    			int k;
    			while((k=br.read()) != -1)
    				bufferr.append((char)k);
    			responseFromServer  = bufferr.toString();

    		}
    	} catch (OutOfMemoryError e){
    		// Returns a distinct marker string so callers can tell a memory failure apart from a
    		// network failure (null).
    		return "OutOfMemoryError";
    	} catch (SocketTimeoutException e){
    		return null;
    	} catch (Exception e){
    		e.printStackTrace();
    		return null;
    	} finally {
    		// The finally block runs on every path, including the early returns in the catch
    		// blocks.
    		if(conn != null)
    			conn.disconnect();
    	}

    	return responseFromServer;
    }
    
    /**
	* Posts the params as a url-encoded form (values encoded as UTF-8). The "address" entry is not sent;
	* it names the server script to post to.
	* @param params form params
	* @return server returned string, or null on failure
    */
    static public String postForm(HashMap params){
    	String param = "";
    	String address = "";
    	URL url=null;
   	 
     	Set set = params.keySet();
        Object []keys = set.toArray();
        // For example, {address="send", user="a b"} gives param "user=a+b" and address "send". "&"
        // is added after every pair except the one at the last array index.
        for(int i=0; i < keys.length; i++){
        	String key = (String)keys[i];
        	String value = (String)params.get(key);
        	
        	// The "address" entry only chooses the script; its value is neither encoded nor sent
        	// in the body.
        	if(key.compareTo("address") != 0){
        		try {
        			// Values are percent-encoded as UTF-8, so a space becomes "+" and "&" becomes
        			// "%26". Keys are not encoded.
        			value = URLEncoder.encode(String.valueOf(value), "utf-8");
        		} catch (UnsupportedEncodingException e) {
        			e.printStackTrace();
        		}
	        	if(i == keys.length-1)
	        	   param += key + "=" + value;
	        	else
	        	   param += key + "=" + value + "&";
        	}else
        		address = value;
        }
   	 
        HttpURLConnection urlConnection = null;
        try {
        	url= new URL("http://" + ClientSession.serverEndpoint + "/IMWebServer/" + address);
        	
            urlConnection =(HttpURLConnection)url.openConnection();

            urlConnection.setConnectTimeout(2000);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
          

            // Closing the writer finishes the request body before the response code is read.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "utf-8"));
            out.write(param);
            out.flush();
            out.close();


            // Any status other than 200 falls through to return null.
            if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
              InputStream in = urlConnection.getInputStream();
              BufferedReader br = new BufferedReader(new InputStreamReader(in));
              int k;
              StringBuffer buffer = new StringBuffer();
              while((k = br.read()) != -1)
          	      buffer.append((char)k);
              return buffer.toString();
            }
        }catch (Exception e){
          // Any failure, including a connect timeout, is logged and yields null.
          e.printStackTrace();
        }finally {
          if(urlConnection != null)
            urlConnection.disconnect();
        }

      return null;
    }
}
