package fr.melrenia.appmobilecommuns;

import android.os.Build;
import android.os.Process;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * On Android 4.1 to 4.3 (SDK 16 to 18) the SecureRandom PRNG could start from too little
 * entropy. apply() mixes device- and time-dependent bytes into /dev/urandom, which that PRNG
 * seeds from. Other versions are left alone.
 */
public final class PRNGFixes
{
	private PRNGFixes()
	{
	}
	
	/**
	 * @throws SecurityException when the seed cannot be written.
	 */
	public static void apply()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
		{
			return;
		}
		
		String szSeed = System.currentTimeMillis() + "/" + System.nanoTime() + "/" + Process.myPid() + "/"
				+ Process.myUid() + "/" + Build.FINGERPRINT + "/" + Build.SERIAL;
		try
		{
			FileOutputStream out = new FileOutputStream("/dev/urandom");
			try
			{
				out.write(szSeed.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException ex)
		{
			throw new SecurityException("Failed to seed the PRNG", ex);
		}
	}
}
