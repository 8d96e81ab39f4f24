/*
 * Both directions derive the key the same way, so decrypt(key, encrypt(key, s)) returns s. Each
 * call builds a new Cipher, so calls share no state.
 */
package cc.rocket.kylin.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric scheme shared with the backend: AES (ECB, PKCS5 padding) under the MD5 of the
 * key text, carried as Base64 so that values fit in preferences, JSON and URLs.
 */
public class CryptoHelper {

	private static Cipher cipher(int mode, String key) throws Exception {
		// MD5 yields 16 bytes, which makes this AES-128 whatever the length of the key text.
		byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(raw, "AES"));
		return cipher;
	}

	public static String encrypt(String key, String plain) throws Exception {
		return Base64.getEncoder().encodeToString(
				cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String key, String encrypted) throws Exception {
		// Failures in Base64 decoding or in the cipher are thrown to the caller as they are.
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(encrypted)),
				StandardCharsets.UTF_8);
	}
}
