/*
 * Worker thread that sends one request through the owning sender's client and passes the response
 * string to the callback.
 */
package com.valtarix.mobietalkie.a;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class RequestThread extends Thread {
  private RequestSender owner;
  private final StringCallback callback;
  private final String url;
  private final Bundle params;
  private final Object lock;
  private final String httpMethod;
  
  RequestThread(RequestSender parent, String urlString, Bundle bundle, String method, StringCallback paramCallback) {
    owner = parent;
    url = urlString;
    params = bundle;
    httpMethod = method;
    callback = paramCallback;
    lock = null;
  }

  @Override
  public final void run() {
    String response;
    // The callback is invoked on this worker thread, not the UI thread, both for a reply and for a
    // failure.
    try {
    	response = owner.client.request(url, params, httpMethod);
      	callback.onResult(response);
    } catch (FileNotFoundException localFileNotFoundException) {
      // A missing resource, a malformed URL and any other IOException all reach the callback as
      // the literal string "false".
      callback.onResult("false");
    } catch (MalformedURLException localMalformedURLException) {
      callback.onResult("false");
    } catch (IOException localIOException) {
      callback.onResult("false");
    }
  }
}
