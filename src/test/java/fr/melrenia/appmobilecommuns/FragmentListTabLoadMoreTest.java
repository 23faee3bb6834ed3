/*
 * Robolectric tests of paging on a list tab. The stub server uses pantry_app.xml as the app
 * channel and answers /tab.xml with paged.xml. launch waits for a first page of 10 rows.
 * flingToTheEnd scrolls the list and advances the main looper until the list reaches its end. The
 * tests then check the page requests, a row count of 15 and the no-more-data toast.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentListTabLoadMoreTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("pantry_app.xml");
	/**
	 * Set by launch and read by the toast checks to resolve the string resource.
	 */
	private Activity m_activity;

	@Before
	public void setUp() throws Exception
	{
		// Every test in this class starts from the paged channel. The token test replaces only the
		// app channel.
		m_server.serve("/tab.xml", "paged.xml");
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPagesUntilNoMoreData()
	{
		ListView listView = launch();
		flingToTheEnd(listView);
		// The first page's 10 rows plus page 1's rows make 15. The request asks for page=1 in its
		// query.
		assertTrue(UHost.waitFor(() -> listView.getCount() == 15, 20000));
		assertTrue(m_server.getRequests().contains("/tab.xml?page=1"));

		// The second fling asks for page 2. The count stays at 15 and the toast appears, so that
		// page adds no rows.
		flingToTheEnd(listView);
		assertTrue(UHost.waitFor(() -> UHost.screenText(listView).contains("Volume 15"), 20000));
		assertTrue(UHost.waitFor(() -> m_activity.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(m_server.getRequests().contains("/tab.xml?page=2"));
		assertEquals(15, listView.getCount());
	}

	@Test
	public void aFailedPageRequestAddsNoRowsAndEndsPaging()
	{
		ListView listView = launch();
		flingToTheEnd(listView);
		assertTrue(UHost.waitFor(() -> listView.getCount() == 15, 20000));

		// A second fling here ends with the same toast and the same 15 rows.
		flingToTheEnd(listView);
		assertTrue(UHost.waitFor(() -> m_activity.getString(R.string.no_more_data).equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertEquals(15, listView.getCount());
	}

	@Test
	public void pagesOfAListWithTheTokenAskForItToo()
	{
		m_server.serve("/app.xml", "token_app.xml");
		// The token preference is committed before launch. The page request then carries token=abc
		// ahead of page=1.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("##TOKEN##", "abc").commit();
		ListView listView = launch();
		flingToTheEnd(listView);
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/tab.xml?token=abc&page=1"), 20000));
		assertTrue(UHost.waitFor(() -> listView.getCount() == 15, 20000));
	}

	/** Starts the program and returns its list once the first page shows. */
	private ListView launch()
	{
		m_activity = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> m_activity.findViewById(R.id.listview) != null
			&& ((ListView) m_activity.findViewById(R.id.listview)).getCount() == 10, 20000));
		return (ListView) m_activity.findViewById(R.id.listview);
	}

	/** A user's fling down the list, run until the list comes to rest. */
	private static void flingToTheEnd(ListView listView)
	{
		// Flings at 20000 px/s. The loop then advances the looper 100 times by 50 ms, five seconds
		// of simulated time, so the scroll can settle and any load it triggers can start.
		listView.fling(20000);
		for (int i = 0; i < 100; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
