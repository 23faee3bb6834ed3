/*
 * Robolectric test of a list tab whose pager.xml channel puts a three-page picture pager above the
 * rows. The test waits for the captions and reads which indicator dot is filled by drawing the
 * indicator onto a recording Canvas. It then waits for the automatic swipe, taps the pager, and
 * checks that the started ActivityWeb link matches the current page.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentListTabPagerTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("pantry_app.xml");

	@Before
	public void setUp() throws Exception
	{
		m_server.serve("/tab.xml", "pager.xml");
	}

	@Test
	public void pagerShowsCaptionsSwipesByItselfAndATapOpensThePageLink()
	{
		Activity activity = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> activity.findViewById(R.id.view_pager) != null
			&& UHost.screenText(activity.findViewById(R.id.listview)).contains("Dune"), 20000));
		assertTrue(UHost.screenText(activity.findViewById(R.id.listview)).contains("Compass"));
		ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
		UCirclePageIndicator indicator = (UCirclePageIndicator) activity.findViewById(R.id.indicator);
		// Three pages, matching the three links dune, reef and glacier expected after the tap.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(0, filledDot(indicator));

		// autoswipe="1": the next page comes within a second or so, and the dot follows.
		assertTrue(UHost.waitFor(() -> pager.getCurrentItem() == 1, 10000));
		assertEquals(1, filledDot(indicator));
		assertTrue(UHost.waitFor(() -> UHost.screenText(pager).contains("Reef"), 10000));

		tap(pager);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ActivityWeb.class.getName(), intent.getComponent().getClassName());
		String[] aszLinks = { "dune", "reef", "glacier" };
		// The current item indexes aszLinks, so the check follows whichever page is showing when
		// the link is read.
		assertEquals(m_server.getBase() + "/page.html?p=" + aszLinks[pager.getCurrentItem()], intent.getStringExtra("Link"));
	}

	/** Index of the dot the indicator fills, -1 when none. */
	private static int filledDot(UCirclePageIndicator indicator)
	{
		final List<Paint.Style> arStyles = new ArrayList<Paint.Style>();
		// The anonymous Canvas overrides only drawCircle. Each circle's paint style is recorded
		// and nothing is actually drawn.
		indicator.draw(new Canvas()
		{
			@Override
			public void drawCircle(float fX, float fY, float fRadius, Paint paint)
			{
				arStyles.add(paint.getStyle());
			}
		});
		// Each dot is stroked; the current one is filled first.
		int nDot = 0;
		// Returns how many circles came before the first FILL. For example, STROKE, FILL, STROKE,
		// STROKE means the second dot is current, so 1 is returned.
		for (Paint.Style style : arStyles)
		{
			if (style == Paint.Style.FILL)
				return nDot;
			nDot++;
		}
		return -1;
	}

	/** A finger down and up on the pager, then the double-tap wait that confirms a single tap. */
	private static void tap(ViewPager pager)
	{
		// Both events share the same down time. The up event comes 50 ms later, so the pair reads
		// as a quick tap.
		long lNow = SystemClock.uptimeMillis();
		float fX = pager.getWidth() / 2f, fY = pager.getHeight() / 2f;
		pager.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow, MotionEvent.ACTION_DOWN, fX, fY, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(lNow, lNow + 50, MotionEvent.ACTION_UP, fX, fY, 0));
		// Advances 500 ms of looper time. The started intent is read right after this helper
		// returns, so the delay must cover the single-tap confirmation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}
}
