/*
 * Robolectric tests of the sign-in screen that the tabs screen starts, run against a stub server
 * whose app definition comes from auth_app.xml. Each test launches the host app through UHost and
 * takes the sign-in intent the tabs screen started with nextLogin. It then starts that intent,
 * fills the fields and taps sign in with type, and waits with waitForResult or waitForDialog,
 * which poll with timeouts. Assertions read the server's sessions and reset mails and the default
 * shared preferences. A sign-in intent has to be taken from the tabs screen before it is started,
 * and its result fed back with receiveResult before the tabs can appear.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UHost;
import stubs.UStubServer;

/** Job 11: the sign-in screen against the stub's accounts. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLoginTest
{
	/**
	 * JUnit builds a new test object for each test method, so each test gets its own rule
	 * instance, and every link the screens use is checked against its getBase address.
	 */
	@Rule
	public final UStubServer m_server = new UStubServer("auth_app.xml");

	@Test
	public void appWithAuthenticateSignsInOnlyWithGoodCredentialsThenShowsItsTabs()
	{
		Activity subTab = UHost.launch().get();
		Intent request = nextLogin(subTab);
		// The request points at the server's /login, and the password type is MD5 for this
		// definition.
		assertEquals(m_server.getBase() + "/login", request.getStringExtra("Link"));
		assertEquals("MD5", request.getStringExtra("Type"));
		Activity login = UHost.start(request).get();
		EditText username = (EditText) login.findViewById(R.id.username);
		EditText password = (EditText) login.findViewById(R.id.password);

		// The keyboard's sign-in key with empty fields.
		password.onEditorAction(R.id.login);
		assertEquals(login.getString(R.string.error_field_required), username.getError().toString());
		assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

		type(login, "ada", "sesame");
		AlertDialog dialog = waitForDialog();
		assertEquals(login.getString(R.string.error_invalid_username_or_password), shadowOf(dialog).getMessage().toString());
		// The error dialog is dismissed before the next attempt, and the empty session set shows
		// that a rejected sign-in opened nothing on the server.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(m_server.getSessions().isEmpty());

		type(login, "ada", "lovelace");
		Intent result = waitForResult(login);
		assertEquals("ada", result.getStringExtra("User"));
		// Only one session exists at this point, so iterator().next() is the session created by
		// this sign-in, and the returned cookie must start with it.
		assertTrue(result.getStringExtra("Cook").startsWith("SESSION=" + m_server.getSessions().iterator().next()));
		// Handing the sign-in result back to the tabs screen is what lets it show its tabs;
		// without it the wait for "Lighthouse" would time out.
		shadowOf(subTab).receiveResult(request, Activity.RESULT_OK, result);
		assertTrue(UHost.waitFor(() -> UHost.screenText(subTab.getWindow().getDecorView()).contains("Lighthouse"), 20000));
		assertEquals("Almanac", subTab.getActionBar().getTabAt(0).getText());
	}

	@Test
	public void passwordGoesPlainOrAsSha1OfPasswordAndSaltAsTheAppDefinitionSays()
	{
		// From here the server answers /app.xml with plain_app.xml, so the next launch reads a
		// definition with plain passwords.
		m_server.serve("/app.xml", "plain_app.xml");
		Activity login = UHost.start(nextLogin(UHost.launch().get())).get();
		type(login, "ada", "lovelace");
		assertEquals("ada", waitForResult(login).getStringExtra("User"));

		// A caller may give the salt that goes after the password before hashing, also in the list's request.
		m_server.serve("/app.xml", "sha1_app.xml");
		Intent request = nextLogin(UHost.launch().get());
		assertEquals("SHA1", request.getStringExtra("Type"));
		// The test adds a salt and a list address to the request before starting it, as a caller
		// could.
		login = UHost.start(request.putExtra("Salt", "bombe").putExtra("List", m_server.getBase() + "/login")).get();
		type(login, "alan", "turing");
		Intent result = waitForResult(login);
		assertEquals("alan", result.getStringExtra("User"));
		// After a sign-in that also went through the list request, the result's Link extra is "1".
		assertEquals("1", result.getStringExtra("Link"));
		// Sessions pile up on the same server across both launches of this test, so the count
		// includes the plain sign-in's session.
		assertEquals(3, m_server.getSessions().size());
	}

	@Test
	public void rememberedCredentialsAreEncryptedRefilledAutoConnectedAndReset() throws Exception
	{
		Activity login = UHost.start(nextLogin(UHost.launch().get())).get();
		CheckBox autoconnect = (CheckBox) login.findViewById(R.id.autoconnect);
		// Auto-connect stays disabled until saving the credentials is ticked.
		assertFalse(autoconnect.isEnabled());
		login.findViewById(R.id.saveconnect).performClick();
		assertTrue(autoconnect.isEnabled());
		type(login, "ada", "lovelace");
		waitForResult(login);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		assertEquals("ada", prefs.getString("USERNAME", ""));
		String szData = prefs.getString("8BITDATA", "");
		// The stored data must exist and must not hold the password as plain text.
		assertFalse(szData.isEmpty() || szData.contains("lovelace"));
		// Decrypting with the hexa_values string as key has to give the typed password back, so
		// the stored value is reversible.
		assertEquals("lovelace", UReversibleEncryption.decryptAES(login.getString(R.string.hexa_values), szData));

		// Next time the fields come back filled; with auto-connect ticked it signs in by itself.
		login = UHost.start(nextLogin(UHost.launch().get())).get();
		assertEquals("ada", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals("lovelace", ((EditText) login.findViewById(R.id.password)).getText().toString());
		// Auto-connect is not ticked yet, so the refilled screen stays open and waits for a tap.
		assertFalse(login.isFinishing());
		login.findViewById(R.id.autoconnect).performClick();
		login.findViewById(R.id.sign_in_button).performClick();
		waitForResult(login);
		// With auto-connect now saved, this launch finishes by itself with no tap.
		login = UHost.start(nextLogin(UHost.launch().get())).get();
		assertEquals("ada", waitForResult(login).getStringExtra("User"));
		// Three sign-ins, three sessions: the first typed one, the tapped one with refilled
		// fields, and the automatic one.
		assertEquals(3, m_server.getSessions().size());

		// Shown again (as after a sign-out), the menu's reset clears the screen and the saved data.
		login = UHost.start(nextLogin(UHost.launch().get()).putExtra("Show", true)).get();
		assertFalse(login.isFinishing());
		shadowOf(login).clickMenuItem(R.id.menu_reset_data);
		assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		// Defaults of "x" make the joined string "" only when both keys are stored as empty
		// strings; a removed key would give "xx".
		assertEquals("", prefs.getString("USERNAME", "x") + prefs.getString("8BITDATA", "x"));
		// Both defaults are true, so this passes only when both flags are stored as false.
		assertFalse(prefs.getBoolean("SAVECONN", true) || prefs.getBoolean("pref_connection_auto", true));
	}

	@Test
	public void showPasswordAndCreateAccount()
	{
		Activity login = UHost.start(nextLogin(UHost.launch().get())).get();
		EditText password = (EditText) login.findViewById(R.id.password);
		login.findViewById(R.id.showpasswrd).performClick();
		// The first click makes the password visible text, and the second click restores the
		// masked password type.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
		login.findViewById(R.id.showpasswrd).performClick();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		View create = login.findViewById(R.id.newuser_button);
		assertEquals(View.VISIBLE, create.getVisibility());
		create.performClick();
		// Creating an account opens the server's sign-up page in a browser with a view intent.
		Intent browser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(m_server.getBase() + "/page.html?signup=1", browser.getDataString());
		// Without "Lost" the forgotten password entry stays hidden.
		assertFalse(shadowOf(login).getOptionsMenu().findItem(R.id.menu_forgot_password).isVisible());
	}

	@Test
	public void forgotPasswordWhenTheCallerGivesLostSendsTheReset()
	{
		// The intent is built by hand instead of taken from the tabs screen, so that it can carry
		// the Lost address.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class)
			.putExtra("Link", m_server.getBase() + "/login")
			.putExtra("Lost", m_server.getBase() + "/lost_password")
			.putExtra("Show", true);
		Activity login = UHost.start(intent).get();
		assertTrue(shadowOf(login).getOptionsMenu().findItem(R.id.menu_forgot_password).isVisible());
		type(login, "ada", "sesame");
		// The failed attempt leaves the name in the field and the screen open, so the reset that
		// follows is for that name.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		shadowOf(login).clickMenuItem(R.id.menu_forgot_password);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("ada@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The check polls for up to 10000 ms until the server has received the reset for this
		// address.
		assertTrue(UHost.waitFor(() -> m_server.getResetMails().contains("ada@example.org"), 10000));
		// The address entered is also kept in the preferences under MAILADDR.
		assertEquals("ada@example.org", PreferenceManager.getDefaultSharedPreferences(login).getString("MAILADDR", ""));

		// A name typed without signing in is the one the reset is for.
		((EditText) login.findViewById(R.id.username)).setText("alan");
		shadowOf(login).clickMenuItem(R.id.menu_forgot_password);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("alan@example.org");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(UHost.waitFor(() -> m_server.getResetMails().contains("alan@example.org"), 10000));
	}

	/** The sign-in screen the tabs screen asked for. */
	static Intent nextLogin(Activity subTab)
	{
		// The check polls for up to 20000 ms; peeking leaves the intent queued, so
		// getNextStartedActivity can then take it.
		assertTrue(UHost.waitFor(() -> shadowOf(subTab).peekNextStartedActivity() != null, 20000));
		Intent intent = shadowOf(subTab).getNextStartedActivity();
		// The test fails if the first activity the tabs screen started is anything other than the
		// sign-in screen.
		assertEquals(ActivityLogin.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Types the credentials and taps sign in. */
	static void type(Activity login, String szUser, String szPassword)
	{
		((EditText) login.findViewById(R.id.username)).setText(szUser);
		((EditText) login.findViewById(R.id.password)).setText(szPassword);
		login.findViewById(R.id.sign_in_button).performClick();
	}

	static Intent waitForResult(Activity login)
	{
		// The screen finishing is the sign of a sign-in; the intent it set as its result is read
		// through the shadow.
		assertTrue(UHost.waitFor(() -> login.isFinishing(), 20000));
		return shadowOf(login).getResultIntent();
	}

	private static AlertDialog waitForDialog()
	{
		// A dialog dismissed earlier is still the latest one until another appears, so the check
		// also requires isShowing to avoid returning that old dialog.
		assertTrue(UHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
