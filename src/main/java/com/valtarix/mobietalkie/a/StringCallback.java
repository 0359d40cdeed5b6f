/*
 * Single-method callback that receives a request's response string.
 */
package com.valtarix.mobietalkie.a;

public abstract interface StringCallback {
  public abstract void onResult(String result);
}
