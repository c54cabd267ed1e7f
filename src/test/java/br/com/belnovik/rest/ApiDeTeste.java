package br.com.belnovik.rest;

import java.io.IOException;

import noovapi.NoovApiStub;

/**
 * Inicia uma vez por JVM de teste o stand-in da API do Noov (stubs/) e dá a sua URL base.
 */
final class ApiDeTeste {

	static final String CHAVE_ACESSO = "35191234567890123456789012345678901234567890";

	static final String XML_NFE = "<NFe><infNFe Id=\"NFe" + CHAVE_ACESSO + "\"><ide><tpAmb>2</tpAmb></ide></infNFe></NFe>";

	private static String url;

	private ApiDeTeste() {
	}

	/**
	 * Synchronized and cached, so every test class in the JVM shares one server; port 0 takes any
	 * free port, which is then read back.
	 */
	static synchronized String url() throws IOException {
		if (url == null) {
			url = "http://127.0.0.1:" + NoovApiStub.iniciar(0, NoovApiStub.API_KEY, NoovApiStub.API_SECRET,
					NoovApiStub.APP_NAME, NoovApiStub.APP_DEV_EMAIL, 30).getAddress().getPort();
		}
		return url;
	}

}
