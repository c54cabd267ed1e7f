/*
 * Asks the Noov service for the status of a document or of an event through authenticated GET
 * requests that declare a JSON content type. Each public method builds a query-parameter map,
 * sends it to the matching base URL taken from the client, and then passes the response to
 * avaliarPermissao. The response is returned to the caller as received, even when it reports
 * missing permission.
 */
package br.com.belnovik.rest.service;

import br.com.belnovik.rest.NoovClient;
import br.com.belnovik.rest.NoovHttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;

@Deprecated
public class StatusCheckerService {

	private static final Logger LOGGER = Logger.getLogger(StatusCheckerService.class.getName());

	private static final String GET_PARAMETER_ACCESSKEY = "accessKey";
	private static final String GET_PARAMETER_ENVIRONMENTTYPE = "environmentType";
	private static final String GET_PARAMETER_SEQUENTIAL = "sequential";
	private static final String GET_PARAMETER_EVENTTYPE = "eventType";

	private NoovClient noov;

	public StatusCheckerService(NoovClient noov) {
		this.noov = noov;
	}

	/**
	 * Sends the access key and environment type to the document-status URL. The reply is logged at
	 * FINE level only, so it stays hidden under default logging settings.
	 */
	public NoovHttpResponse verificarSituacaoDocumento(String chaveAcesso, Integer tipoAmbiente) {

		Map<String, String> parameters = getParametrosRequestDFe(chaveAcesso, tipoAmbiente);
		NoovHttpResponse response = noov.makeAuthenticatedGetRequest(noov.getUrlBaseVerifyStatusDocument(), parameters,
				ContentType.APPLICATION_JSON.getMimeType());
		// This call retries nothing. The caller still gets the no-permission response, and only
		// the next request benefits from the cleared token.
		avaliarPermissao(response);

		LOGGER.log(Level.FINE, "Retorno do Noov: " + response.getStatus() + " - " + response.getStatusText());

		return response;
	}

	public NoovHttpResponse verificarSituacaoEvento(String chaveAcesso, Integer tipoAmbiente, Integer sequencial,
			Long tipoEvento) {

		Map<String, String> parameters = getParametrosRequestEvento(chaveAcesso, tipoAmbiente, sequencial, tipoEvento);
		// The event lookup adds the sequence number and event type to the same two base
		// parameters.
		NoovHttpResponse response = noov.makeAuthenticatedGetRequest(noov.getUrlBaseVerifyStatusEvent(), parameters,
				ContentType.APPLICATION_JSON.getMimeType());
		avaliarPermissao(response);

		LOGGER.log(Level.FINE, "Retorno do Noov: " + response.getStatus() + " - " + response.getStatusText());

		return response;
	}

	/**
	 * Caso o retorno indique falta de permissão, o token provavelmente está expirado.
	 * 
	 * Seta o token em null para tentar autenticar novamente.
	 */
	private void avaliarPermissao(NoovHttpResponse response) {

		if (response.isSemPermissao()) {
			LOGGER.info(
					"O Noov retornou que o aplicativo ou usuário que está realizando a requisição não possui permissão. "
							+ "Provavelmente o token está expirado. Irei tentar autenticar novamente.");
			noov.setAuthToken(null);
		}
	}

	private Map<String, String> getParametrosRequestDFe(String chaveAcesso, Integer tipoAmbiente) {
		Map<String, String> parameters = new HashMap<>();
		// The access key is stored as given, so a null key goes into the map as null.
		parameters.put(GET_PARAMETER_ACCESSKEY, chaveAcesso);
		// For a null Integer, String.valueOf resolves to the Object overload and yields the text
		// "null", not a null value.
		parameters.put(GET_PARAMETER_ENVIRONMENTTYPE, String.valueOf(tipoAmbiente));
		return parameters;
	}

	private Map<String, String> getParametrosRequestEvento(String chaveAcesso, Integer tipoAmbiente, Integer sequencial,
			Long tipoEvento) {
		Map<String, String> parameters = new HashMap<>();
		parameters.put(GET_PARAMETER_ACCESSKEY, chaveAcesso);
		parameters.put(GET_PARAMETER_ENVIRONMENTTYPE, String.valueOf(tipoAmbiente));
		// Numbers are sent as their decimal text, so a sequence of 1 becomes "1". A null sequence
		// or event type becomes "null", as in the environment type.
		parameters.put(GET_PARAMETER_SEQUENTIAL, String.valueOf(sequencial));
		parameters.put(GET_PARAMETER_EVENTTYPE, String.valueOf(tipoEvento));
		return parameters;
	}

}
