/*
 * Robolectric tests of the web tab. openWebTab launches the app from the stub server, waits for
 * two tabs and selects the second. The tests then inspect the WebView's shadow: the URL it loaded,
 * its client, its long-click listener and its chrome client. One test serves noset_app.xml as the
 * app channel to reach the error page instead.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.UHost;
import stubs.UStubServer;

/** Jobs 4 and 5 on a web tab: its page through UWebViewClient, the error page, stop / refresh. */
@RunWith(RobolectricTestRunner.class)
public class FragmentHtmlTabTest
{
	@Rule
	public final UStubServer m_server = new UStubServer(null);

	@Test
	public void webTabLoadsItsLinkAndALongClickSendsTheNextLinkOutside()
	{
		Activity activity = openWebTab();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		// The tab loads page.html with no system parameter, unlike the drawer and list links.
		assertEquals(m_server.getBase() + "/page.html", shadowOf(webView).getLastLoadedUrl());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		assertTrue(client instanceof UWebViewClient);
		String szNext = m_server.getBase() + "/page.html?next=1";
		// Before any long press, a link stays inside the WebView: shouldOverrideUrlLoading returns
		// false and no activity starts.
		assertFalse(client.shouldOverrideUrlLoading(webView, szNext));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Robolectric's WebView has no engine to turn a long press into performLongClick: its listener gets it directly.
		shadowOf(webView).getOnLongClickListener().onLongClick(webView);
		// After one long press, the next link goes outside as an ACTION_VIEW intent on the same
		// URL. The third call returns false again, showing that a long press covers a single link
		// only.
		assertTrue(client.shouldOverrideUrlLoading(webView, szNext));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(szNext, outside.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView, szNext));
	}

	@Test
	public void webTabShowsTheErrorPageWhenItsURLSettingIsMissing()
	{
		m_server.serve("/app.xml", "noset_app.xml");
		Activity activity = UHost.launch().get();
		// The wait is on loadDataWithBaseURL rather than a loaded URL, because the error page is
		// inline HTML rather than a fetched page.
		assertTrue(UHost.waitFor(() -> activity.findViewById(R.id.webview) != null
			&& shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() != null, 20000));

		String szPage = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		// The page text carries both error strings from the app's resources.
		assertTrue(szPage.contains(activity.getString(R.string.xml_eripd)));
		assertTrue(szPage.contains(activity.getString(R.string.xml_ipdmo)));
		// The page refers to the warning picture by its file name.
		assertTrue(szPage.contains("ic_default_warn.png"));
	}

	@Test
	public void stopAndRefreshOnTheWebTab()
	{
		// Robolectric's WebView never reports the page finished, so the tab is still loading.
		ActivitySubTab activity = openWebTab();
		WebView webView = (WebView) activity.findViewById(R.id.webview);
		assertTrue(activity.isLoading());

		// Menu item 0 toggles the load. While loading, it stops; when stopped, it reloads the same
		// URL. That is why the second click sets isLoading back to true and page.html is loaded
		// again.
		shadowOf(activity).clickMenuItem(0);
		assertFalse(activity.isLoading());

		shadowOf(activity).clickMenuItem(0);
		assertTrue(activity.isLoading());
		assertEquals(m_server.getBase() + "/page.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void aPageAskingForTheLocationGetsItOnlyWhenTheUserAllows()
	{
		WebView webView = (WebView) openWebTab().findViewById(R.id.webview);
		List<Boolean> arAllowed = new ArrayList<Boolean>();
		// The callback records each bAllow it receives. Nothing is recorded until the dialog is
		// answered, so the answer waits for the user.
		shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(m_server.getBase(), (szOrigin, bAllow, bRetain) -> arAllowed.add(bAllow));
		assertTrue(arAllowed.isEmpty());
		// The positive button grants access. idle runs any posted work before the recorded answers
		// are checked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		assertEquals(Arrays.asList(true), arAllowed);
	}

	/** Launches the app and selects its web tab (Gazette) as a user does. */
	private ActivitySubTab openWebTab()
	{
		ActivitySubTab activity = (ActivitySubTab) UHost.launch().get();
		// There must be exactly two tabs; index 1 is the web tab, and selecting it creates the
		// WebView.
		assertTrue(UHost.waitFor(() -> activity.getActionBar().getTabCount() == 2, 20000));
		activity.getActionBar().getTabAt(1).select();
		UHost.idle();
		return activity;
	}
}
