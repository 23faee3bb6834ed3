package fr.melrenia.appmobilecommuns;

import android.util.Base64;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * UReversibleEncryption gather static method for easy use of reversible 
 * encryption.
 */
public class UReversibleEncryption {
	// the more the safer BUT the longer...
	private static final int s_nIterationCount = 10000;
	// the count of the first form, data]salt]iv, which names none
	private static final int s_nOldIterationCount = 64;
	private static final int s_nSaltLength     = 256;
	private static final int s_nKeyLength      = s_nSaltLength;

	/**
	 * <p>
	 * Rijndael/AES cryptography.
	 * </p>
	 * @param key a password String
	 * @param data a data to crypt String
	 * @return the crypted String or null
	 */
	public static String encryptAES( final String key,
			final String data ) throws Exception {
		String crypted = null;
		if ( key != null && data != null ) {
			String szKey = key.replaceAll(" ", "_"); 
			SecureRandom sr            = new SecureRandom();
			byte[]       saltBytes     = new byte[s_nSaltLength];
			sr.nextBytes(saltBytes);
			KeySpec      sks           = new PBEKeySpec(szKey.toCharArray(), 
					saltBytes, 
					s_nIterationCount, 
					s_nKeyLength);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1"); 
			byte[]       rawkey        = skf.generateSecret(sks).getEncoded();
			SecretKey    skey          = new SecretKeySpec(rawkey, "AES");
			Cipher       cipher        = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[]       iv            = new byte[cipher.getBlockSize()];
			sr.nextBytes(iv);
			IvParameterSpec IVspec     = new IvParameterSpec(iv);
			cipher.init(Cipher.ENCRYPT_MODE, skey, IVspec);
			byte[]       encData       = cipher.doFinal(data.getBytes("UTF-8"));
			// format: data]salt]iv]iterations
			crypted = Base64.encodeToString(encData, Base64.DEFAULT);
			crypted += "]";
			crypted += Base64.encodeToString(saltBytes, Base64.DEFAULT);
			crypted += "]";
			crypted += Base64.encodeToString(iv, Base64.DEFAULT);
			crypted += "]" + s_nIterationCount;
		}
		return crypted;
	}

	/**
	 * <p>
	 * Rijndael/AES cryptography.
	 * </p>
	 * @param key a password String
	 * @param data a data to decrypt String
	 * @return the decrypted String or null
	 */
	public static String decryptAES( final String key,
			final String data ) throws Exception {
		String decrypted = null;
		if ( key != null && data != null ) {
			String szKey = key.replaceAll(" ", "_");
			String  flds[]       = data.split("]");
			byte[]  encData      = Base64.decode(flds[0], Base64.DEFAULT);
			byte[]  saltBytes    = Base64.decode(flds[1], Base64.DEFAULT);
			byte[]  iv           = Base64.decode(flds[2], Base64.DEFAULT);
			int     nIterations  = flds.length > 3 ? Integer.parseInt(flds[3].trim()) : s_nOldIterationCount;
			KeySpec sks          = new PBEKeySpec(szKey.toCharArray(), saltBytes, 
					nIterations, 
					s_nKeyLength);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1"); 
			byte[]          rawkey  = skf.generateSecret(sks).getEncoded();
			SecretKey       skey    = new SecretKeySpec(rawkey, "AES");
			Cipher          cipher  = Cipher.getInstance("AES/CBC/PKCS5Padding");
			IvParameterSpec IVspec  = new IvParameterSpec(iv);
			cipher.init(Cipher.DECRYPT_MODE, skey, IVspec);
			byte[]          decData = cipher.doFinal(encData);
			decrypted = new String(decData, "UTF-8");
		}
		return decrypted;
	}

}
