/*
 * Starts the app with encryptEnable set and fetches its RSA modulus and exponent as hex. It
 * encrypts passwords with PKCS#1 padding and sends them as hex; a plain password is then refused
 * with 500.
 */
package ctd;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

import org.junit.Test;

public class EncryptTest {
	@Test
	public void encryptedLogon() throws Exception {
		System.setProperty("encryptEnable", "true");
		WebApp app = new WebApp();
		app.before();
		System.clearProperty("encryptEnable");
		try {
			Map<String, Object> key = app.new Browser().call("/logon/publicKey", null);
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger((String) key.get("modulus"), 16), new BigInteger((String) key.get("exponent"), 16))));
			byte[] right = cipher.doFinal("123".getBytes(StandardCharsets.UTF_8));
			byte[] wrong = cipher.doFinal("1234".getBytes(StandardCharsets.UTF_8));
			// BigInteger(1, ...) reads the ciphertext as unsigned and drops leading zero bytes;
			// padding to 512 hex digits (256 bytes) restores them.
			assertEquals(200, app.new Browser().logon("admin", String.format("%0512x", new BigInteger(1, right))).get("code"));
			assertEquals(501, app.new Browser().logon("doctor", String.format("%0512x", new BigInteger(1, wrong))).get("code"));
			assertEquals(500, app.new Browser().logon("nurse", "123").get("code"));
		} finally {
			app.after();
		}
	}
}
