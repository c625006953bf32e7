/*
 * Generates the key pair once per JVM at class load, so after a restart, ciphertext made with an
 * earlier public key no longer decrypts.
 */
package ctd.util.codec;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * 启动时生成的RSA密钥对，解密浏览器端用公钥加密(RSA/ECB/PKCS1Padding)的十六进制密文
 */
public class RSAUtils {
	private static final KeyPair keyPair;

	static {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// A 2048-bit key makes each ciphertext block 256 bytes, which is 512 hex characters.
			g.initialize(2048);
			keyPair = g.generateKeyPair();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static RSAPublicKey getPublicKey() {
		return (RSAPublicKey) keyPair.getPublic();
	}

	public static String decryptStringByJs(String hex) throws GeneralSecurityException {
		// Two hex characters per byte, so "0aff" becomes bytes 0x0a and 0xff; an odd trailing
		// character is ignored.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		// PKCS#1 v1.5 padding must match the browser's encryption; a wrong key or padding raises a
		// GeneralSecurityException.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
	}
}
