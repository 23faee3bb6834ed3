/*
 * Robolectric tests of UApplication's static helpers: URL filling from the default shared
 * preferences, the hashes, the mail check, JSON reading, CP1252 conversion and the onCreate
 * start-up. The helpers settings and wifi write the preferences and the shadow Wi-Fi connection
 * that checkURL reads, so each test sets them before calling it. Calls to settings only add or
 * overwrite the keys they name and never clear the rest, so later steps in a test change just the
 * keys they need.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UApplicationTest
{
	/**
	 * A template holding every placeholder; the expected URLs show that the login, the password
	 * and their "@" are removed entirely.
	 */
	private static final String s_szURL = "http://##LOGIN##:##PASS##@##IP##:##PORT##/app.xml?demo=##DEMO_IP##";

	private static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the settings as key, value pairs. */
	private static void settings(String... arszKeyValues)
	{
		// Pairs are read two at a time, so the argument count must be even, or arszKeyValues[i +
		// 1] throws ArrayIndexOutOfBoundsException.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
		for (int i = 0; i < arszKeyValues.length; i += 2)
		{
			editor.putString(arszKeyValues[i], arszKeyValues[i + 1]);
		}
		editor.commit();
	}

	/**
	 * Makes the shadow WifiManager report a connection to szSSID, which connection type 2 compares
	 * against pref_ip_internal_ssid.
	 */
	private static void wifi(String szSSID)
	{
		WifiInfo wifiInfo = org.robolectric.shadows.ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setSSID(szSSID);
		shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/**
	 * The internal and external addresses use different ports, 8081 and 8082, so each expected URL
	 * shows which side was chosen; the SSID list is separated by ';'.
	 */
	private static void internalAndExternal()
	{
		settings("pref_ip_internal", "127.0.0.1", "pref_ip_internal_port", "8081",
				"pref_ip_external", "localhost", "pref_ip_external_port", "8082",
				"pref_ip_demo", "localhost", "pref_ip_internal_ssid", "Home;Office");
	}

	@Test
	public void applicationStartsAsUApplicationAndItsOnCreateRunsThePrngFix()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof UApplication);

		// On SDK 16 to 18 apply() seeds /dev/urandom; whether that write works or throws
		// SecurityException here, onCreate must still complete and set the display metrics.
		int nSdk = Build.VERSION.SDK_INT;
		// Clearing it first means the later assertNotNull proves that this onCreate call set it.
		UApplication.s_displayMetrics = null;
		// Forcing SDK_INT to 17 takes the 16-to-18 branch; the finally block restores the real
		// value even if onCreate throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
		try
		{
			((UApplication) RuntimeEnvironment.getApplication()).onCreate();
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", nSdk);
		}
		assertNotNull(UApplication.s_displayMetrics);
	}

	@Test
	public void checkURLFillsTheSingleAddressDropsAnEmptyPortAndRemovesTheLogin()
	{
		settings("pref_ip_address", "127.0.0.1", "pref_ip_port", "8080", "pref_ip_demo", "localhost");
		assertEquals("http://127.0.0.1:8080/app.xml?demo=localhost", UApplication.checkURL(context(), s_szURL));

		settings("pref_ip_port", "");
		assertEquals("http://127.0.0.1/list.xml", UApplication.checkURL(context(), "http://##IP##:##PORT##/list.xml"));
	}

	@Test
	public void checkURLTakesTheInternalOrExternalAddressByConnectionTypeAndWifi()
	{
		internalAndExternal();

		settings("pref_connexion_type_list", "0");
		assertEquals("http://127.0.0.1:8081/app.xml?demo=localhost", UApplication.checkURL(context(), s_szURL));

		settings("pref_connexion_type_list", "1");
		assertEquals("http://localhost:8082/app.xml?demo=localhost", UApplication.checkURL(context(), s_szURL));

		// Type 2 chooses by Wi-Fi: Office is in the Home;Office list and gives the internal pair;
		// Office2 is not and gives the external one.
		settings("pref_connexion_type_list", "2");
		wifi("Office");
		assertEquals("http://127.0.0.1:8081/app.xml?demo=localhost", UApplication.checkURL(context(), s_szURL));
		wifi("Office2");
		assertEquals("http://localhost:8082/app.xml?demo=localhost", UApplication.checkURL(context(), s_szURL));
	}

	@Test
	public void checkURLAnswersAnErrorNamingTheMissingAddress()
	{
		// With no address set, checkURL returns an error string of three ';'-separated parts
		// instead of a URL: the marker, a title and a hint.
		assertEquals("error;Server address missing;Enter the server address in the connection settings.",
				UApplication.checkURL(context(), s_szURL));

		internalAndExternal();
		settings("pref_connexion_type_list", "0", "pref_ip_internal", "");
		assertEquals("error;Internal address missing;Enter the internal address in the connection settings.",
				UApplication.checkURL(context(), s_szURL));

		settings("pref_connexion_type_list", "1", "pref_ip_external", "");
		assertEquals("error;External address missing;Enter the external address in the connection settings.",
				UApplication.checkURL(context(), s_szURL));

		// This template has no ##IP##, so the demo address is reported even though the external
		// address is still empty from the step before.
		settings("pref_ip_demo", "");
		assertEquals("error;Demo address missing;Enter the demo address in the connection settings.",
				UApplication.checkURL(context(), "http://##DEMO_IP##/demo.xml"));
	}

	@Test
	public void hashesKeepTheirLeadingZeros()
	{
		// MD5("jk8ssl") starts with eight zeros, SHA-1("m492") with two.
		assertEquals("0000000018e6137ac2caab16074784a6", UApplication.getMd5Hash("jk8ssl"));
		// MD5 is expected in lower case and SHA-1 in upper case.
		assertEquals("00F31809B2C240479BFCE3ADFDD31D7E8058112B", UApplication.getSHA1Hash("m492"));
	}

	@Test
	public void validateMailWantsADotAndTwoLettersAfterTheAt()
	{
		// A '+' and dots before the '@' and a '-' in the domain pass; a one-letter last part or a
		// space fails.
		assertTrue(UApplication.validateMail("jean+news.dupont@mail-box.example.fr"));
		assertFalse(UApplication.validateMail("jean@example.f"));
		assertFalse(UApplication.validateMail("jean dupont@example.fr"));
	}

	@Test
	public void getJSONTextGivesTheStringOrEmpty()
	{
		// A missing key and text that is not JSON both give "" rather than null or an exception.
		assertEquals("Quillon", UApplication.getJSONText("name", "{\"name\":\"Quillon\",\"id\":\"7\"}"));
		assertEquals("", UApplication.getJSONText("title", "{\"name\":\"Quillon\"}"));
		assertEquals("", UApplication.getJSONText("name", "not json"));
	}

	@Test
	public void getCP1252ReadsUtf8BytesAsWindows1252()
	{
		// Each UTF-8 byte becomes one CP1252 character: é (C3 A9) becomes Ã©, and € (E2 82 AC)
		// becomes â‚¬.
		assertEquals("caf\u00C3\u00A9 \u00E2\u201A\u00AC", UApplication.getCP1252("caf\u00E9 \u20AC"));
	}
}
