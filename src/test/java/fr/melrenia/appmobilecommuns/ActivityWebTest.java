/*
 * Checks ActivityWeb as it is opened from the list of aviary_app.xml. launch starts the launcher,
 * adds extras to the intent it sends and starts that ActivitySubTab as m_main. The click helpers
 * tap a list or drawer row and return the ActivityWeb intent, which each test starts itself. Menu
 * state is read by rebuilding the options menu, and select requires an item to be visible and
 * enabled before choosing it. The shadow WebView records loads, reloads and history, and loaded
 * reports full progress so the page counts as done.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityWebTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("aviary_app.xml");
	/**
	 * Set by launch and read by the click helpers, so launch must run before any row is tapped.
	 */
	private Activity m_main;

	@Test
	public void listRowOpensItsPageThatRefreshesStopsAndStepsBackThenReturnsItsLink()
	{
		launch(new Intent());
		Activity web = UHost.start(clickRow("Heron")).get();
		// Tapping a row loads its link with system=android added.
		String szURL = m_server.getBase() + "/page.html?bird=heron&system=android";
		assertEquals(szURL, shadow(web).getLastLoadedUrl());
		assertEquals("Heron page", web.getTitle().toString());
		// Without Navi and Send, next and share are hidden.
		assertFalse(menu(web).findItem(R.id.menu_next).isVisible());
		assertFalse(menu(web).findItem(R.id.menu_share).isVisible());

		// The refresh item toggles: it reads Stop while a page loads and Refresh once stopped or
		// loaded. The first select stops the load; the second reloads once and shows Stop again
		// until progress reaches 100.
		assertEquals("Stop", menu(web).findItem(R.id.menu_refresh).getTitle().toString());
		select(web, R.id.menu_refresh);
		assertEquals("Refresh", menu(web).findItem(R.id.menu_refresh).getTitle().toString());
		select(web, R.id.menu_refresh);
		assertEquals(1, shadow(web).getReloadInvocations());
		assertEquals("Stop", menu(web).findItem(R.id.menu_refresh).getTitle().toString());
		loaded(web);
		assertEquals("Refresh", menu(web).findItem(R.id.menu_refresh).getTitle().toString());

		// The user follows the page's link: two pages in the history.
		shadow(web).pushEntryToHistory(szURL);
		shadow(web).pushEntryToHistory(m_server.getBase() + "/page.html?next=1");
		web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadow(web).getGoBackInvocations());
		assertFalse(web.isFinishing());
		// Up goes to finish() as back does on a phone (Robolectric's onBackPressed skips the activity's finish()).
		web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(web.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
		// The result returns szURL, the link the row opened.
		assertEquals(szURL, shadowOf(web).getResultIntent().getStringExtra("Link"));
	}

	@Test
	public void prevNextWalkTheListRowsAndShareAndOpenOutsideSendTheCurrentPage()
	{
		// Navi shows prev and next, and Send shows share.
		launch(new Intent().putExtra("Navi", true).putExtra("Send", true));
		// Only Heron has a social_url; the others must not drop out of the walk.
		Activity web = UHost.start(clickRow("Wren")).get();

		// From Wren, prev reaches Heron, the first row, so prev is then disabled. Pages reached
		// this way load without system=android.
		select(web, R.id.menu_prev);
		assertEquals("Heron page", web.getTitle().toString());
		assertEquals(m_server.getBase() + "/page.html?bird=heron", shadow(web).getLastLoadedUrl());
		assertFalse(menu(web).findItem(R.id.menu_prev).isEnabled());

		// Two nexts from Heron pass Wren and reach Kestrel.
		select(web, R.id.menu_next);
		select(web, R.id.menu_next);
		assertEquals("Kestrel page", web.getTitle().toString());
		String szURL = m_server.getBase() + "/page.html?bird=kestrel";
		assertEquals(szURL, shadow(web).getLastLoadedUrl());

		// Share puts an ACTION_SEND with the current link as text inside a chooser.
		select(web, R.id.menu_share);
		Intent chooser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(szURL, share.getStringExtra(Intent.EXTRA_TEXT));

		loaded(web);
		select(web, R.id.menu_external);
		// Open outside sends ACTION_VIEW on the current link.
		Intent outside = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(szURL, outside.getDataString());
	}

	@Test
	public void urlEntitiesFillTheLinkAndAMissingSettingShowsTheErrorPage()
	{
		// URLEntity0 replaces ##BIRD## with wren in the links; URLEntity1 has no ';'.
		launch(new Intent().putExtra("URLEntities_count", 2).putExtra("URLEntity0", "##BIRD##;wren").putExtra("URLEntity1", "NOSEP"));
		Activity guide = UHost.start(clickDrawerRow("Field guide")).get();
		// The Field guide drawer row's link comes out as bird=wren after the replacement.
		assertEquals(m_server.getBase() + "/page.html?bird=wren&system=android", shadow(guide).getLastLoadedUrl());

		Activity plover = UHost.start(clickRow("Plover")).get();
		// Plover's link needs a demo address that the settings lack. No URL is loaded; instead an
		// HTML page with the message and the warn icon from raw resources is loaded with a base
		// URL.
		assertNull(shadow(plover).getLastLoadedUrl());
		String szPage = shadow(plover).getLastLoadDataWithBaseURL().data;
		assertTrue(szPage.contains("Demo address missing"));
		assertTrue(szPage.contains("Enter the demo address in the connection settings."));
		assertTrue(szPage.contains("file:///android_res/raw/ic_default_warn.png"));
	}

	@Test
	public void fullScreenHidesTheBars()
	{
		launch(new Intent());
		Activity web = UHost.start(clickRow("Heron").putExtra("Full", true)).get();
		// With Full set there is no action bar, and both window and decor flags hide the system
		// bars.
		assertNull(web.getActionBar());
		assertTrue((web.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Masking with both flags checks that each one is set, whatever other bits are on.
		int nHidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
		assertEquals(nHidden, web.getWindow().getDecorView().getSystemUiVisibility() & nHidden);
		assertEquals(m_server.getBase() + "/page.html?bird=heron&system=android", shadow(web).getLastLoadedUrl());
	}

	@Test
	public void socialSharingShowsThePageInsideTheLayoutTheSdkReturns()
	{
		launch(new Intent().putExtra("Ksoc", true));
		Intent intent = clickRow("Heron");
		String szKurl = m_server.getBase() + "/social/heron";
		// With Ksoc, the row intent carries Kurl, the server base plus /social/heron.
		assertEquals(szKurl, intent.getStringExtra("Kurl"));
		Activity web = UHost.start(intent).get();

		View content = ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content instanceof LinearLayout);
		// The web view sits two levels under that LinearLayout, and the layout's text includes
		// "Share " plus Kurl.
		assertTrue(webView(web).getParent().getParent() == content);
		assertTrue(UHost.screenText(content).contains("Share " + szKurl));
		assertEquals(m_server.getBase() + "/page.html?bird=heron&system=android", shadow(web).getLastLoadedUrl());
	}

	@Test
	public void aboutOpensTheInfoEachTimeOnlyBackClosesAVideoAndAPageAsksBeforeLocating()
	{
		String szInfo = m_server.getBase() + "/page.html?about=1";
		// Started directly with a page link and an Info link for the about item.
		Activity web = UHost.start(new Intent(RuntimeEnvironment.getApplication(), ActivityWeb.class)
			.putExtra("Link", m_server.getBase() + "/page.html").putExtra("Info", szInfo)).get();
		// Two rounds, because the about item must open the Info link each time it is chosen.
		for (int i = 0; i < 2; i++)
		{
			select(web, R.id.menu_about);
			assertEquals(szInfo, shadowOf(web).getNextStartedActivity().getStringExtra("Link"));
		}

		// Enters a custom view; a volume key leaves it open, and back closes it.
		shadow(web).getWebChromeClient().onShowCustomView(new View(web), () -> {});
		web.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(((ActivityWeb) web).inCustomView());
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(((ActivityWeb) web).inCustomView());

		List<Boolean> arAllowed = new ArrayList<Boolean>();
		// The callback records each decision. Nothing is recorded until the dialog is answered,
		// and the negative button answers false.
		shadow(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(szInfo, (szOrigin, bAllow, bRetain) -> arAllowed.add(bAllow));
		assertTrue(arAllowed.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		UHost.idle();
		assertEquals(Arrays.asList(false), arAllowed);
	}

	/** Starts the launcher and the ActivitySubTab it opens, given the extras too; waits for the list. */
	private void launch(Intent extras)
	{
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(extras);
		m_main = UHost.start(intent).get();
		// Waits until the list exists and holds a Heron row; ActivityListTest.row gives a negative
		// index when the title is absent.
		assertTrue(UHost.waitFor(() -> m_main.findViewById(R.id.listview) != null && ActivityListTest.row(m_main.findViewById(R.id.listview), "Heron") >= 0, 20000));
	}

	/** Taps the list row with the title; returns the ActivityWeb intent it sends. */
	private Intent clickRow(String szTitle)
	{
		return click(m_main.findViewById(R.id.listview), szTitle);
	}

	private Intent clickDrawerRow(String szTitle)
	{
		ListView drawer = m_main.findViewById(R.id.left_drawer);
		assertTrue(UHost.waitFor(() -> drawer.getAdapter() != null && ActivityListTest.row(drawer, szTitle) >= 0, 20000));
		return click(drawer, szTitle);
	}

	private Intent click(ListView listView, String szTitle)
	{
		int nRow = ActivityListTest.row(listView, szTitle);
		// Position and id are both the row index, and no view is passed.
		listView.performItemClick(null, nRow, nRow);
		Intent intent = shadowOf(m_main).getNextStartedActivity();
		// Every row tapped here must open ActivityWeb.
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The page has come in: the engine reports full progress. */
	private static void loaded(Activity activity)
	{
		// Progress 100 ends the load as far as the refresh item is concerned, turning Stop back
		// into Refresh.
		shadow(activity).getWebChromeClient().onProgressChanged(webView(activity), 100);
	}

	private static WebView webView(Activity activity)
	{
		return activity.findViewById(R.id.webview);
	}

	private static ShadowWebView shadow(Activity activity)
	{
		return shadowOf(webView(activity));
	}

	/** The action bar's menu as the system builds it before showing it. */
	private static Menu menu(Activity activity)
	{
		Menu menu = new RoboMenu(activity);
		// Create then prepare, so the visibility, enabled state and titles the tests check reflect
		// the activity's current state.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps a menu item, which must be shown and enabled. */
	private static void select(Activity activity, int nId)
	{
		MenuItem item = menu(activity).findItem(nId);
		// A hidden or disabled item fails the test instead of being selected.
		assertTrue(item.isVisible() && item.isEnabled());
		activity.onOptionsItemSelected(item);
	}
}
