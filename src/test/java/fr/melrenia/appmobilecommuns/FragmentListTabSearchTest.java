/*
 * Robolectric test of the search action on a list tab whose /tab.xml is served from search.xml.
 * openSearch builds the options menu by calling the activity's panel callbacks on a RoboMenu and
 * selects item 21. It then returns the EditText found by walking the dialog's view tree. The test
 * fills in the word, presses the positive button, and checks the filtered rows, the word_filter
 * request and the saved RESEARCH preference.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class FragmentListTabSearchTest
{
	@Rule
	public final UStubServer m_server = new UStubServer("pantry_app.xml");

	@Before
	public void setUp() throws Exception
	{
		m_server.serve("/tab.xml", "search.xml");
	}

	@Test
	public void searchItemSendsTheWordAndShowsTheFilteredRows()
	{
		Activity activity = UHost.launch().get();
		// The unfiltered list, which includes Banana, must show first, so the search starts from a
		// loaded tab.
		assertTrue(UHost.waitFor(() -> listText(activity).contains("Banana"), 20000));
		EditText editText = openSearch(activity);
		// The field starts empty because no word has been saved yet.
		assertEquals("", editText.getText().toString());
		editText.setText("ap");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Both conditions are needed. Banana gone could mean an empty list, and Apricot present
		// could still be the unfiltered list.
		assertTrue(UHost.waitFor(() -> !listText(activity).contains("Banana") && listText(activity).contains("Apricot"), 20000));
		assertTrue(listText(activity).contains("Apple"));
		assertTrue(listText(activity).contains("Grape"));
		assertTrue(m_server.getRequests().contains("/tab.xml?word_filter=ap"));
		// The word is stored in the default shared preferences under RESEARCH. The next dialog's
		// field then starts with this word.
		assertEquals("ap", PreferenceManager.getDefaultSharedPreferences(activity).getString("RESEARCH", ""));

		// The next search starts from the remembered word.
		assertEquals("ap", openSearch(activity).getText().toString());
	}

	private static String listText(Activity activity)
	{
		View listView = activity.findViewById(R.id.listview);
		// Returns "" while the list view does not exist yet, so waitFor can keep polling without a
		// null failure.
		return listView == null ? "" : UHost.screenText(listView);
	}

	/** Builds the options menu as the window does, taps its search item and returns the search dialog's field. */
	private static EditText openSearch(Activity activity)
	{
		Menu menu = new RoboMenu(activity);
		// Creating and then preparing the panel mirrors the window's order. The enabled check
		// reads the item after both steps.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		// Looks the item up by id 21; assertNotNull fails if the menu has no such item.
		MenuItem searchItem = menu.findItem(21);
		assertNotNull(searchItem);
		assertTrue(searchItem.isEnabled());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, searchItem);
		UHost.idle();
		// The newest dialog shown, cast to AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return findEditText(dialog.getWindow().getDecorView());
	}

	private static EditText findEditText(View view)
	{
		// Depth-first search that returns the first EditText found, or null when the tree holds
		// none.
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				EditText editText = findEditText(((ViewGroup) view).getChildAt(i));
				if (editText != null)
					return editText;
			}
		return null;
	}
}
