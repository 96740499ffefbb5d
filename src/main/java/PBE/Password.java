package PBE;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

//
// Password based encryption of the database password kept in standby.properties.
// Each encryption takes a new random salt and IV, kept before the encrypted bytes;
// the result is Base64 text, so that it can be stored in a .properties file.
//
public class Password
{
	static final String ALGORITHM = "PBEWithHmacSHA256AndAES_128";
	static final int SALT_LENGTH = 16;
	static final int IV_LENGTH = 16;
	/**
	 * Stored strings do not record the algorithm, salt or IV lengths, or iteration count, so
	 * changing any of these constants makes existing stored passwords undecryptable.
	 */
	static final int ITERATIONS = 600000;

	public static String encrypt(String text, char[] passcode) throws GeneralSecurityException
	{
		byte[] saltAndIv = new byte[SALT_LENGTH + IV_LENGTH];
		new SecureRandom().nextBytes(saltAndIv);
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passcode, saltAndIv).doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Stored layout is salt (16 bytes), IV (16 bytes), then ciphertext padded to whole 16-byte
		// blocks. For example, "manager" (7 bytes) gives 32 + 16 = 48 bytes, or 64 Base64
		// characters.
		byte[] stored = Arrays.copyOf(saltAndIv, saltAndIv.length + encrypted.length);
		System.arraycopy(encrypted, 0, stored, saltAndIv.length, encrypted.length);
		return Base64.getEncoder().encodeToString(stored);
	}

	public static String decrypt(String text, char[] passcode) throws GeneralSecurityException
	{
		byte[] stored = Base64.getDecoder().decode(text);
		int start = SALT_LENGTH + IV_LENGTH;
		// The whole array is passed, and cipher() reads only its first 32 bytes. A wrong passcode
		// usually throws on padding, but can return other text.
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, passcode, stored).doFinal(stored, start, stored.length - start);
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	// saltAndIv begins with the salt, followed by the IV
	static Cipher cipher(int mode, char[] passcode, byte[] saltAndIv) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		// The salt is copied out, and the IV is read in place from offset SALT_LENGTH.
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passcode)),
			new PBEParameterSpec(Arrays.copyOf(saltAndIv, SALT_LENGTH), ITERATIONS, new IvParameterSpec(saltAndIv, SALT_LENGTH, IV_LENGTH)));
		return cipher;
	}
}
