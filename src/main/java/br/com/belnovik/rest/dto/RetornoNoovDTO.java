package br.com.belnovik.rest.dto;

import br.com.belnovik.rest.NoovHttpResponseCodes;

/**
 * Código e motivo da resposta HTTP de uma requisição ao Noov.
 */
public class RetornoNoovDTO {

	/**
	 * A primitive int, so an unset code reads as 0 and isSemPermissao then gives false.
	 */
	private int codigo;

	private String motivo;

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public boolean isSemPermissao() {
		return codigo == NoovHttpResponseCodes.SEM_PERMISSAO.getCod();
	}

}
