/*
 * Noov client bound to a fixed staging base URI and kept as one shared instance per class loader.
 */
package br.com.belnovik.rest;

public class NoovStaging extends Noov {

	private static final String URI_BASE = "https://rest-staging.api.example/v1";

	private static NoovStaging instance = null;

	public static NoovStaging getInstance(String apiKey, String apiSecret,
			String appName, String appDevEmail) {
		// Only the first call builds the instance; credentials passed in later calls are ignored
		// and the first ones stay.
		if (NoovStaging.instance == null) {
			NoovStaging.instance = new NoovStaging(apiKey, apiSecret, appName,
					appDevEmail);
		}
		return NoovStaging.instance;
	}

	private NoovStaging(String apiKey, String apiSecret, String appName,
			String appDevEmail) {
		super(NoovStaging.URI_BASE, apiKey, apiSecret, appName, appDevEmail);
	}

}
