/*
 * Checked exception for user authentication errors, with a message, a cause, or both.
 */
package br.com.belnovik.rest.exception;

public class UserAuthException extends Exception {
	
	public UserAuthException(String message) {
		// A null cause leaves the exception without a cause, so this is the same as a message-only
		// exception.
		this(message, null);
	}
	
	public UserAuthException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public UserAuthException(Throwable cause) {
		// A cause alone gets a fixed default message.
		this("Erro de autenticação do usuário.", cause);
	}
	
}
