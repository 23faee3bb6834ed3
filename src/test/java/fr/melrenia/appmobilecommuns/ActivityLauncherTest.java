/*
 * Starts the app through UHost.launch with UStubServer serving its default content and checks the
 * screen built from it: a row showing Lighthouse, the action bar title and its two tabs in order,
 * and /app.xml as the first request.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest
{
	@Rule
	public final UStubServer m_server = new UStubServer(null);

	@Test
	public void launcherOpensTheServedAppWithItsTabsAndRows()
	{
		Activity activity = UHost.launch().get();
		// Waits up to twenty seconds for the served text to appear anywhere in the window.
		assertTrue(UHost.waitFor(() -> UHost.screenText(activity.getWindow().getDecorView()).contains("Lighthouse"), 20000));
		assertEquals("Quillon", activity.getActionBar().getTitle().toString());
		assertEquals(2, activity.getActionBar().getTabCount());
		assertEquals("Almanac", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Gazette", activity.getActionBar().getTabAt(1).getText());
		assertTrue(m_server.getRequests().get(0).startsWith("/app.xml"));
	}
}
