/*
 * Links the HTTP status codes the client handles by name to their numbers; fromCode looks up the
 * reverse direction.
 */
package br.com.belnovik.rest;

public enum NoovHttpResponseCodes {

	REQUISICAO_OK(200),

	REQUISICAO_ACCEPT(202),

	SEM_PERMISSAO(403),

	NAO_ENCONTRADO(404),

	ERRO_INTERNO(500);

	private int cod;

	private NoovHttpResponseCodes(int cod) {
		this.cod = cod;
	}

	public int getCod() {
		return this.cod;
	}

	/**
	 * Scans values() in order and returns the first match; a code not listed, such as 201, gives
	 * null.
	 */
	public static NoovHttpResponseCodes fromCode(int code) {
		for (NoovHttpResponseCodes noovCodesHttp : NoovHttpResponseCodes
				.values()) {
			if (noovCodesHttp.getCod() == code) {
				return noovCodesHttp;
			}
		}
		return null;
	}

}
