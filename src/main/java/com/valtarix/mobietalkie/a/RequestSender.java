/*
 * Runs each request on a fresh thread that queries the held client and reports the reply through a
 * callback.
 */
package com.valtarix.mobietalkie.a;

import android.os.Bundle;

public final class RequestSender {
  SignInClient client;

  public RequestSender(SignInClient client) {
    this.client = client;
  }

  public final void sendRequest(String url, Bundle params, String httpMethod, StringCallback callback) {
    new RequestThread(this, url, params, httpMethod, callback).start();
  }
}
