/*
 * Holds the four application credentials passed to the constructor; the fields are final and only
 * read through getters, so a configuration never changes once it is built.
 */
package br.com.belnovik.rest.config;

/**
 * Credenciais da aplicação usadas na autenticação com o Noov.
 */
public class NoovConfiguration {

	private final String apiKey;

	private final String apiSecret;

	private final String appName;

	private final String appDevEmail;

	public NoovConfiguration(String apiKey, String apiSecret, String appName, String appDevEmail) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.appName = appName;
		this.appDevEmail = appDevEmail;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppDevEmail() {
		return appDevEmail;
	}

}
