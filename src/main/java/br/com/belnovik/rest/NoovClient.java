package br.com.belnovik.rest;

import br.com.belnovik.rest.dto.RetornoNoovDTO;
import br.com.belnovik.rest.exception.UpdateTokenException;

import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * Contract for a client of the Noov REST API; the "Authenticated" variants send the cached auth
 * token, the plain variants send only the headers given.
 */
public interface NoovClient {

	public void atualizarAuthToken() throws UpdateTokenException;

	public String getAuthToken() throws UpdateTokenException;

	/**
	 * When the flag is true an implementation may renew the token before returning it, which is
	 * why this can throw UpdateTokenException.
	 */
	public String getAuthToken(boolean atualizarCasoNecessario)
			throws UpdateTokenException;

	public String getAuthTokenOld();

	/**
	 * Query parameters go as a map of name to value; the content type is passed as a string rather
	 * than a Header.
	 */
	public NoovHttpResponse makeAuthenticatedGetRequest(String uri,
			Map<String, String> queryParams, String contentType);

	public void setAuthToken(String authToken);

	/**
	 * Utilizar o método "makeAuthenticatedPostRequest(uri, byte[], contentType)" que foi criado substituindo o método que estava assim deprecated.
	 */
	@Deprecated
	public NoovHttpResponse makeAuthenticatedPostRequest(String uri,
			String content, String contentType);

	/**
	 * Byte content lets the caller choose the encoding of the body instead of relying on a String
	 * conversion.
	 */
	public NoovHttpResponse makeAuthenticatedPostRequest(String uri,
			byte[] content, String contentType);

	/**
	 * Use: {@link #getResponseString(HttpResponse)}
	 */
	@Deprecated
	public RetornoNoovDTO getResponseNoov(HttpResponse response);

	/**
	 * Utilizar o método "makeGetRequest(uri, headers)" que foi criado substituindo o método que estava assim deprecated.
	 */
	@Deprecated
	public HttpResponse makeAuthenticatedRequest(String uri, String content,
			String contentType);

	/**
	 * Utilizar o método "makePostRequest(uri, content, headers)" que foi criado substituindo o método que estava assim deprecated.
	 */
	@Deprecated
	public HttpResponse makeRequest(String uri, String content,
			Header... headers);

	/**
	 * @param queryParams
	 *            Parâmetros para consulta
	 * @param headers
	 *            Ex: {@link ContentType#APPLICATION_JSON}
	 */
	public NoovHttpResponse makeDeleteRequest(String uri,
			Map<String, String> queryParams, Header... headers);

	/**
	 * Same as makeDeleteRequest in shape: headers are varargs, so zero headers is a valid call.
	 */
	public NoovHttpResponse makeGetRequest(String uri,
			Map<String, String> queryParams, Header... headers);

	/**
	 * Utilizar o método "makePutRequest" que foi criado substituindo o método que estava assim deprecated.
	 */
	@Deprecated
	public NoovHttpResponse makePutRequest(String uri, String content,
			Header... headers);

	public NoovHttpResponse makePutRequest(String uri, byte[] content,
			Header... headers);

	/**
	 * Utilizar o método "makePostRequest" que foi criado substituindo o método que estava assim deprecated.
	 */
	@Deprecated
	public NoovHttpResponse makePostRequest(String uri, String content,
			Header... headers);

	public NoovHttpResponse makePostRequest(String uri, byte[] content,
			Header... headers);

	public NoovHttpResponse makeAuthenticatedDeleteRequest(String uri,
			Map<String, String> queryParams, String contentType);

	public NoovHttpResponse makeAuthenticatedPutRequest(String uri,
			String content, String contentType);

	/**
	 * Converte o retorno da Noov para String.
	 * 
	 * @param response
	 *            Retorno a ser convertido.
	 * @return O retorno da Noov, denominado "content", convertido para String.
	 */
	public String getResponseString(HttpResponse response);

	/**
	 * Returns a path relative to the base URL, not a full URL.
	 */
	public String getUrlBaseUpload();

	@Deprecated
	public String getUrlBaseVerifyStatusDocument();

	@Deprecated
	public String getUrlBaseVerifyStatusEvent();

	/**
	 * @param queryParams
	 *            Parâmetros para consulta
	 * @param binaryContent
	 *            true para receber o conteúdo em bytes (binaryContent), false para texto
	 * @param headers
	 *            Ex: {@link ContentType#APPLICATION_JSON}
	 */
	public NoovHttpResponse makeGetRequest(String uri,
			Map<String, String> queryParams, boolean binaryContent,
			Header... headers);

	/**
	 * With the flag true, the reply is read as bytes into binaryContent instead of text.
	 */
	public NoovHttpResponse makeAuthenticatedGetRequest(String uri,
			Map<String, String> queryParams, String contentType,
			boolean binaryContent);

}
