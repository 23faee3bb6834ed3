/*
 * Robolectric tests of the promo screen that the tabs screen starts first for an app whose
 * definition, served from pub_app.xml, has a pub entry. showPicture starts that screen and waits
 * until its image has been loaded from the stub server, and nextStarted polls an activity for the
 * next intent it started. The sign-in screen is requested only after the promo's result has been
 * fed back to the tabs screen.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UHost;
import stubs.UStubServer;

/** Job 18: the promotional picture of an app with <pub>, shown before the sign-in check. */
@RunWith(RobolectricTestRunner.class)
public class ActivityPubTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("pub_app.xml");

	@Test
	public void promoShowsThePictureClosesByItselfThenTheSignInCheckRuns()
	{
		Activity subTab = UHost.launch().get();
		Intent request = nextStarted(subTab);
		// The promo request carries the picture address taken from the definition.
		assertEquals(m_server.getBase() + "/icon.png", request.getStringExtra("Pict"));
		Activity pub = showPicture(request);
		// While the promo is up, the tabs screen has not started anything else yet.
		assertNull(shadowOf(subTab).peekNextStartedActivity());

		assertTrue(UHost.waitFor(() -> pub.isFinishing(), 10000));
		// A canceled result with no data is enough for the tabs screen to go on to sign-in.
		shadowOf(subTab).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(ActivityLogin.class.getName(), nextStarted(subTab).getComponent().getClassName());
	}

	@Test
	public void tapOnThePictureOpensItsLinkInTheBrowser()
	{
		Activity pub = showPicture(nextStarted(UHost.launch().get()));
		pub.findViewById(R.id.pict).performClick();
		// A tap closes the promo at once and opens the web screen on the promo link.
		assertTrue(pub.isFinishing());
		Intent web = shadowOf(pub).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), web.getComponent().getClassName());
		assertEquals(m_server.getBase() + "/page.html?promo=1", web.getStringExtra("Link"));
	}

	@Test
	public void aPictureNotYetCachedIsFetchedOffTheUiThread()
	{
		Activity pub = showPicture(nextStarted(UHost.launch().get()));
		ImageView view = new ImageView(pub);
		// The size query makes an address that has not been loaded yet, so displayImage returns
		// null at once and the drawable arrives later.
		assertNull(new UImageLoader(pub).displayImage(m_server.getBase() + "/icon.png?size=2", view, true, null));
		assertTrue(UHost.waitFor(() -> view.getDrawable() != null, 10000));
	}

	/** Starts the promo screen and waits for its picture. */
	private Activity showPicture(Intent request)
	{
		assertEquals(ActivityPub.class.getName(), request.getComponent().getClassName());
		Activity pub = UHost.start(request).get();
		ImageView pict = (ImageView) pub.findViewById(R.id.pict);
		assertTrue(UHost.waitFor(() -> pict.getDrawable() != null, 10000));
		// The server's request log shows the picture came from it.
		assertTrue(m_server.getRequests().contains("/icon.png"));
		return pub;
	}

	private static Intent nextStarted(Activity activity)
	{
		assertTrue(UHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
		return shadowOf(activity).getNextStartedActivity();
	}
}
