/*
 * Computes an HMAC-SHA256 of a token keyed with a secret and returns it as lowercase hexadecimal,
 * from a class that cannot be instantiated.
 */
package br.com.belnovik.rest.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public final class NoovApiUtil {

	private static final Logger LOGGER = Logger.getLogger(NoovApiUtil.class.getName());

	private static final String CHARSET = "UTF8";
	private static final String ALGORITMO_HASH = "HmacSHA256";

	private NoovApiUtil() {

	}

	public static String encodeToken(String token, String secret) {
		// If one of the caught errors occurs, this empty string is returned after the error
		// message is logged.
		String hashToken = "";

		try {
			Mac sha256HMAC = Mac.getInstance(ALGORITMO_HASH);
			// The key and the message are both turned into bytes as UTF-8.
			SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(CHARSET), ALGORITMO_HASH);
			sha256HMAC.init(secretKey);
			byte[] hash = sha256HMAC.doFinal(token.getBytes(CHARSET));

			// The 32-byte digest becomes a 64-character hexadecimal string.
			hashToken = Hex.encodeHexString(hash);

		}
		catch (NoSuchAlgorithmException | InvalidKeyException | UnsupportedEncodingException e) {
			LOGGER.severe(e.getMessage());
		}

		return hashToken;
	}

}
