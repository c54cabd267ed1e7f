/*
 * Runs the clients with the right credentials against the NoovApiStub server from ApiDeTeste,
 * checking app and user login, each HTTP verb with and without the automatic token, the retry
 * after a rejected token, the raw HttpResponse helpers, empty replies, uploads and status lookups.
 * Most checks go through the /eco path, which NoovApiStub answers with a JSON echo of method,
 * path, decoded query parameters and body, so assertEco can see what the client really sent. All
 * tests share one server and its in-memory document store, so uploads from one test stay visible
 * to the others.
 */
package br.com.belnovik.rest;

import static br.com.belnovik.rest.ApiDeTeste.CHAVE_ACESSO;
import static br.com.belnovik.rest.ApiDeTeste.XML_NFE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.belnovik.rest.dto.RetornoNoovDTO;
import br.com.belnovik.rest.exception.UserAuthException;
import br.com.belnovik.rest.service.StatusCheckerService;
import br.com.belnovik.rest.service.UploadService;
import br.com.belnovik.rest.service.UploadXmlService;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import noovapi.NoovApiStub;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHeader;
import org.junit.Test;

/**
 * Os clientes, com as credenciais certas, contra o stand-in da API do Noov.
 */
public class ClientesNoovTest {

	private static final String JSON = "application/json";

	/**
	 * The ç checks that a non-ASCII value survives the round trip: NoovApiStub decodes the query
	 * as UTF-8 and echoes it, and assertEco looks for it in the reply.
	 */
	private static final Map<String, String> PARAMETROS = Collections.singletonMap("nome", "valor ç");

	/**
	 * Uses the same access key as XML_NFE, so NoovApiStub files both under one key and the event
	 * lookup finds this one there by nSeqEvento 1 and tpEvento 110111.
	 */
	private static final String XML_EVENTO = "<evento><infEvento Id=\"ID110111" + CHAVE_ACESSO + "01\"><chNFe>" + CHAVE_ACESSO
			+ "</chNFe><tpEvento>110111</tpEvento><nSeqEvento>1</nSeqEvento></infEvento></evento>";

	@Test
	public void loginDaAplicacao() throws Exception {
		assertFalse(StringUtils.isBlank(app().getAuthToken()));
	}

	@Test
	public void loginDoUsuarioRecusaBytesInvalidosEUsaAsUrlsDoUsuario() throws Exception {
		try {
			// Ten raw bytes must be refused with UserAuthException; NoovApiStub accepts a user
			// login only when both fields decode from Base64 to 256 bytes.
			UserNoovClient.getInstance(ApiDeTeste.url(), new byte[10], new byte[10], false);
			fail("Devia recusar o login.");
		} catch (UserAuthException e) {
			// esperado
		}

		// The String overload must log in; RegrasTest checks that Cripto turns a string into the
		// 256 bytes the server accepts.
		UserNoovClient usuario = UserNoovClient.getInstance(ApiDeTeste.url(), "usuario@teste.local", "senha", false);
		assertFalse(StringUtils.isBlank(usuario.getAuthTokenOld()));
		// The user token must work for the services too: upload gets 202 and the status lookup
		// then finds the stored key with 200.
		assertEquals(202, (int) new UploadService(usuario).upload(XML_NFE.getBytes(StandardCharsets.UTF_8), "nota.xml").getStatus());
		assertEquals(200, (int) new StatusCheckerService(usuario).verificarSituacaoDocumento(CHAVE_ACESSO, 2).getStatus());
	}

	@Test
	public void clienteNoovDepreciado() throws Exception {
		Noov noov = Noov.getInstance(ApiDeTeste.url(), NoovApiStub.API_KEY, NoovApiStub.API_SECRET, NoovApiStub.APP_NAME,
				NoovApiStub.APP_DEV_EMAIL);
		assertEco(noov.makeAuthenticatedGetRequest("/eco", PARAMETROS, JSON), "GET");
	}

	@Test
	public void requisicoesAutenticadas() throws Exception {
		AppNoovClient app = app();
		assertEco(app.makeAuthenticatedGetRequest("/eco", PARAMETROS, JSON), "GET");
		// The true flag asks for the body as bytes; decoding them as UTF-8 must show the echoed
		// parameter.
		String binario = new String(app.makeAuthenticatedGetRequest("/eco", PARAMETROS, JSON, true).getBinaryContent(),
				StandardCharsets.UTF_8);
		assertTrue(binario.contains("\"nome\":\"valor ç\""));
		// A byte body sent with no parameters must come back unchanged, with an empty parametros
		// object in the echo.
		assertTrue(app.makeAuthenticatedPostRequest("/eco", "<a/>".getBytes(StandardCharsets.UTF_8), JSON).getContent()
				.contains("\"metodo\":\"POST\",\"caminho\":\"/eco\",\"parametros\":{},\"corpo\":\"<a/>\""));
		assertEco(app.makeAuthenticatedPutRequest("/eco", "<a/>", JSON), "PUT");
		assertEco(app.makeAuthenticatedDeleteRequest("/eco", PARAMETROS, JSON), "DELETE");
	}

	@Test
	public void tokenVencidoTentaUmaVezMaisComTokenNovo() throws Exception {
		AppNoovClient app = app();
		// NoovApiStub never issued this token and answers 403 to it; the echo can only come back
		// 200 if the client logs in again and repeats the call, which the changed token then
		// confirms.
		app.setAuthToken("vencido");
		assertEco(app.makeAuthenticatedGetRequest("/eco", PARAMETROS, JSON), "GET");
		assertNotEquals("vencido", app.getAuthTokenOld());
		// The token is spoiled again before each verb so the retry path of POST, PUT and DELETE is
		// checked on its own.
		app.setAuthToken("vencido");
		assertEco(app.makeAuthenticatedPostRequest("/eco", "<a/>", JSON), "POST");
		app.setAuthToken("vencido");
		assertEco(app.makeAuthenticatedPutRequest("/eco", "<a/>", JSON), "PUT");
		app.setAuthToken("vencido");
		assertEco(app.makeAuthenticatedDeleteRequest("/eco", PARAMETROS, JSON), "DELETE");
	}

	@Test
	public void requisicoesSimplesComOsHeadersDoChamador() throws Exception {
		AppNoovClient app = app();
		// The plain make*Request methods are expected to add no token, so the header is built by
		// hand; without it /eco gives 403.
		Header autorizacao = new BasicHeader("Authorization", "Bearer " + app.getAuthToken());
		// NoovApiStub answers /auth/timestamp before checking any token, so this call needs no
		// headers.
		assertTrue(app.makeGetRequest("/auth/timestamp", null).getContent().contains("\"timestamp\""));
		assertEquals(403, (int) app.makeGetRequest("/eco", PARAMETROS).getStatus());
		assertEco(app.makeGetRequest("/eco", PARAMETROS, autorizacao), "GET");
		assertEco(app.makePostRequest("/eco", "<a/>", autorizacao), "POST");
		assertEco(app.makePutRequest("/eco", "<a/>", autorizacao), "PUT");
		assertEco(app.makeDeleteRequest("/eco", PARAMETROS, autorizacao), "DELETE");
	}

	@Test
	public void requisicoesCruasDevolvemCodigoMotivoECorpo() throws Exception {
		AppNoovClient app = app();
		// The raw HttpResponse is read twice, first for code and reason, then for the body text;
		// getResponseNoov must map 200 to the reason OK.
		HttpResponse resposta = app.makeAuthenticatedRequest("/eco", "<a/>", "application/xml");
		RetornoNoovDTO retorno = app.getResponseNoov(resposta);
		assertEquals(200, retorno.getCodigo());
		assertEquals("OK", retorno.getMotivo());
		assertTrue(app.getResponseString(resposta).contains("\"corpo\":\"<a/>\""));

		// makeRequest sends no token, so the 403 body carries the server message, which contains
		// Token.
		HttpResponse semToken = app.makeRequest("/eco", "<a/>");
		assertEquals(403, app.getResponseNoov(semToken).getCodigo());
		assertTrue(app.getResponseString(semToken).contains("Token"));
	}

	@Test
	public void respostasSemCorpoTemConteudoVazio() throws Exception {
		AppNoovClient app = app();
		// NoovApiStub answers /vazio with 204 and no body for any verb; both the wrapped and the
		// raw reading must then give an empty string, not null.
		NoovHttpResponse resposta = app.makeAuthenticatedDeleteRequest("/vazio", null, JSON);
		assertEquals(204, (int) resposta.getStatus());
		assertEquals("", resposta.getContent());
		assertEquals("", app.getResponseString(app.makeAuthenticatedRequest("/vazio", "<a/>", JSON)));
	}

	@Test
	public void uploadComNomeEVoltaParaAUrlDeUploadQuandoONomeERecusado() throws Exception {
		UploadService upload = new UploadService(app());
		byte[] xml = XML_NFE.getBytes(StandardCharsets.UTF_8);
		assertEquals(202, (int) upload.upload(xml, "nota.xml").getStatus());
		// O stand-in recusa a barra codificada (%2F) no caminho com o nome.
		assertEquals(202, (int) upload.upload(xml, "pasta/nota.xml").getStatus());
	}

	@Test
	public void uploadXmlServiceDepreciado() throws Exception {
		// enviarDocumento reports the 202 as a RetornoNoovDTO with reason Accepted, while
		// enviarDocumentoXml returns the NoovHttpResponse.
		UploadXmlService upload = new UploadXmlService(app());
		RetornoNoovDTO retorno = upload.enviarDocumento(XML_NFE);
		assertEquals(202, retorno.getCodigo());
		assertEquals("Accepted", retorno.getMotivo());
		assertEquals(202, (int) upload.enviarDocumentoXml(XML_NFE, "nota.xml").getStatus());
	}

	@Test
	public void situacaoDoDocumentoEDoEvento() throws Exception {
		AppNoovClient app = app();
		UploadService upload = new UploadService(app);
		// Upload first so the lookups have data; other tests also upload XML_NFE under the same
		// key and NoovApiStub returns the first XML stored for it, so the equality holds whatever
		// order the tests run in.
		upload.upload(XML_NFE.getBytes(StandardCharsets.UTF_8), "nota.xml");
		upload.upload(XML_EVENTO.getBytes(StandardCharsets.UTF_8), "evento.xml");

		StatusCheckerService status = new StatusCheckerService(app);
		NoovHttpResponse documento = status.verificarSituacaoDocumento(CHAVE_ACESSO, 2);
		assertEquals(200, (int) documento.getStatus());
		assertEquals(XML_NFE, documento.getContent());
		// Changing each 9 to 8 gives a key never uploaded, so the lookup must give 404.
		assertEquals(404, (int) status.verificarSituacaoDocumento(CHAVE_ACESSO.replace('9', '8'), 2).getStatus());
		assertEquals(XML_EVENTO, status.verificarSituacaoEvento(CHAVE_ACESSO, 2, 1, 110111L).getContent());
		// No event with sequence 2 was uploaded, so this lookup must give 404.
		assertEquals(404, (int) status.verificarSituacaoEvento(CHAVE_ACESSO, 2, 2, 110111L).getStatus());
	}

	/**
	 * Gets an AppNoovClient for the shared server with the credentials NoovApiStub was started
	 * with.
	 */
	private static AppNoovClient app() throws Exception {
		return AppNoovClient.getInstance(ApiDeTeste.url(), NoovApiStub.API_KEY, NoovApiStub.API_SECRET, NoovApiStub.APP_NAME,
				NoovApiStub.APP_DEV_EMAIL, false);
	}

	/**
	 * The body is the failure message so a wrong status shows what the server said; the POST and
	 * PUT calls here send no parameters, so the parameter check is skipped for them.
	 */
	private static void assertEco(NoovHttpResponse resposta, String metodo) {
		assertEquals(resposta.getContent(), 200, (int) resposta.getStatus());
		assertTrue(resposta.getContent().contains("\"metodo\":\"" + metodo + "\""));
		if (!metodo.equals("POST") && !metodo.equals("PUT")) {
			assertTrue(resposta.getContent().contains("\"nome\":\"valor ç\""));
		}
	}

}
