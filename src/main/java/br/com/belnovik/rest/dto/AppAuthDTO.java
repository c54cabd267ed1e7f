package br.com.belnovik.rest.dto;

/**
 * Corpo JSON da autenticação da aplicação: apiKey, timestamp do servidor e o secret assinado.
 */
public class AppAuthDTO {

	private String apiKey;

	/**
	 * Boxed, so a body built without a server timestamp carries null rather than a zero.
	 */
	private Long timestamp;

	private String secret;

	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

}
