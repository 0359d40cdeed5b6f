/*
 * Callbacks reporting a protocol error, a server error, success with a result bundle, or
 * completion.
 */
package com.valtarix.mobietalkie.a;

import android.os.Bundle;

public abstract interface ResponseListener {
  public abstract void onProtocolError(ProtocolException protocolException);
  public abstract void onServerError(ServerException serverException);

  public abstract void onSuccess(Bundle extra);
  public abstract void onFinished();
}
