/*
 * Client authenticated by user email and password, with both held only as bytes encrypted by
 * Cripto's public key. Each String overload encrypts, then hands off to the byte-array overloads,
 * and these end in one lazily created singleton. The constructor asks for a token at once and
 * fails with UserAuthException when it is blank or cannot be fetched. atualizarAuthToken posts the
 * encrypted credentials as JSON to the login endpoint and stores the parsed token in the inherited
 * authToken. When chamadaAutomaticaToken is true, a RefreshToken bound to this client is started
 * after that first login.
 */
package br.com.belnovik.rest;

import br.com.belnovik.rest.cripto.Cripto;
import br.com.belnovik.rest.dto.UserAuthDTO;
import br.com.belnovik.rest.exception.CriptoException;
import br.com.belnovik.rest.exception.UpdateTokenException;
import br.com.belnovik.rest.exception.UserAuthException;
import br.com.belnovik.rest.scheduler.RefreshToken;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.ParseException;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;

/**
 * Autenticação baseada no usuário e senha.
 * 
 */
public class UserNoovClient extends AbstractNoovClient {

	/**
	 * Holds the encrypted credentials; getJSONAuthPayload reads its private fields straight from
	 * the outer class.
	 */
	public class Configuration {

		private byte[] userEmail;
		private byte[] password;

		public Configuration(byte[] userEmail, byte[] password) {
			this.userEmail = userEmail;
			this.password = password;
		}

	}

	private static final Logger LOGGER = Logger.getLogger(UserNoovClient.class.getName());

	private static final String URI_AUTHENTICATION = "/user-auth/login/enc";

	private static final String USER_URI_ENVIAR_DFE = "/resource/document/upload/dfe/";
	private static final String USER_URI_ENVIAR_INTEGRATION_DOC = "/resource/document/upload/integration/";

	private static UserNoovClient instance = null;

	private Configuration configNoov;

	public static UserNoovClient getInstance(String userEmail, String password, boolean chamadaAutomaticaToken) throws UserAuthException {
		try {
			// An encryption failure is logged and rethrown as the checked UserAuthException.
			return UserNoovClient.getInstance(Cripto.getInstance().encriptar(
					userEmail), Cripto.getInstance().encriptar(password), chamadaAutomaticaToken);
		} catch (CriptoException e) {
			String erro = "Erro ao tentar encriptar o usuário e senha.";
			LOGGER.log(Level.SEVERE, erro, e);
			throw new UserAuthException(erro, e);
		}
	}

	public static UserNoovClient getInstance(byte[] userEmail, byte[] password, boolean chamadaAutomaticaToken)
			throws UserAuthException {
		return UserNoovClient.getInstance(URI_BASE_DEFAULT, userEmail, password, chamadaAutomaticaToken);
	}

	public static UserNoovClient getInstance(String urlBase, String userEmail, String password, boolean chamadaAutomaticaToken)
			throws UserAuthException {
		try {
			return UserNoovClient.getInstance(urlBase,
					Cripto.getInstance().encriptar(userEmail), Cripto
							.getInstance().encriptar(password), chamadaAutomaticaToken);
		} catch (CriptoException e) {
			// In this overload an encryption failure comes out as an unchecked RuntimeException,
			// not as UserAuthException.
			String erro = "Erro ao tentar encriptar o usuário e senha.";
			LOGGER.log(Level.SEVERE, erro, e);
			throw new RuntimeException(e);
		}
	}

	public static UserNoovClient getInstance(String urlBase, byte[] userEmail,
			byte[] password, boolean chamadaAutomaticaToken) throws UserAuthException {
		// Integration sending defaults to false, so getUrlBaseUpload returns the DFE upload path.
		return getInstance(urlBase, userEmail, password, Boolean.FALSE, chamadaAutomaticaToken);
	}

	public static UserNoovClient getInstance(String urlBase, byte[] userEmail,
			byte[] password, Boolean isIntegrationDocumentSending, boolean chamadaAutomaticaToken)
			throws UserAuthException {
		// Only the first call across all overloads builds the client; later calls get that
		// instance back and their URL, credentials and flags have no effect.
		if (instance == null) {
			instance = new UserNoovClient(urlBase, userEmail, password,
					isIntegrationDocumentSending, chamadaAutomaticaToken);
		}
		return instance;
	}

	private UserNoovClient(String urlBase, byte[] userEmail, byte[] password,
			Boolean isIntegrationDocumentSendingOn, boolean chamadaAutomaticaToken) throws UserAuthException {
		// All three fields are set before the token check, because atualizarAuthToken builds its
		// payload from configNoov.
		this.urlBase = urlBase;
		this.isIntegrationDocumentSendingOn = isIntegrationDocumentSendingOn;
		this.configNoov = new Configuration(userEmail, password);
		try {
			// A blank token means the login gave no usable token, and it is reported as bad
			// credentials.
			if (StringUtils.isBlank(getAuthToken(true))) {
				throw new UserAuthException("Usuário e/ou senha inválido(s).");
			}
		} catch (UpdateTokenException e) { 
			throw new UserAuthException("Erro ao tentar autenticar o usuário.", e);
		}
		// refresh token
		if( chamadaAutomaticaToken ) { 
			// This runs only after a token was fetched, so the refresher starts from an
			// authenticated client.
			new RefreshToken(this).refreshToken();
		}
	}

	private String getJSONAuthPayload(Configuration configNoov) {
		String payload = "";
		try {
			// The DTO takes the encrypted byte arrays, so the plain email and password never
			// appear in the payload.
			payload = super.jsonMapper.writeValueAsString(new UserAuthDTO(
					configNoov.userEmail, configNoov.password));
		} catch (JsonProcessingException e) {
			// On failure the empty payload is still returned and posted by atualizarAuthToken.
			LOGGER.log(Level.SEVERE, "Erro ao tentar obter o JSON de autenticação da API.", e);
		}
		return payload;
	}

	@Override
	public String getUrlBaseUpload() {
		// This is a Boolean, so a null passed to the five-argument getInstance throws
		// NullPointerException here on unboxing.
		if (this.isIntegrationDocumentSendingOn) {
			return USER_URI_ENVIAR_INTEGRATION_DOC;
		} else {
			return USER_URI_ENVIAR_DFE;
		}
	}

	@Override
	public String getUrlBaseVerifyStatusDocument() {
		return UserNoovClient.USER_URI_VERIFY_STATUS_DOCUMENT;
	}

	@Override
	public void atualizarAuthToken() {
		String payload;
		try {
			payload = this.getJSONAuthPayload(this.configNoov);

			final BasicHeader contentTypeHeader = new BasicHeader("Content-Type", ContentType.APPLICATION_JSON.getMimeType());
			// The login call itself is unauthenticated and sends only a JSON Content-Type header.
			final NoovHttpResponse resp = super.makePostRequest(URI_AUTHENTICATION, payload, contentTypeHeader);
			// The token parsed from the response body replaces the current one. If ParseException
			// is thrown, it is logged and the old token stays.
			super.authToken = super.getToken(resp.getContent());
		} catch (ParseException e) {
			LOGGER.log(Level.SEVERE,"Erro ao atualizar o TOKEN de autenticação.", e);
		}
	}

	@Override
	public String getUrlBaseVerifyStatusEvent() {
		return UserNoovClient.USER_URI_VERIFY_STATUS_EVENT;
	}

	/**
	 * These are the status paths the deprecated verify-status getters return.
	 */
	private static final String USER_URI_VERIFY_STATUS_DOCUMENT = "/resource/document/upload/dfe/status";
	private static final String USER_URI_VERIFY_STATUS_EVENT = "/resource/document/event/status";

}
