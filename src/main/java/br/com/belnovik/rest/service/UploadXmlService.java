/*
 * Keeps older upload entry points on top of UploadService. enviarDocumento posts an XML string to
 * the base upload URL and turns the raw HTTP response into a RetornoNoovDTO through the client. It
 * clears the token on a no-permission result and logs the code and reason. enviarDocumentoXml
 * encodes the string as UTF-8 bytes and hands it to the inherited upload method.
 */
package br.com.belnovik.rest.service;

import br.com.belnovik.rest.NoovClient;
import br.com.belnovik.rest.NoovHttpResponse;
import br.com.belnovik.rest.dto.RetornoNoovDTO;

import java.util.logging.Logger;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ContentType;

@Deprecated
public class UploadXmlService extends UploadService {

	/**
	 * The parent's logger is private, so this subclass logs under its own name.
	 */
	private static final Logger LOGGER = Logger.getLogger(UploadXmlService.class.getName());

	public UploadXmlService(NoovClient noov) {
		super(noov);
	}

	/**
	 * DEPRECATED <br>
	 * Sugerimos usar o método
	 * {@link #enviarDocumentoXml(String, String)} para retornar todas as
	 * informações possíveis da resposta gerada pelo Noov e encoding do charset
	 * 
	 */
	@Deprecated
	public RetornoNoovDTO enviarDocumento(String xml) {

		// This path never appends a file name and has no fallback post.
		HttpResponse response = noov.makeAuthenticatedRequest(noov.getUrlBaseUpload(), xml, ContentType.APPLICATION_XML.getMimeType());

		RetornoNoovDTO retornoNoov = noov.getResponseNoov(response);

		if (retornoNoov.isSemPermissao()) {
			LOGGER.info(
					"O Noov retornou que o aplicativo ou usuário que está realizando a requisição não possui permissão. "
							+ "Provavelmente o token está expirado. Irei tentar autenticar novamente");
			noov.setAuthToken(null);
		}

		LOGGER.info("Retorno do Noov: " + retornoNoov.getCodigo() + " - " + retornoNoov.getMotivo());

		return retornoNoov;
	}

	@Deprecated
	public NoovHttpResponse enviarDocumentoXml(String xml, String nomeArquivo) {
		// A null xml throws NullPointerException here, before upload's own argument checks run.
		return super.upload(xml.getBytes(Consts.UTF_8), nomeArquivo);
	}

}
