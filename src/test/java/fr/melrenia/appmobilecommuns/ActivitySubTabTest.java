/*
 * Checks how ActivitySubTab opens an app and how it handles failures. Each test gets its own stub
 * server from setUp and stops it in tearDown. Most tests point the connection settings at that
 * server with UHost.setConnection, then launch. The tests cover tab names and icons, the header
 * colour, which requests reach the server, and an inline XmlR definition. They also cover four
 * failure cases: the no-connection dialog, reuse of a saved definition depending on KXML, the
 * parse-error tab with its details button, and empty settings. The helpers wait for the dialog,
 * search the view tree for a button, read the screen text, and read the action bar colour through
 * reflection.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.UHost;
import stubs.UStubServer;

/** Job 1: opening an app in ActivitySubTab, from the server or inline, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class ActivitySubTabTest
{
	private UStubServer m_server;

	@Before
	public void setUp() throws Exception
	{
		// Each test gets its own server, so definitions a test serves do not reach another test.
		m_server = UStubServer.start();
	}

	@After
	public void tearDown()
	{
		m_server.stop();
	}

	@Test
	public void servedAppGivesTabIconsFromTheServerAndTheHeaderColour()
	{
		// Points the connection settings at the stub server; the port goes in as text.
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		Activity activity = UHost.launch().get();
		// Two tabs mean the served definition has been read and applied.
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() == 2, 20000));

		assertNotNull(activity.getActionBar().getTabAt(0).getIcon());
		assertNotNull(activity.getActionBar().getTabAt(1).getIcon());
		// Icon links get system=android appended before they are requested.
		assertTrue(m_server.getRequests().contains("/icon.png?system=android"));
		// The opaque header colour from the definition, read back from the action bar's
		// background.
		assertEquals(0xFF336699, headerColour(activity));
	}

	@Test
	public void definitionLongerThanOneReadKeepsTheAccentItCuts()
	{
		// long_app.xml takes more than one read, and the accented letter in the first tab's name
		// must still come out whole.
		m_server.serve("/app.xml", "long_app.xml");
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		Activity activity = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() == 2, 20000));

		assertEquals("Marées", activity.getActionBar().getTabAt(0).getText());
	}

	@Test
	public void anURLEntityWithoutSeparatorIsSkipped()
	{
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		// This is the launcher's own intent plus one entity with no ';'. The app still opens with
		// its two tabs.
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtra("URLEntities_count", 1).putExtra("URLEntity0", "NOSEP");
		Activity activity = UHost.start(intent).get();
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() == 2, 20000));
	}

	@Test
	public void inlineXmlRDefinitionOpensWithoutDownloadingOne()
	{
		// A whole definition passed as XmlR: title Ledger and one tab, Accounts, whose icon and
		// list link are on the stub server.
		String szXML = "<appli nom=\"Ledger\"><onglet id=\"1\" nom=\"Accounts\" type=\"1\" icone=\"" + m_server.getBase()
			+ "/icon.png\">" + m_server.getBase() + "/list.xml</onglet></appli>";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySubTab.class)
			.putExtra("XmlR", szXML).putExtra("Name", "Inline");
		Activity activity = UHost.start(intent).get();
		assertTrue(UHost.waitFor(() -> screen(activity).contains("Lighthouse"), 20000));

		assertEquals("Ledger", activity.getActionBar().getTitle().toString());
		assertEquals(1, activity.getActionBar().getTabCount());
		assertEquals("Accounts", activity.getActionBar().getTabAt(0).getText());
		assertNotNull(activity.getActionBar().getTabAt(0).getIcon());
		// No /app.xml request shows the inline definition was used instead of a download.
		assertFalse(m_server.getRequests().stream().anyMatch(r -> r.startsWith("/app.xml")));
	}

	@Test
	public void unreachableServerShowsNoConnectionThenTheErrorTab()
	{
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		// The port is set before the server stops, so the connection attempt fails.
		m_server.stop();
		Activity activity = UHost.launch().get();

		AlertDialog dialog = awaitNoConnectionDialog();
		// Confirming the no-connection dialog leaves one tab named tab_error whose content shows
		// xml_error.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		assertEquals(1, activity.getActionBar().getTabCount());
		assertEquals(activity.getString(R.string.tab_error), activity.getActionBar().getTabAt(0).getText());
		assertTrue(UHost.waitFor(() -> screen(activity).contains(activity.getString(R.string.xml_error)), 5000));
	}

	@Test
	public void unreachableServerOpensTheSavedAppUnlessKXMLIsOff()
	{
		// A successful first load; the later starts rely on the definition it kept.
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		Activity first = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> first.getActionBar().getTabCount() == 2, 20000));
		m_server.stop();

		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		Activity saved = UHost.start(intent).get();
		awaitNoConnectionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		assertEquals(2, saved.getActionBar().getTabCount());
		assertEquals("Almanac", saved.getActionBar().getTabAt(0).getText());

		// Clears the dialog from the previous start so the next wait finds only the new one.
		ShadowAlertDialog.reset();
		// The same intent with KXML false does not reuse the saved definition, and the error tab
		// appears.
		Activity notKept = UHost.start(new Intent(intent).putExtra("KXML", false)).get();
		awaitNoConnectionDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		assertEquals(notKept.getString(R.string.tab_error), notKept.getActionBar().getTabAt(0).getText());
	}

	@Test
	public void brokenDefinitionShowsTheErrorTabWhoseDetailsOpenInActivityWeb()
	{
		m_server.serve("/app.xml", "broken.xml");
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
		Activity activity = UHost.launch().get();
		// The error text and the details hint are joined by a blank line; the button found below
		// carries this whole text.
		String szError = activity.getString(R.string.xml_error) + "\n\n" + activity.getString(R.string.click_for_details);
		assertTrue(UHost.waitFor(() -> screen(activity).contains(szError), 20000));
		assertEquals(activity.getString(R.string.tab_error), activity.getActionBar().getTabAt(0).getText());

		Button details = findButton(activity.getWindow().getDecorView(), szError);
		details.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		// The details page receives the parser exception's text in its Html extra.
		assertTrue(intent.getStringExtra("Html").contains("SAXParseException"));
	}

	@Test
	public void emptyConnectionSettingsShowTheCheckURLError()
	{
		// Without setConnection the settings are empty. The toast then names both xml_eripa and
		// xml_ipadr, no tab is made and the server gets no request.
		Activity activity = UHost.launch().get();
		UHost.idle();

		String szToast = ShadowToast.getTextOfLatestToast();
		assertNotNull(szToast);
		assertTrue(szToast.contains(activity.getString(R.string.xml_eripa)));
		assertTrue(szToast.contains(activity.getString(R.string.xml_ipadr)));
		assertEquals(0, activity.getActionBar().getTabCount());
		assertTrue(m_server.getRequests().isEmpty());
	}

	private static AlertDialog awaitNoConnectionDialog()
	{
		// Polls until a dialog exists and is showing, then checks that its message is
		// no_connection.
		assertTrue(UHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(dialog.getContext().getString(R.string.no_connection), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/**
	 * Depth-first search from the given view; returns the first Button whose text equals szText
	 * exactly, or null.
	 */
	private static Button findButton(View view, String szText)
	{
		if (view instanceof Button && ((Button) view).getText().toString().equals(szText))
			return (Button) view;
		// The instanceof test in the loop condition keeps leaf views from being cast to ViewGroup.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			Button button = findButton(((ViewGroup) view).getChildAt(i), szText);
			if (button != null)
				return button;
		}
		return null;
	}

	private static String screen(Activity activity)
	{
		return UHost.screenText(activity.getWindow().getDecorView());
	}

	/** The colour the action bar is painted with. */
	private static int headerColour(Activity activity)
	{
		// The framework's action_bar_container id is found by name. Its private mBackground field
		// is read by reflection and taken as a ColorDrawable.
		View container = activity.getWindow().getDecorView().findViewById(
			activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}
}
