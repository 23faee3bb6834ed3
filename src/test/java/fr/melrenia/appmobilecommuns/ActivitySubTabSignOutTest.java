package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import stubs.UHost;
import stubs.UStubServer;

/**
 * Job 12: sign-out calls the logout URL with the sign-in's session cookie and comes back to the
 * sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivitySubTabSignOutTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("auth_app.xml");

	@Test
	public void drawerSignOutRowEndsTheSessionAndReturnsToSignIn()
	{
		Activity subTab = UHost.launch().get();
		signIn(subTab, ActivityLoginTest.nextLogin(subTab));
		assertTrue(UHost.waitFor(() -> ((ListView) subTab.findViewById(R.id.left_drawer)).getAdapter() != null, 20000));
		ListView drawer = (ListView) subTab.findViewById(R.id.left_drawer);
		((DrawerLayout) subTab.findViewById(R.id.drawer_layout)).openDrawer(drawer);
		assertTrue(UHost.waitFor(() -> drawer.getChildCount() > 0, 5000));
		TextView row = (TextView) drawer.getChildAt(0).findViewById(R.id.drawer_item_title);
		assertEquals(subTab.getString(R.string.menu_disconnect), row.getText().toString());
		assertEquals(1, m_server.getSessions().size());

		drawer.performItemClick(drawer.getChildAt(0), 0, 0);
		Intent login = ActivityLoginTest.nextLogin(subTab);
		assertTrue(login.getBooleanExtra("Show", false));
		assertTrue(m_server.getSessions().isEmpty());
		assertTrue(m_server.getRequests().contains("/logout"));
		assertNull(ShadowToast.getTextOfLatestToast());

		// signing in again on that screen brings the tabs and their rows back
		signIn(subTab, login);
		assertTrue(UHost.waitFor(() -> UHost.screenText(subTab.getWindow().getDecorView()).contains("Lighthouse"), 20000));
	}

	@Test
	public void menuSignOutTheServerRefusesShowsTheFailureAndStillReturnsToSignIn()
	{
		// A caller without the drawer's sign-out row gets the menu item (id 23).
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySubTab.class)
			.putExtra("Link", m_server.getBase() + "/app.xml").putExtra("Name", "Quillon");
		Activity subTab = UHost.start(intent).get();
		signIn(subTab, ActivityLoginTest.nextLogin(subTab));
		assertEquals(subTab.getString(R.string.menu_disconnect), optionsMenu(subTab).findItem(23).getTitle());
		// The back end has ended the session meanwhile.
		m_server.getSessions().clear();

		shadowOf(subTab).clickMenuItem(23);
		ActivityLoginTest.nextLogin(subTab);
		assertTrue(m_server.getRequests().contains("/logout"));
		assertEquals(subTab.getString(R.string.toast_disconnect_failure), ShadowToast.getTextOfLatestToast());
	}

	/** The options menu as the window asks the activity for it. */
	static Menu optionsMenu(Activity activity)
	{
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Signs in as ada on the screen the app asked for and brings its result back to the tabs. */
	private void signIn(Activity subTab, Intent request)
	{
		Activity login = UHost.start(request).get();
		ActivityLoginTest.type(login, "ada", "lovelace");
		shadowOf(subTab).receiveResult(request, Activity.RESULT_OK, ActivityLoginTest.waitForResult(login));
		assertTrue(UHost.waitFor(() -> subTab.getActionBar().getTabCount() > 0, 20000));
	}
}
