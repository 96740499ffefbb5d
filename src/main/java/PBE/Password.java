package PBE;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

//
// Password based encryption of the database password kept in standby.properties.
// The result is Base64 text, so that it can be stored in a .properties file.
//
public class Password
{
	static final String ALGORITHM = "PBEWithHmacSHA256AndAES_128";
	static final byte[] SALT = "StandbyToolSalt!".getBytes(StandardCharsets.US_ASCII);
	static final int ITERATIONS = 1000;

	public static String encrypt(String text, char[] passcode) throws GeneralSecurityException
	{
		byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passcode).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(encrypted);
	}

	public static String decrypt(String text, char[] passcode) throws GeneralSecurityException
	{
		byte[] decrypted = cipher(Cipher.DECRYPT_MODE, passcode).doFinal(Base64.getDecoder().decode(text));
		return new String(decrypted, StandardCharsets.UTF_8);
	}

	static Cipher cipher(int mode, char[] passcode) throws GeneralSecurityException
	{
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, SecretKeyFactory.getInstance(ALGORITHM).generateSecret(new PBEKeySpec(passcode)),
			new PBEParameterSpec(SALT, ITERATIONS, new IvParameterSpec(SALT)));
		return cipher;
	}
}
