/*
 * Throwable for server failures holding an error text and code; the one-argument form leaves the
 * text null and the code zero.
 */
package com.valtarix.mobietalkie.a;

public final class ServerException extends Throwable {
  private String errorMessage;
  private int errorCode;

  public ServerException(String message) {
    super(message);
    errorCode = 0;
  }

  public ServerException(String message, String errorMessage, int errorCode) {
    super(message);
    this.errorMessage = errorMessage;
    this.errorCode = errorCode;
  }
}
