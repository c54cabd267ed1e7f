package br.com.belnovik.rest;

import java.util.Map;

/**
 * Resposta de uma requisição à API do Noov: status, texto do status, headers e o conteúdo, em
 * texto ou, numa requisição binária, em bytes.
 */
public class NoovHttpResponse {

	private String content;

	private byte[] binaryContent;

	private Integer status;

	private String statusText;

	private Map<String, String> headers;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public byte[] getBinaryContent() {
		return binaryContent;
	}

	public void setBinaryContent(byte[] binaryContent) {
		this.binaryContent = binaryContent;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * Both the OK and the Accepted codes count as success, so an upload answered with 202 is a
	 * success; other codes, 403 and 404 among them, are not.
	 */
	public boolean isSucesso() {
		return isStatus(NoovHttpResponseCodes.REQUISICAO_OK) || isStatus(NoovHttpResponseCodes.REQUISICAO_ACCEPT);
	}

	public boolean isSemPermissao() {
		return isStatus(NoovHttpResponseCodes.SEM_PERMISSAO);
	}

	/**
	 * A falta de permissão é a resposta do Noov a um token expirado.
	 */
	public boolean isTokenExpirado() {
		return isSemPermissao();
	}

	/**
	 * A response without a status matches no code, so every status check gives false for it.
	 */
	private boolean isStatus(NoovHttpResponseCodes codigo) {
		return status != null && status == codigo.getCod();
	}

}
