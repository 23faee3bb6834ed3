/*
 * Checks both routes to the about page of the app defined by the stub server's menu_app.xml. When
 * the launcher starts the tabs, the route is the second-to-last drawer row. When ActivitySubTab is
 * started directly with a Link and a Name, it is options item 1. Each test clicks its route and
 * hands the next started intent to assertAboutPage, which requires ActivityWeb with the about link
 * and a head built from the app name.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.UHost;
import stubs.UStubServer;

/** Job 17: the about page (<a_propos>) in ActivityWeb, from the drawer row or the menu (id 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class ActivitySubTabAboutTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("menu_app.xml");

	@Test
	public void drawerAboutRowOpensTheAboutPage()
	{
		Activity subTab = UHost.launch().get();
		// The tabs and the drawer adapter both come from the loaded definition, so the drawer is
		// used only after both have appeared.
		assertTrue(UHost.waitFor(() -> subTab.getActionBar().getTabCount() > 0
			&& ((ListView) subTab.findViewById(R.id.left_drawer)).getAdapter() != null, 20000));
		ListView drawer = (ListView) subTab.findViewById(R.id.left_drawer);
		((DrawerLayout) subTab.findViewById(R.id.drawer_layout)).openDrawer(drawer);
		// Rows are laid out after the drawer opens; waiting until every adapter row has a child
		// view makes child index and adapter position match.
		assertTrue(UHost.waitFor(() -> drawer.getChildCount() == drawer.getAdapter().getCount(), 5000));
		// The about row sits second from the end: with 5 rows, nRow is 3.
		int nRow = drawer.getChildCount() - 2;
		assertEquals(subTab.getString(R.string.drawer_abot),
			((TextView) drawer.getChildAt(nRow).findViewById(R.id.drawer_item_title)).getText().toString());
		// The launcher asks the drawer row, so the menu has no about item.
		assertNull(ActivitySubTabSignOutTest.optionsMenu(subTab).findItem(1));

		// The view, the position and the id passed are all nRow.
		drawer.performItemClick(drawer.getChildAt(nRow), nRow, nRow);
		assertAboutPage(shadowOf(subTab).getNextStartedActivity());
	}

	@Test
	public void menuAboutItemOpensTheAboutPage()
	{
		// Started without the launcher, so the activity offers the about entry as menu item 1
		// instead of a drawer row.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySubTab.class)
			.putExtra("Link", m_server.getBase() + "/app.xml").putExtra("Name", "Quillon");
		Activity subTab = UHost.start(intent).get();
		assertTrue(UHost.waitFor(() -> subTab.getActionBar().getTabCount() > 0, 20000));
		assertEquals(subTab.getString(R.string.menu_about), ActivitySubTabSignOutTest.optionsMenu(subTab).findItem(1).getTitle());

		shadowOf(subTab).clickMenuItem(1);
		assertAboutPage(shadowOf(subTab).getNextStartedActivity());
	}

	private void assertAboutPage(Intent intent)
	{
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		// In both routes the about link is the server base plus /page.html?about=1, and the head
		// is "About " followed by the app name Quillon.
		assertEquals(m_server.getBase() + "/page.html?about=1", intent.getStringExtra("Link"));
		assertEquals("About Quillon", intent.getStringExtra("Head"));
	}
}
