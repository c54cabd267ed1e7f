/*
 * Checked exception built from a message, a message with a cause, or another exception wrapped as
 * its cause.
 */
package br.com.belnovik.rest.exception;

public class CriptoException extends Exception {
	public CriptoException(String msg) {
		super(msg);
	}

	public CriptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public CriptoException(Exception e) {
		super(e);
	}

}
