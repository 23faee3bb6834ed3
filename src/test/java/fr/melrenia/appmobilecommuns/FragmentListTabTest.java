/*
 * Robolectric tests of a list tab fetched from a stub server. launch starts the app through UHost
 * and keeps its controller so tearDown can pause, stop and destroy it. The helpers turn each
 * adapter row into its on-screen text, with lines joined by '|'. Tests compare those row strings,
 * click rows by their text, swap served files between loads and count requests per path. One test
 * parses XML directly with UItemSAXParser, and loaderAlive looks for a running UPausableThread
 * among all threads.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xml.sax.InputSource;

import stubs.UHost;
import stubs.UStubServer;

/** Jobs 2, 3 and 5 on a list tab: rows, opening a row, refresh / stop, autorefresh. */
@RunWith(RobolectricTestRunner.class)
public class FragmentListTabTest
{
	@Rule
	public final UStubServer m_server = new UStubServer(null);
	/**
	 * Holds the controller from the most recent launch, which tearDown winds down.
	 */
	private ActivityController<Activity> m_controller;

	@After
	public void tearDown()
	{
		// Null when a test never launched, as in the parser test.
		if (m_controller != null)
			m_controller.pause().stop().destroy();
	}

	@Test
	public void channelShowsHeadingSectionsPicturesDatesAndRowStyles()
	{
		Activity activity = launch();
		ListView list = awaitRow(activity, "Juniper");

		// Each string is one row's visible text in layout order, so a row with several lines shows
		// as several '|'-separated parts.
		assertEquals(List.of("Compass|0", "4|Orchard", "Lighthouse|Beacon|Opens the page", "Marmalade|Opens a sub-list",
			"Windmill", "Pelican|Feathers", "4|Harbour", "Slowcoach|Tortoise|Shell|15/03/2024", "Crocus|Saffron|Spice|02/11/2023",
			"Quarry|Granite|30/07/2022", "Violin|Strings|Four of them", "11|Other", "Juniper"), rows(list));

		// A fetched icon's shadow description is just "Bitmap", while a row without an icon shows
		// the ic_default_void resource. The request list confirms that /icon.png was fetched.
		assertEquals("Bitmap", bitmapOf(row(list, "Lighthouse"), R.id.icon));
		assertTrue(m_server.getRequests().contains("/icon.png"));
		assertTrue(bitmapOf(row(list, "Marmalade"), R.id.icon).endsWith("drawable/ic_default_void"));

		View saffron = row(list, "Saffron");
		// The row background and the title and date text colours are compared as ARGB values. The
		// ColorDrawable cast fails if the background is not a plain colour.
		assertEquals(0xFFFFF3D6, ((ColorDrawable) saffron.getBackground()).getColor());
		assertEquals(0xFFAA2200, ((TextView) saffron.findViewById(R.id.list_complex_title)).getCurrentTextColor());
		assertEquals(0xFF2A7A2A, ((TextView) saffron.findViewById(R.id.date)).getCurrentTextColor());
	}

	@Test
	public void emptyAndBrokenChannelsShowTheirRows()
	{
		m_server.serve("/list.xml", "empty.xml");
		Activity activity = launch();
		// An empty channel still gives exactly one row, made of the empty-channel and explanation
		// strings.
		ListView list = awaitRow(activity, activity.getString(R.string.xml_empty));
		assertEquals(List.of(activity.getString(R.string.xml_empty) + "|" + activity.getString(R.string.xml_under)), rows(list));

		m_server.serve("/list.xml", "broken.xml");
		// Menu item 0 reloads the list, and this time the same activity fetches broken.xml.
		shadowOf(activity).clickMenuItem(0);
		list = awaitRow(activity, activity.getString(R.string.xml_error));
		assertEquals(List.of(activity.getString(R.string.xml_error) + "|" + activity.getString(R.string.click_for_details)), rows(list));

		// Tapping the error row opens ActivityWeb with inline Html that names the parser
		// exception.
		click(list, activity.getString(R.string.xml_error));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getStringExtra("Html").contains("SAXParseException"));

		// A list whose link needs a setting that is empty shows checkURL's error row.
		m_server.serve("/app.xml", "noset_list_app.xml");
		// Launches again so that the replaced /app.xml is the one fetched.
		activity = launch();
		list = awaitRow(activity, activity.getString(R.string.xml_eripd));
		assertEquals(List.of(activity.getString(R.string.xml_eripd) + "|" + activity.getString(R.string.xml_ipdmo)), rows(list));
	}

	@Test
	public void rowsOpenByTheirContentType()
	{
		Activity activity = launch();
		ListView list = awaitRow(activity, "Lighthouse");
		// Snapshot of the rows, compared again after returning from the sub-list.
		List<String> arFirst = rows(list);
		String szPage = m_server.getBase() + "/page.html";

		click(list, "Lighthouse");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		// The web link gets ?system=android appended. The ActivityWeb started from this intent
		// then loads exactly that URL.
		assertEquals(szPage + "?system=android", web.getStringExtra("Link"));
		assertEquals("Lighthouse page", web.getStringExtra("Head"));
		Activity page = UHost.start(web).get();
		assertEquals(szPage + "?system=android", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

		click(list, "Windmill");
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		// The outside row's link is sent through ACTION_VIEW unchanged, with no system parameter
		// added.
		assertEquals(szPage + "?outside=1", outside.getDataString());

		click(list, "Marmalade");
		// The sub-list replaces the rows in the same activity; pressing back restores the first
		// list with identical rows.
		list = awaitRow(activity, "Nightingale");
		assertEquals(List.of("Nightingale", "Sparrow"), rows(list));
		activity.onBackPressed();
		list = awaitRow(activity, "Lighthouse");
		assertEquals(arFirst, rows(list));
	}

	@Test
	public void refreshFetchesTheListAgain()
	{
		Activity activity = launch();
		awaitRow(activity, "Lighthouse");
		assertEquals(1, requests("/list.xml"));

		shadowOf(activity).clickMenuItem(0);
		// Right after the refresh click, the adapter holds no rows. Once the rows are back, two
		// requests to /list.xml have been made.
		assertEquals(0, list(activity).getAdapter().getCount());
		awaitRow(activity, "Lighthouse");
		assertEquals(2, requests("/list.xml"));
	}

	@Test
	public void stopDuringALoadShowsTheStoppedRow()
	{
		m_server.serve("/app.xml", "slow_app.xml");
		Activity activity = launch();
		// Only waits for the slow request to reach the server; the load is still running when stop
		// is pressed.
		assertTrue(UHost.waitFor(() -> requests("/slow_list.xml") == 1, 20000));

		shadowOf(activity).clickMenuItem(0);
		String szStopped = activity.getString(R.string.user_stop) + "|" + activity.getString(R.string.user_hand);
		// The stopped row shows at once, without any wait.
		assertEquals(List.of(szStopped), rows(list(activity)));
		// After the loader thread ends, idle runs anything it posted. The row must still be the
		// stopped row, so a late result must not replace it.
		assertTrue(UHost.waitFor(() -> !loaderAlive(), 5000));
		UHost.idle();
		assertEquals(List.of(szStopped), rows(list(activity)));
	}

	@Test
	public void aListTabDetachedAndAttachedAgainShowsItsRows()
	{
		Activity activity = launch();
		awaitRow(activity, "Lighthouse");
		FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
		// The first FragmentListTab held by the support fragment manager.
		Fragment tab = manager.getFragments().stream().filter(f -> f instanceof FragmentListTab).findFirst().get();

		// As the tabs' pager does with a tab it leaves and comes back to.
		manager.beginTransaction().detach(tab).commitNow();
		// commitNow runs each transaction at once, so the detach completes before the attach, and
		// the tab's view has to be built again.
		manager.beginTransaction().attach(tab).commitNow();
		awaitRow(activity, "Lighthouse");
	}

	@Test
	public void aPanelWithoutPositionAndAFolderPictureNamedByAChildParse() throws Exception
	{
		List<UItem> arItems = new UItemSAXParser().parse(new InputSource(new StringReader("<channel><panel name=\"deck\"></panel>"
			+ "<folder><picture hres=\"h.png\"><name>Dune</name></picture></folder></channel>")));
		// A panel with no position attribute gets getPanelPos 1.
		assertEquals(1, arItems.get(0).getPanelPos());
		// The picture takes its name from the child element. A folder with no section name gives
		// an empty string.
		assertEquals("Dune", arItems.get(1).getPictures().get(0).getName());
		assertEquals("", arItems.get(1).getSectionName());
	}

	@Test
	public void autorefreshChannelReloadsByItself()
	{
		m_server.serve("/list.xml", "auto.xml");
		Activity activity = launch();
		awaitRow(activity, "Metronome");

		// At least three requests to /list.xml within 10 s mean the list reloaded at least twice
		// on its own. The row is checked again afterwards.
		assertTrue(UHost.waitFor(() -> requests("/list.xml") >= 3, 10000));
		awaitRow(activity, "Metronome");
	}

	private int requests(String szPath)
	{
		// Counts exact matches only, so a request with a query string, such as /list.xml?page=1,
		// is not counted.
		return (int) new ArrayList<String>(m_server.getRequests()).stream().filter(r -> r.equals(szPath)).count();
	}

	/** True while a list loader (a UPausableThread) still runs. */
	private static boolean loaderAlive()
	{
		// Scans every live thread in the JVM, not just the ones this test started.
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof UPausableThread && t.isAlive());
	}

	private Activity launch()
	{
		m_controller = UHost.launch();
		return m_controller.get();
	}

	private static ListView list(Activity activity)
	{
		return (ListView) activity.findViewById(R.id.listview);
	}

	/** Waits until a row shows szText; returns the list. */
	private static ListView awaitRow(Activity activity, String szText)
	{
		// The failure message names the text that never appeared.
		assertTrue("no row " + szText, UHost.waitFor(() -> list(activity) != null && indexOf(list(activity), szText) >= 0, 20000));
		return list(activity);
	}

	/** The text of every row of the list's adapter, lines joined by '|'. */
	private static List<String> rows(ListView list)
	{
		List<String> arRows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list. Each row is built fresh through getView, so rows
		// outside the visible area are included too.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			arRows.add(UHost.screenText(adapter.getView(i, null, list)).trim().replace('\n', '|'));
		return arRows;
	}

	private static View row(ListView list, String szText)
	{
		return list.getAdapter().getView(indexOf(list, szText), null, list);
	}

	/** What the bitmap shown by an ImageView of the row was made from. */
	private static String bitmapOf(View row, int nId)
	{
		// The casts fail the test if the view's drawable is not a BitmapDrawable.
		return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(nId)).getDrawable()).getBitmap()).getDescription();
	}

	private static int indexOf(ListView list, String szText)
	{
		List<String> arRows = rows(list);
		for (int i = 0; i < arRows.size(); i++)
			if (arRows.get(i).contains(szText))
				return i;
		return -1;
	}

	/** Taps the row showing szText. */
	private static void click(ListView list, String szText)
	{
		int nPos = indexOf(list, szText);
		// Passes a freshly built row view rather than the on-screen child. The click listener
		// receives the position as both position and id.
		list.performItemClick(list.getAdapter().getView(nPos, null, list), nPos, nPos);
		UHost.idle();
	}
}
