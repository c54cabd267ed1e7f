/*
 * Checks rules that need no server: which status codes count as success, missing permission and
 * expired token, the hex HMAC-SHA256 from encodeToken, the Cripto output length, and
 * UploadService's argument checks.
 */
package br.com.belnovik.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.belnovik.rest.cripto.Cripto;
import br.com.belnovik.rest.service.UploadService;
import br.com.belnovik.rest.util.NoovApiUtil;

import org.junit.Test;

/**
 * Regras que não precisam de servidor.
 */
public class RegrasTest {

	@Test
	public void respostaSucessoSemPermissaoETokenExpirado() {
		assertTrue(resposta(200).isSucesso());
		assertTrue(resposta(202).isSucesso());
		assertFalse(resposta(404).isSucesso());
		assertFalse(resposta(403).isSucesso());

		// 403 is both missing permission and expired token, since isTokenExpirado only delegates
		// to isSemPermissao; 500 is neither.
		assertTrue(resposta(403).isSemPermissao());
		assertTrue(resposta(403).isTokenExpirado());
		assertFalse(resposta(500).isSemPermissao());
		assertFalse(resposta(500).isTokenExpirado());
	}

	@Test
	public void encodeTokenConfereComHmacSha256CalculadoPeloOpenssl() {
		// printf 'appdev@x1000' | openssl dgst -sha256 -hmac 'segredo'
		assertEquals("abaea0fcd2d97fff5883a3d5900aec95ce2de0035450f0df5d6583eb7f3b1d29",
				NoovApiUtil.encodeToken("appdev@x1000", "segredo"));
	}

	@Test
	public void criptoEncriptaNumBlocoRsaDe256Bytes() throws Exception {
		// 256 bytes is the length NoovApiStub demands of each user login field.
		assertEquals(256, Cripto.getInstance().encriptar("usuario@teste.local").length);
	}

	@Test
	public void uploadRecusaNomeEmBrancoEStreamVaziaAntesDeRequisitar() {
		UploadService upload = new UploadService(AppNoovClient.getInstance("http://127.0.0.1:1", "k", "s", "a", "e", false));
		// Two cases must each throw IllegalArgumentException: a valid body with a name of one
		// space, and an empty array with a valid name.
		for (Object[] caso : new Object[][] { { "<a/>".getBytes(), " " }, { new byte[0], "nota.xml" } }) {
			try {
				upload.upload((byte[]) caso[0], (String) caso[1]);
				fail("Devia recusar o upload.");
			} catch (IllegalArgumentException e) {
				// esperado
			}
		}
	}

	private static NoovHttpResponse resposta(int status) {
		return new NoovHttpResponseBuilder().withStatus(status).build();
	}

}
