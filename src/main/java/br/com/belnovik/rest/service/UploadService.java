/*
 * Uploads a non-empty byte payload as XML to the Noov upload endpoint with authenticated POST
 * requests. It first posts to the base upload URL with an encoded form of the file name appended.
 * If that reply is not a success, it posts once more to the bare base URL. Each reply passes
 * through respostaVerificandoPermissao, which clears the client's token on a no-permission reply
 * and logs the status.
 */
package br.com.belnovik.rest.service;

import br.com.belnovik.rest.NoovClient;
import br.com.belnovik.rest.NoovHttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;

public class UploadService {

	private static final Logger LOGGER = Logger.getLogger(UploadService.class.getName());
	private static final String UTF_8 = "UTF-8";
	/**
	 * Protected so that subclasses can make their own calls through the same client.
	 */
	protected NoovClient noov;

	public UploadService(NoovClient noov) {
		this.noov = noov;
	}

	public NoovHttpResponse upload(byte[] stream, String nomeArquivo) {

		// The file name is checked before the payload, so a blank name is reported even when the
		// payload is also empty.
		if (StringUtils.isBlank(nomeArquivo)) {
			throw new IllegalArgumentException("O nome do arquivo XML não pode ser nulo!");

		} else if (stream == null || stream.length == 0) {
			throw new IllegalArgumentException("A stream que será enviada não pode ser nula.");
		}

		String url = getUrlUpload(nomeArquivo);

		NoovHttpResponse response = respostaVerificandoPermissao(
				noov.makeAuthenticatedPostRequest(url, stream, ContentType.APPLICATION_XML.getMimeType()));

		if (response.isSucesso()) {
			return response;
		}

		// Se tiver algum problema com a url informacional, tento com a url do endpoint
		// upload
		return respostaVerificandoPermissao(
				noov.makeAuthenticatedPostRequest(noov.getUrlBaseUpload(), stream, ContentType.APPLICATION_XML.getMimeType()));
	}

	private String getUrlUpload(String nomeArquivo) {
		String url = noov.getUrlBaseUpload();
		
		try {
			// Dots become underscores before UTF-8 URL encoding. For example, "nota.xml" becomes
			// "nota_xml", and it is appended to the base URL with no separator.
			url = url.concat(URLEncoder.encode(nomeArquivo.replaceAll("\\.", "_"), UTF_8));
		} catch (UnsupportedEncodingException e) {
			// When encoding fails, url still holds the bare base URL, so the first post goes there
			// without a name.
			LOGGER.log(Level.WARNING, "Erro ao tentar realizar o ENCODE da url com o nome do arquivo ["
					+ noov.getUrlBaseUpload() + nomeArquivo + "] Tentarei upload o XML sem nome.", e);
		}
		
		return url;
	}
	
	private NoovHttpResponse respostaVerificandoPermissao(NoovHttpResponse response) {
		
		if (response.isSemPermissao()) {
			LOGGER.info(
					"O Noov retornou que o aplicativo ou usuário que está realizando a requisição não possui permissão. "
							+ "Provavelmente o token está expirado. Irei tentar autenticar novamente.");
			noov.setAuthToken(null);
		}

		// This runs for every reply, at INFO level, unlike the status checker's FINE logging.
		LOGGER.info("Retorno do Noov: " + response.getStatus() + " - " + response.getStatusText());

		return response;
	}

}
