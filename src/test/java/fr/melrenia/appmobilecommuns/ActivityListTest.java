/*
 * Robolectric tests of ActivityList against a UStubServer rule serving aviary_app.xml. Each test
 * reaches a list as a user does: drawerIntent launches the main activity once per test, clicks a
 * drawer row and takes the Intent that click would start, which UHost.start then starts, sometimes
 * with extras changed first. Tests wait until isLoading is false, then compare the rows written
 * out as one string, the titles of menu item 0 (Refresh or Stop) and the visibility of item 21
 * (search), the Intents started by row clicks, and how many times the server logged each request.
 * loader finds the background loading thread by its stack so tests can time a Stop or wait for its
 * end.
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
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityListTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("aviary_app.xml");
	/**
	 * Null until drawerIntent first needs it; JUnit makes a new instance for each test, so each
	 * test launches the app once.
	 */
	private Activity m_main;

	@Test
	public void drawerRowOpensTheListInSectionsThatRefreshesAndOpensAPageRow()
	{
		Activity list = openFromDrawer("Atlas");
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Kestrel"), 20000));
		assertEquals("Atlas of birds", list.getTitle().toString());
		// Section headers show as #title among the item rows.
		assertEquals("[Field atlas, #Shore, Heron, Plover, #Woodland, Wren, Kestrel]", rows(list));

		// Item 0 is the refresh action; it reads Stop while a load runs and Refresh again once it
		// ends.
		list.onOptionsItemSelected(menu(list).findItem(0));
		assertEquals("Stop", menu(list).findItem(0).getTitle().toString());
		assertTrue(UHost.waitFor(() -> "Refresh".equals(menu(list).findItem(0).getTitle().toString()), 20000));
		// The second request for the same address shows that the refresh asked the server again;
		// every list request carries system=android.
		assertEquals(2, requests("/atlas.xml?system=android"));
		assertEquals("[Field atlas, #Shore, Heron, Plover, #Woodland, Wren, Kestrel]", rows(list));

		click(list, "Heron");
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		// The row's link is resolved against the server base, and system=android is added after
		// its own query.
		assertEquals(m_server.getBase() + "/page.html?bird=heron&system=android", intent.getStringExtra("Link"));
		assertEquals("Heron page", intent.getStringExtra("Head"));
	}

	@Test
	public void inlineListShowsWithoutAskingTheServerAndRefreshesFromItsLink()
	{
		Intent intent = drawerIntent("Atlas");
		// The List extra gives the rows directly, so no request is made for them.
		intent.putExtra("List", "<channel><item><id>1</id><tL>1</tL><tC>0</tC><listTitle>Puffin</listTitle></item></channel>");
		// an entity without a separator is skipped
		intent.putExtra("URLEntities_count", 1).putExtra("URLEntity0", "Kestrel");
		Activity list = UHost.start(intent).get();
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Puffin"), 20000));
		assertEquals("[Puffin]", rows(list));
		// No request at all proves the inline list was used.
		assertEquals(0, requests("/atlas.xml?system=android"));

		list.onOptionsItemSelected(menu(list).findItem(0));
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Kestrel"), 20000));
		// A refresh then fetches from the Link extra even though the list came inline.
		assertEquals(1, requests("/atlas.xml?system=android"));
	}

	@Test
	public void listRowsOfOtherTypesLoadInPlaceOrOpenOutside()
	{
		Activity list = openFromDrawer("Atlas");
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Kestrel"), 20000));

		click(list, "Kestrel");
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// This row opens the link outside the app with ACTION_VIEW.
		assertEquals(m_server.getBase() + "/page.html?outside=1", intent.getDataString());

		click(list, "Plover");
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Sparrow"), 20000));
		// This row loads a sublist in the same activity, replacing the rows.
		assertEquals("[Nightingale, Sparrow]", rows(list));
		assertEquals(1, requests("/sublist.xml?system=android"));
	}

	@Test
	public void searchAsksTheServerWithTheWordAndShowsWhatItReturns()
	{
		Activity list = openFromDrawer("Atlas");
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Kestrel"), 20000));
		// Item 21 is the search action.
		assertTrue(menu(list).findItem(21).isVisible());

		list.onOptionsItemSelected(menu(list).findItem(21));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText("wren");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(UHost.waitFor(() -> loaded(list) && !rows(list).contains("Kestrel"), 20000));
		assertEquals("[Field atlas, #Woodland, Wren]", rows(list));
		// The typed word is sent as word_filter before system=android.
		assertEquals(1, requests("/atlas.xml?word_filter=wren&system=android"));
	}

	@Test
	public void unreachableBrokenAndUnsetListsShowTheirErrorRows()
	{
		Activity lost = openFromDrawer("Lost map");
		assertTrue(UHost.waitFor(() -> loaded(lost) && rows(lost).contains("could not"), 20000));
		// The server has no file for this list, so a single error row is shown.
		assertEquals("[The data could not be loaded.]", rows(lost));
		click(lost, "The data could not be loaded.");
		Intent intent = shadowOf(lost).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		// Clicking the error row opens ActivityWeb with the exception text as Html.
		assertTrue(intent.getStringExtra("Html").contains("FileNotFoundException"));

		Activity torn = openFromDrawer("Torn map");
		assertTrue(UHost.waitFor(() -> loaded(torn) && rows(torn).contains("Empty"), 20000));
		assertEquals("[Empty list]", rows(torn));

		Activity demo = openFromDrawer("Demo map");
		// Waits only for a non-empty list, as the expected row text is checked after.
		assertTrue(UHost.waitFor(() -> loaded(demo) && !rows(demo).equals("[]"), 20000));
		assertEquals("[Demo address missing]", rows(demo));
	}

	@Test
	public void stopDuringASlowLoadLeavesTheStoppedRow()
	{
		Activity list = openFromDrawer("Slow map");
		// Waits until the request is logged and the loader thread runs, so the Stop below lands in
		// the middle of the load.
		assertTrue(UHost.waitFor(() -> requests("/slow_atlas.xml?system=android") == 1 && loader() != null, 20000));
		Thread loader = loader();
		assertEquals("Stop", menu(list).findItem(0).getTitle().toString());

		list.onOptionsItemSelected(menu(list).findItem(0));
		// Stop shows the Stopped row at once, before the thread ends.
		assertEquals("[Stopped]", rows(list));
		assertTrue(UHost.waitFor(() -> !loader.isAlive(), 15000));
		UHost.idle();
		// The load that ends after Stop does not replace the Stopped row.
		assertEquals("[Stopped]", rows(list));
		assertEquals("Refresh", menu(list).findItem(0).getTitle().toString());
	}

	@Test
	public void aReloadKeepsTheRowsShownAndBackStopsALoadStartedDuringIt()
	{
		Activity list = openFromDrawer("Slow map");
		assertTrue(UHost.waitFor(() -> loaded(list) && rows(list).contains("Kestrel"), 20000));
		String szRows = rows(list);

		list.onOptionsItemSelected(menu(list).findItem(0));
		assertTrue(UHost.waitFor(() -> requests("/slow_atlas.xml?system=android") == 2 && loader() != null, 20000));
		Thread reload = loader();
		// The rows already shown stay during a reload.
		assertEquals(szRows, rows(list));

		// The list is located again while it reloads.
		((ActivityList) list).setLocation(null);
		// Locating again during the reload starts a third load once the second thread ends.
		assertTrue(UHost.waitFor(() -> !reload.isAlive() && requests("/slow_atlas.xml?system=android") == 3, 20000));
		list.onBackPressed();
		// Back during a load stops that load instead of finishing the activity.
		assertFalse(list.isFinishing());
		assertEquals("[Stopped]", rows(list));
	}

	@Test
	public void listShowsItsPicturePagerAndItsAutoRefreshEndsWithIt()
	{
		Intent intent = drawerIntent("Atlas").putExtra("Link", m_server.getBase() + "/pager.xml");
		Activity pager = UHost.start(intent).get();
		assertTrue(UHost.waitFor(() -> loaded(pager) && pager.findViewById(R.id.view_pager) != null, 20000));
		assertEquals(3, ((ViewPager) pager.findViewById(R.id.view_pager)).getAdapter().getCount());

		ActivityController<Activity> controller = UHost.start(intent.putExtra("Link", m_server.getBase() + "/auto.xml"));
		// At least two requests show that the list asks again by itself.
		assertTrue(UHost.waitFor(() -> requests("/auto.xml?system=android") >= 2, 20000));
		controller.pause().stop().destroy();
		// Destroying the activity must end the loader thread within five seconds.
		assertTrue(UHost.waitFor(() -> loader() == null, 5000));
		int nRequests = requests("/auto.xml?system=android");
		// A condition that is never true makes waitFor just pass 2.5 seconds, during which no new
		// request may arrive.
		UHost.waitFor(() -> false, 2500);
		assertEquals(nRequests, requests("/auto.xml?system=android"));
	}

	/** The list's loader thread: the one running ActivityList.getItems. */
	private static Thread loader()
	{
		// Scans the stacks of all live threads for a frame of ActivityList.getItems; the first
		// match is returned, null when there is none.
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement element : entry.getValue())
				if (element.getClassName().equals(ActivityList.class.getName()) && element.getMethodName().equals("getItems"))
					return entry.getKey();
		return null;
	}

	/** The action bar's menu as the system builds it before showing it. */
	private static Menu menu(Activity activity)
	{
		// A fresh menu on each call, created and then prepared as the system does, so titles and
		// visibility match the current state.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Launches the app once, taps the drawer row with the title and starts the ActivityList it asks for. */
	private Activity openFromDrawer(String szTitle)
	{
		return UHost.start(drawerIntent(szTitle)).get();
	}

	private Intent drawerIntent(String szTitle)
	{
		if (m_main == null)
			m_main = UHost.launch().get();
		ListView drawer = m_main.findViewById(R.id.left_drawer);
		// The drawer fills in after the served app loads, so this waits for the adapter and the
		// row.
		assertTrue(UHost.waitFor(() -> drawer.getAdapter() != null && row(drawer, szTitle) >= 0, 20000));
		int nRow = row(drawer, szTitle);
		drawer.performItemClick(null, nRow, nRow);
		// The click is not followed; the Intent it would start is returned for the caller to start
		// or change.
		Intent intent = shadowOf(m_main).getNextStartedActivity();
		assertEquals(ActivityList.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static EditText editText(View view)
	{
		if (view instanceof EditText)
			return (EditText) view;
		// Depth-first: the first EditText found in child order is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText editText = editText(((ViewGroup) view).getChildAt(i));
			if (editText != null)
				return editText;
		}
		return null;
	}

	private int requests(String szRequest)
	{
		int n = 0;
		// Iterated under the list's lock so that requests logged meanwhile do not break the loop.
		synchronized (m_server.getRequests())
		{
			for (String sz : m_server.getRequests())
				if (sz.equals(szRequest))
					n++;
		}
		return n;
	}

	private static void click(Activity activity, String szTitle)
	{
		ListView listView = activity.findViewById(R.id.listview);
		int nRow = row(listView, szTitle);
		// Fails the test when no row has this title.
		assertFalse(nRow < 0);
		listView.performItemClick(null, nRow, nRow);
		UHost.idle();
	}

	private static boolean loaded(Activity activity)
	{
		return !((ActivityList) activity).isLoading();
	}

	/** The list's rows: titles, section headers marked #. */
	private static String rows(Activity activity)
	{
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listview)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
		{
			UItem uItem = (UItem) adapter.getItem(i);
			// A listing row is a section header and shows as # followed by its section title.
			sb.append(sb.length() == 0 ? "" : ", ").append(uItem.isListing() ? "#" + uItem.getSectionTitle() : uItem.getListTitle());
		}
		return "[" + sb + "]";
	}

	/**
	 * Matches drawer rows by getTitle and list rows by getListTitle; returns -1 when no row
	 * matches.
	 */
	static int row(ListView listView, String szTitle)
	{
		for (int i = 0; i < listView.getCount(); i++)
		{
			Object o = listView.getItemAtPosition(i);
			if (o instanceof UDrawerItem && szTitle.equals(((UDrawerItem) o).getTitle()))
				return i;
			if (o instanceof UItem && szTitle.equals(((UItem) o).getListTitle()))
				return i;
		}
		return -1;
	}
}
