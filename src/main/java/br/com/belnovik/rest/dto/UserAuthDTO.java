package br.com.belnovik.rest.dto;

/**
 * Corpo JSON da autenticação do usuário: e-mail e senha já encriptados pelo Cripto, escritos em
 * Base64 pelo Jackson.
 */
public class UserAuthDTO {

	private final byte[] userEmail;

	private final byte[] password;

	/**
	 * The arrays are kept as given, not copied, so changing them afterwards changes the body.
	 */
	public UserAuthDTO(byte[] userEmail, byte[] password) {
		this.userEmail = userEmail;
		this.password = password;
	}

	public byte[] getUserEmail() {
		return userEmail;
	}

	public byte[] getPassword() {
		return password;
	}

}
