package com.valtarix.mobietalkie.a;

import android.os.Bundle;

public final class RequestSender {
  ActivityResultDispatcher client;

  public RequestSender(ActivityResultDispatcher client) {
    this.client = client;
  }

  public final void sendRequest(String url, Bundle params, String tag, StringCallback callback) {
    new RequestThread(this, url, params, tag, callback).start();
  }
}
