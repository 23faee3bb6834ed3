/*
 * Robolectric tests of the side drawer on a 360 by 900 dp screen, served by a stub server whose
 * app channel is menu_app.xml. The first two tests start an activity and pass it to openDrawer,
 * which waits until the action bar has tabs and the drawer list has an adapter, then opens the
 * drawer. titles reads each row's caption, and click taps a row by its position and returns the
 * intent that the tap started. The third test drives UDrawerListAdapter on its own, reusing one
 * row view to check that the counter follows the item's visibility flag.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UHost;
import stubs.UStubServer;

/** Job 10: the side drawer built from the served menu channel and the launcher's fixed rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class DrawerTest
{
	/**
	 * The rule gives each test its own stub server. getBase() prefixes every expected link, and
	 * getRequests() records the paths that were asked for.
	 */
	@Rule
	public final UStubServer m_server = new UStubServer("menu_app.xml");

	@Test
	public void menuChannelAndFixedRowsFillTheDrawerAndEachRowRunsItsAction()
	{
		Activity activity = UHost.launch().get();
		ListView drawer = openDrawer(activity);
		// The launcher asks all four fixed rows; this app has no sign-in, so no sign-out row.
		assertEquals(List.of("Reading", "Almanac home", "Tide table", "Marmalade list", "Harbour app", "More",
			"Our other apps", "", "Settings", "About", "Rate this app"), titles(drawer));
		// The action bar title matches row 1. The next line checks that row 0 is a heading that
		// cannot be clicked.
		assertEquals("Almanac home", activity.getActionBar().getTitle().toString());
		assertFalse(drawer.getAdapter().isEnabled(0));
		// A picto link is the row's icon; a picto with couleur= paints the row's colour strip.
		ImageView icon = (ImageView) drawer.getChildAt(1).findViewById(R.id.drawer_item_icon);
		// The picture is fetched, so the test waits for the drawable to arrive instead of checking
		// it as soon as the drawer opens.
		assertTrue(UHost.waitFor(() -> icon.getDrawable() != null, 10000));
		assertEquals(View.VISIBLE, icon.getVisibility());
		View strip = drawer.getChildAt(2).findViewById(R.id.drawer_item_color);
		// The strip's background must be a plain ColorDrawable; if the row paints it some other
		// way, the cast fails the test.
		assertEquals(0xFFAA2200, ((ColorDrawable) strip.getBackground()).getColor());
		// No row shows a counter.
		for (int i = 0; i < drawer.getChildCount(); i++)
		{
			View counter = drawer.getChildAt(i).findViewById(R.id.drawer_item_counter);
			// A row layout without a counter view passes, and so does one whose counter is gone.
			assertTrue(counter == null || counter.getVisibility() == View.GONE);
		}

		// Positions follow the titles list: 2 is "Tide table", 3 is "Marmalade list", 6 is "Our
		// other apps", 8 is "Settings" and 10 is "Rate this app". Position 7 is the blank
		// separator row.
		Intent web = click(activity, drawer, 2);
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		// The web row's link gets ?system=android appended. Its Head extra, "Tides", differs from
		// the row title "Tide table".
		assertEquals(m_server.getBase() + "/page.html?system=android", web.getStringExtra("Link"));
		assertEquals("Tides", web.getStringExtra("Head"));
		Intent list = click(activity, drawer, 3);
		assertEquals(ActivityList.class.getName(), list.getComponent().getClassName());
		// The list row passes its link unchanged, with no system parameter added.
		assertEquals(m_server.getBase() + "/sublist.xml", list.getStringExtra("Link"));
		Intent store = click(activity, drawer, 6);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=fr.melrenia.appmobilecommuns", store.getDataString());
		assertEquals(ActivitySettings.class.getName(), click(activity, drawer, 8).getComponent().getClassName());
		assertEquals("market://details?id=fr.melrenia.appmobilecommuns", click(activity, drawer, 10).getDataString());

		// tC 300 loads its link in this activity.
		assertNull(click(activity, drawer, 4));
		// Tapping the Harbour row starts no activity. The same activity loads the harbour channel
		// instead, so its tabs change to two with "Moorings" first, and the wait allows 20 s for
		// the fetch.
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() == 2
			&& "Moorings".equals(activity.getActionBar().getTabAt(0).getText()), 20000));
		// The harbour_app.xml request carries system=android, just as the web link did.
		assertTrue(m_server.getRequests().contains("/harbour_app.xml?system=android"));
		assertEquals("Harbour", activity.getActionBar().getTitle().toString());
	}

	@Test
	public void menuAloneGivesTheDrawerLayoutWithoutFixedRows()
	{
		// This test starts ActivitySubTab directly with Link and Name extras rather than through
		// the launcher. The expected titles stop at "Our other apps": there is no separator,
		// Settings, About or rating row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySubTab.class)
			.putExtra("Link", m_server.getBase() + "/app.xml").putExtra("Name", "Quillon");
		Activity activity = UHost.start(intent).get();
		ListView drawer = openDrawer(activity);
		assertEquals(List.of("Reading", "Almanac home", "Tide table", "Marmalade list", "Harbour app", "More",
			"Our other apps"), titles(drawer));
	}

	@Test
	public void counterShownAfterBeingHiddenAppearsWhenTheRowIsRedrawn()
	{
		// A standalone item whose counter text is "3"; the test checks that the counter starts
		// hidden. The adapter is built on the application context, with no activity involved.
		UDrawerItem item = new UDrawerItem("Inbox", "", "", 0, false, "3");
		UDrawerListAdapter adapter = new UDrawerListAdapter(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(item)));
		// A null convertView makes the adapter build a fresh row.
		View row = adapter.getView(0, null, null);
		TextView counter = (TextView) row.findViewById(R.id.drawer_item_counter);
		assertEquals(View.GONE, counter.getVisibility());

		item.setCounterVisibility(true);
		// Handing the same row back as convertView must return that same view. The counter
		// therefore has to be refreshed when a row is reused, not only when it is first built.
		assertEquals(row, adapter.getView(0, row, null));
		assertEquals(View.VISIBLE, counter.getVisibility());
		assertEquals("3", counter.getText().toString());
	}

	/** Waits for the app and its drawer, then opens the drawer as a swipe from the edge does. */
	private static ListView openDrawer(Activity activity)
	{
		// The conditions are evaluated in order, so getAdapter is only called once the list view
		// has been found.
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() > 0
			&& activity.findViewById(R.id.left_drawer) != null
			&& ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter() != null, 20000));
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer);
		// Until every adapter row has a child view, the getChildAt positions used by titles and
		// click would not line up with adapter positions.
		assertTrue(UHost.waitFor(() -> drawer.getChildCount() == drawer.getAdapter().getCount(), 5000));
		return drawer;
	}

	private static List<String> titles(ListView drawer)
	{
		// A row with no title view, such as the separator, yields an empty string. That is how ""
		// appears in the expected list.
		List<String> arTitles = new ArrayList<String>();
		for (int i = 0; i < drawer.getChildCount(); i++)
		{
			TextView title = (TextView) drawer.getChildAt(i).findViewById(R.id.drawer_item_title);
			arTitles.add(title == null ? "" : title.getText().toString());
		}
		return arTitles;
	}

	/** Taps a drawer row; returns the activity it started, or null. */
	private static Intent click(Activity activity, ListView drawer, int nPosition)
	{
		// The position is also passed as the item id. idle lets posted work run before the started
		// intent is read. getNextStartedActivity returns null when nothing was started and removes
		// the intent it returns.
		drawer.performItemClick(drawer.getChildAt(nPosition), nPosition, nPosition);
		UHost.idle();
		return shadowOf(activity).getNextStartedActivity();
	}
}
