package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest
{
	private UStubServer m_server;

	@Before
	public void setUp() throws Exception
	{
		m_server = UStubServer.start();
		UHost.setConnection("127.0.0.1", "" + m_server.getPort());
	}

	@After
	public void tearDown()
	{
		m_server.stop();
	}

	@Test
	public void launcherOpensTheServedAppWithItsTabsAndRows()
	{
		Activity activity = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> UHost.screenText(activity.getWindow().getDecorView()).contains("Lighthouse"), 20000));
		assertEquals("Quillon", activity.getActionBar().getTitle().toString());
		assertEquals(2, activity.getActionBar().getTabCount());
		assertEquals("Almanac", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Gazette", activity.getActionBar().getTabAt(1).getText());
		assertTrue(m_server.getRequests().get(0).startsWith("/app.xml"));
	}
}
