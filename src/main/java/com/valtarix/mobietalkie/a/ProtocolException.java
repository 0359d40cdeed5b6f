/*
 * Throwable pairing a message with an error code and error text, both kept in private fields.
 */
package com.valtarix.mobietalkie.a;

public final class ProtocolException extends Throwable {
	private int errorCode;
	private String errorMessage;

	public ProtocolException(String message, int errorCode, String errorMessage) {
		super(message);
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
