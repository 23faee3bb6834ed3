/*
 * Checks how ActivitySubTab reacts to a local broadcast with action MVSURLEntitiesBroadcast once
 * its first list is on screen. With extras, the broadcast sets the action bar title and subtitle
 * from Name and SubT and reloads the visible tab after applying the URL entities. With no extras
 * at all, the activity finishes with RESULT_OK and a Loop extra set to true. launchAndWait gives
 * both tests the same starting point: the launcher's app with Lighthouse showing.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UHost;
import stubs.UStubServer;

/** Job 22: another screen changes the title and URL entities through "MVSURLEntitiesBroadcast". */
@RunWith(RobolectricTestRunner.class)
public class ActivitySubTabBroadcastTest
{
	@Rule
	public final UStubServer m_server = new UStubServer(null);

	@Test
	public void broadcastChangesTheTitleAndReloadsTheVisibleTabWithTheNewEntities()
	{
		Activity activity = launchAndWait();
		// URLEntities_count says how many URLEntityN extras are read; each holds a text and its
		// replacement split at ';', so list.xml;sublist.xml turns the tab's list link into
		// /sublist.xml.
		Intent update = new Intent("MVSURLEntitiesBroadcast").putExtra("Name", "Harbour watch").putExtra("SubT", "Low tide")
			.putExtra("URLEntities_count", 2).putExtra("URLEntity0", "FLOCK;").putExtra("URLEntity1", "list.xml;sublist.xml");
		// an entity whose value is empty is skipped
		LocalBroadcastManager.getInstance(activity).sendBroadcast(update);
		// Nightingale appears only in the reloaded list; Lighthouse being gone shows the old rows
		// were replaced rather than kept.
		assertTrue(UHost.waitFor(() -> UHost.screenText(activity.getWindow().getDecorView()).contains("Nightingale"), 20000));
		assertFalse(UHost.screenText(activity.getWindow().getDecorView()).contains("Lighthouse"));
		assertTrue(m_server.getRequests().contains("/sublist.xml"));
		assertEquals("Harbour watch", activity.getActionBar().getTitle().toString());
		assertEquals("Low tide", activity.getActionBar().getSubtitle().toString());
	}

	@Test
	public void broadcastWithoutExtrasAsksTheCallerToRestart()
	{
		Activity activity = launchAndWait();
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("MVSURLEntitiesBroadcast"));
		// The finish happens on the main looper after delivery, so it is polled rather than
		// checked at once.
		assertTrue(UHost.waitFor(() -> activity.isFinishing(), 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("Loop", false));
	}

	private static Activity launchAndWait()
	{
		Activity activity = UHost.launch().get();
		// Lighthouse on screen means the first list has loaded, so a broadcast sent afterwards
		// acts on a built screen.
		assertTrue(UHost.waitFor(() -> UHost.screenText(activity.getWindow().getDecorView()).contains("Lighthouse"), 20000));
		return activity;
	}
}
