/*
 * Checks that the tab list request carries the phone's position and that menu item 22 turns this
 * off and on. GPS is enabled in the shadow LocationManager before launch. giveLocation waits for
 * the activity's location listener, feeds it a fix and waits for a /tab.xml request with the
 * coordinates. lastListRequest reads the newest such request from the stub server's log. menu()
 * rebuilds the options menu through the panel calls so each check sees the item's current title,
 * visibility and enabled state, and tapLocate selects the item once the list has finished loading.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySubTabLocationTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("locate_app.xml");
	private Activity m_activity;

	@Before
	public void setUp() throws Exception
	{
		// Served before launch, so the tab's list comes from located.xml.
		m_server.serve("/tab.xml", "located.xml");
		// A phone with its GPS on.
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	@Test
	public void listRequestCarriesTheLocationAndTheLocateItemTurnsItOffAndOn()
	{
		m_activity = UHost.launch().get();
		giveLocation();
		assertTrue(UHost.waitFor(() -> UHost.screenText(m_activity.findViewById(R.id.listview)).contains("Harbour"), 20000));
		// While location is on, the item's title offers to turn it off.
		MenuItem locateItem = menu().findItem(22);
		assertTrue(locateItem.isVisible());
		assertEquals(m_activity.getString(R.string.menu_location_disable), locateItem.getTitle().toString());

		// hidden while the drawer is open, offered again once it is closed
		DrawerLayout drawerLayout = (DrawerLayout) m_activity.findViewById(R.id.drawer_layout);
		// With animation off the drawer opens and closes at once; the same item object then
		// changes visibility without menu() being called again.
		drawerLayout.openDrawer(m_activity.findViewById(R.id.left_drawer), false);
		assertTrue(drawerLayout.isDrawerOpen(m_activity.findViewById(R.id.left_drawer)));
		assertFalse(locateItem.isVisible());
		drawerLayout.closeDrawer(m_activity.findViewById(R.id.left_drawer), false);
		assertTrue(locateItem.isVisible());

		tapLocate();
		// Turning location off reloads the list, and the newest /tab.xml request no longer carries
		// coordinates; the toast and the item title then report the off state.
		assertTrue(UHost.waitFor(() -> !lastListRequest().contains("latitude="), 20000));
		assertEquals(m_activity.getString(R.string.toast_location_disabled), ShadowToast.getTextOfLatestToast());
		assertEquals(m_activity.getString(R.string.menu_location_enable), menu().findItem(22).getTitle().toString());

		// Turning it back on registers a listener again, which giveLocation waits for before
		// sending a new fix.
		tapLocate();
		giveLocation();

		// Off again after it was turned back on.
		tapLocate();
		assertTrue(UHost.waitFor(() -> !lastListRequest().contains("latitude="), 20000));
	}

	/** Waits for the program to ask the location manager, gives it a fix and waits for the list request that carries it. */
	private void giveLocation()
	{
		LocationManager locationManager = (LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE);
		// A fix can only be delivered once the activity has registered a listener.
		assertTrue(UHost.waitFor(() -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty(), 20000));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.75);
		location.setLongitude(4.85);
		location.setTime(System.currentTimeMillis());
		shadowOf(locationManager).simulateLocation(location);
		// The query must carry the fix in exactly this form, latitude=45.75&longitude=4.85.
		assertTrue(UHost.waitFor(() -> lastListRequest().contains("latitude=45.75&longitude=4.85"), 20000));
	}

	private String lastListRequest()
	{
		List<String> arRequests = m_server.getRequests();
		synchronized (arRequests)
		{
			// Scanning from the end gives the newest list request, query included.
			for (int i = arRequests.size() - 1; i >= 0; i--)
				if (arRequests.get(i).startsWith("/tab.xml"))
					return arRequests.get(i);
		}
		// With no list request yet the result is empty, which a "latitude=" absence check would
		// accept. Those checks therefore only run after a request with coordinates has been
		// recorded.
		return "";
	}

	/** The options menu as the window builds it. */
	private Menu menu()
	{
		Menu menu = new RoboMenu(m_activity);
		// A fresh menu built through both panel calls, with a null view for prepare, shows the
		// item state the activity sets at that moment.
		m_activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		m_activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private void tapLocate()
	{
		// The item is greyed while the list loads.
		assertTrue(UHost.waitFor(() -> menu().findItem(22).isEnabled(), 20000));
		// UHost.idle runs the work the selection posts, so the toast and the reload are under way
		// before the caller checks them.
		m_activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(22));
		UHost.idle();
	}
}
