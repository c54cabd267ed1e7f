/*
 * Checks the clients when login fails or nothing listens: a wrong secret leaves an empty token,
 * requests and services get 403 and clear the stored token, and a closed port gives the
 * ERRO_INTERNO status instead of an exception.
 */
package br.com.belnovik.rest;

import static br.com.belnovik.rest.ApiDeTeste.CHAVE_ACESSO;
import static br.com.belnovik.rest.ApiDeTeste.XML_NFE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.belnovik.rest.service.StatusCheckerService;
import br.com.belnovik.rest.service.UploadService;
import br.com.belnovik.rest.service.UploadXmlService;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import noovapi.NoovApiStub;

import org.junit.Test;

/**
 * Um secret errado e um servidor que não responde.
 */
public class FalhasTest {

	@Test
	public void secretErradoDeixaOTokenVazioEAsRequisicoesSaoRecusadas() throws Exception {
		// NoovApiStub compares an HMAC keyed with its own secret, so a wrong secret gets 403 at
		// login and the client is expected to keep an empty token.
		AppNoovClient app = appComSecretErrado();
		assertEquals("", app.getAuthToken());
		assertEquals(403, (int) app.makeAuthenticatedGetRequest("/eco", null, "application/json").getStatus());
	}

	@Test
	public void faltaDePermissaoLimpaOToken() throws Exception {
		AppNoovClient app = appComSecretErrado();
		// The server does not know this token; after each 403 the service must leave
		// getAuthTokenOld null, so the token is reset before every service.
		app.setAuthToken("antigo");
		assertEquals(403, (int) new UploadService(app).upload(XML_NFE.getBytes(StandardCharsets.UTF_8), "nota.xml").getStatus());
		assertNull(app.getAuthTokenOld());

		app.setAuthToken("antigo");
		assertEquals(403, new UploadXmlService(app).enviarDocumento(XML_NFE).getCodigo());
		assertNull(app.getAuthTokenOld());

		app.setAuthToken("antigo");
		assertEquals(403, (int) new StatusCheckerService(app).verificarSituacaoDocumento(CHAVE_ACESSO, 2).getStatus());
		assertNull(app.getAuthTokenOld());
	}

	@Test
	public void servidorQueNaoRespondeDevolveErroInterno() throws Exception {
		// Binding port 0 and closing the socket gives a port with no listener, so the connection
		// is refused.
		int portaFechada;
		try (ServerSocket socket = new ServerSocket(0)) {
			portaFechada = socket.getLocalPort();
		}
		Noov noov = Noov.getInstance("http://127.0.0.1:" + portaFechada, NoovApiStub.API_KEY, NoovApiStub.API_SECRET,
				NoovApiStub.APP_NAME, NoovApiStub.APP_DEV_EMAIL);
		assertEquals(NoovHttpResponseCodes.ERRO_INTERNO.getCod(),
				(int) noov.makeAuthenticatedGetRequest("/eco", null, "application/json").getStatus());
	}

	private static AppNoovClient appComSecretErrado() throws Exception {
		return AppNoovClient.getInstance(ApiDeTeste.url(), NoovApiStub.API_KEY, "secret-errado", NoovApiStub.APP_NAME,
				NoovApiStub.APP_DEV_EMAIL, false);
	}

}
