/*
 * Loads one embedded X.509 public key into a lazily created singleton and uses it to encrypt
 * strings, with RSA as the default. Key loading and encryption failures are wrapped in
 * CriptoException, so callers handle one checked type. Callers must get the instance through
 * getInstance() before calling encriptar.
 */
package br.com.belnovik.rest.cripto;

import br.com.belnovik.rest.exception.CriptoException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public final class Cripto {

	private static final Logger LOG = Logger.getLogger(Cripto.class.getName());

	// Base64
	private static final String CHAVE_PUBLICA = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxcVwO0y3GsfQfMSYzjmjXKokUFbCFEO3+NbWL5gEBVwn1rXQxeKPkMr6l3ENNtmijEz6uR8yOmubjgQCxzpRZNsHXZuI4gij+v90rgUCtHPFWogaRJW3mJ9DNtULeJDWtZxAfCcj9Fzapw9pNPuTBgrqoNKcxKfRFBF/3Ph9whqdKsJ0fdraDVgiBX9pug3QAwJRgCWY32XRF6+J4As2CxTu66jZsNifCOGOUCK3PIXA2tvdoDjo5oFjByAkH4EekAIGHVWLzKtUl1brT7Rnc6NZDRDuepgG1IITdtqxLOixIOqW70caunGjUv+g9G6yHmVtD2tsjlOY4jIm72O7SQIDAQAB";

	private static Cripto instancia = null;

	private PublicKey chave;

	private Cripto() throws InvalidKeyException {
		this.carregarChavePublica();
	}

	private void carregarChavePublica() throws InvalidKeyException {
		// The constant is Base64 text; decoding gives the DER bytes that X509EncodedKeySpec
		// expects.
		byte[] chaveCodificada = Base64.decodeBase64(CHAVE_PUBLICA);
		// The key is X.509-encoded and is read through the standard KeyFactory API.
		try {
			this.chave = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(chaveCodificada));
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			// Both lookup and parsing failures become InvalidKeyException, which getInstance wraps
			// in CriptoException.
			throw new InvalidKeyException(e);
		}
	}

	public static Cripto getInstance() throws CriptoException {
		// If loading fails, instancia stays null, so the next call tries again. Creation is not
		// synchronized.
		if (instancia == null) {
			try {
				instancia = new Cripto();
			} catch (InvalidKeyException e) {
				throw new CriptoException("Erro ao carregar a chave pública.", e);
			}
		}
		return instancia;
	}

	public byte[] encriptar(String conteudo) throws CriptoException {
		if (this.chave == null) {
			throw new CriptoException(
					"Chave de encriptação não carregada ainda. Por favor chame o método \"getInstance()\" antes de qualquer ação.");
		}
		// The plain "RSA" name leaves mode and padding to the provider's defaults.
		return this.encriptar("RSA", conteudo);
	}

	public byte[] encriptar(String algoritimo, String conteudo)
			throws CriptoException {
		try {
			Cipher cipher = Cipher.getInstance(algoritimo);
			cipher.init(Cipher.ENCRYPT_MODE, chave);
			// getBytes uses the platform default charset. RSA encrypts one block, so content too
			// long for the key fails here and becomes CriptoException.
			return cipher.doFinal(conteudo.getBytes());
		} catch (Exception e) {
			// Every failure, including an unknown algorithm name, is logged before it is wrapped.
			LOG.log(Level.SEVERE, "Erro ao encriptar o texto usando a chave pública.", e);
			throw new CriptoException(e);
		}
	}

}
