/*
 * Registers a new account over HTTP and, on a reply it recognises, logs in with the new
 * credentials. The request fields come from the constructor plus fixed values and are posted with
 * HttpUtil.uploadMultipart. The reply text is parsed as XML with a handler bound to the User
 * class. The username and the fixed password are then written into the activity reached through
 * the owner chain, and that activity's loginRunnable is posted to its handler.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.database.entity.User;
import com.valtarix.mobietalkie.util.ReflectiveXmlHandler;
import com.valtarix.mobietalkie.util.XmlParser;

import java.io.StringReader;
import java.util.HashMap;

import net.HttpUtil;

import org.xml.sax.InputSource;

final class RegisterRequestRunnable
	    implements Runnable
	  {
	    private String gender;
	    private GraphResponseHandler owner;
	    private String email;
	    private String nickname;
	    private String username;

	    RegisterRequestRunnable(GraphResponseHandler paramGraphResponseHandler, String paramString1, String paramString2, String paramString3, String paramString4)
	    {
	      this.owner = paramGraphResponseHandler;
	      this.username = paramString1;
	      this.nickname = paramString2;
	      this.gender = paramString3;
	      this.email = paramString4;
	    }

	    public final void run()
	    {
	      HashMap localHashMap = new HashMap();
	      
	      localHashMap.put("address", "doRegist.do");
	      localHashMap.put("username", this.username);
	      localHashMap.put("nickname", this.nickname);
	      localHashMap.put("password", "REGISTER_PASSWORD_PLACEHOLDER");
	      // Only the exact string male maps to 0; any other value maps to 1, and a null gender
	      // throws NullPointerException.
	      if(this.gender.equals("male"))
	    	  localHashMap.put("gender", "0");
	      else localHashMap.put("gender", "1");
	      localHashMap.put("email", this.email);
	      localHashMap.put("birthday", "1990-01-01");
	      localHashMap.put("signature", "");
	      localHashMap.put("introduce", "");
	      localHashMap.put("icon", "");

	      // A null reply, a null parse result or any result other than success or failed leaves
	      // everything unchanged, and no login is started.
	      String str = HttpUtil.uploadMultipart("doRegist.do", localHashMap);
	      if (str != null)
	      {
	        StringReader localStringReader = new StringReader(str);
	        InputSource localInputSource = new InputSource(localStringReader);
	        XmlParser xmlParser = new XmlParser(localInputSource, new ReflectiveXmlHandler(User.class.getName()));
	        
	        if (xmlParser.getResult() != null)
	        {
	          if (xmlParser.getResult().compareTo("success") == 0){
	        	  this.owner.host.owner.activity.username = this.username;
	        	  this.owner.host.owner.activity.password = "REGISTER_PASSWORD_PLACEHOLDER";
	        	  // loginRunnable goes through the activity's handler rather than being called
	        	  // here; the credentials are set first so they are in place when it runs.
	        	  this.owner.host.owner.activity.handler.post(this.owner.host.owner.activity.loginRunnable);
	          }
	          else{
	          if (xmlParser.getResult().compareTo("failed") == 0)
	          {
	        	  this.owner.host.owner.activity.username = this.username;
	        	  this.owner.host.owner.activity.password = "REGISTER_PASSWORD_PLACEHOLDER";
	        	  this.owner.host.owner.activity.handler.post(this.owner.host.owner.activity.loginRunnable);
	          }
	          }
	        }
	      }
	    }
	  }
