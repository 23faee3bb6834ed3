/*
 * Round-trip test of encryptAES and decryptAES on text with accented letters. The encrypted form
 * splits on ']', its fourth part being the round count, and a three-part string in the earlier
 * form still decrypts.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UReversibleEncryptionTest
{
	@Test
	public void decryptsBackWithTheSameKeyOnly() throws Exception
	{
		String szData = "mot de passe \u00E9t\u00E9";
		String szCrypted = UReversibleEncryption.encryptAES("clef secrete", szData);

		assertEquals(szData, UReversibleEncryption.decryptAES("clef secrete", szCrypted));
		// Keys are drawn out with 10000 rounds; data saved in the first form, with 64, still reads.
		assertEquals("10000", szCrypted.split("]")[3]);
		assertEquals("lovelace", UReversibleEncryption.decryptAES("clef secrete",
			"XlPqOMBPSfp4b+2fpUPQMA==]c2VsIGRlIEd1ZXJhbmRlIQ==]dmVjdGV1ciBpbml0aWFsIQ=="));

		String szOther;
		try
		{
			szOther = UReversibleEncryption.decryptAES("autre clef", szCrypted);
		}
		catch (Exception e)
		{
			szOther = null;
		}
		// A wrong key may either throw, caught as null, or give other text; both pass.
		assertNotEquals(szData, szOther);
	}
}
