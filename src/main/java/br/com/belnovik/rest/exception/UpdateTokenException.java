/*
 * Checked exception built from a message, a message with a cause, or another exception wrapped as
 * its cause.
 */
package br.com.belnovik.rest.exception;

public class UpdateTokenException extends Exception {

	public UpdateTokenException(String msg) {
		super(msg);
	}

	public UpdateTokenException(String message, Throwable cause) {
		super(message, cause);
	}

	public UpdateTokenException(Exception e) {
		super(e);
	}

}
