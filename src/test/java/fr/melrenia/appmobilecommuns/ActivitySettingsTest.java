/*
 * Robolectric tests of the settings screen in four settings: the connection settings reached from
 * the app drawer, a preference screen of custom preferences, header mode with check box and switch
 * headers, and export, reset and import through the file browser. Helpers find the fragment in the
 * content view, click a preference's row as the list would, open and confirm a preference's
 * dialog, and search a view tree for the first view of a given type. UHost.idle runs pending
 * main-thread work after a step, so summaries and dialogs are current before they are asserted.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TimePicker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest
{
	/**
	 * The stub server here is built with no app definition name.
	 */
	@Rule
	public final UStubServer m_server = new UStubServer(null);

	@Test
	public void settingsEntryShowsLiveSummariesAndTheNextStartLoadsFromTheAddressSet() throws Exception
	{
		// A second server is started so that the address saved in settings can be checked through
		// the requests it receives; the finally block stops it even when an assertion fails.
		UStubServer other = UStubServer.start();
		try
		{
			Activity settings = openSettings();
			PreferenceFragment fragment = fragment(settings);
			// The address summary shows the value currently set.
			assertEquals("127.0.0.1", fragment.findPreference("pref_ip_address").getSummary());
			((ListPreference) fragment.findPreference("pref_connexion_type_list")).setValue("0");
			((EditTextPreference) fragment.findPreference("pref_ip_internal")).setText("127.0.0.1");
			((EditTextPreference) fragment.findPreference("pref_ip_internal_port")).setText("" + other.getPort());
			((EditTextPreference) fragment.findPreference("pref_password")).setText("secret");
			((EditTextPreference) fragment.findPreference("pref_username")).setText("ann");
			assertEquals("ann", fragment.findPreference("pref_username").getSummary());
			((EditTextPreference) fragment.findPreference("pref_username")).setText("");
			UHost.idle();
			assertEquals("Internal", fragment.findPreference("pref_connexion_type_list").getSummary());
			// The password summary shows asterisks in place of "secret", never the text itself.
			assertEquals("******", fragment.findPreference("pref_password").getSummary());
			assertEquals(settings.getString(R.string.pref_username_summary), fragment.findPreference("pref_username").getSummary());
			assertTrue(UHost.screenText(settings.getWindow().getDecorView()).contains("Internal"));
			// Finishing and relaunching makes the app start from the saved settings, so the first
			// request the second server gets must be for /app.xml.
			settings.finish();

			Activity again = UHost.launch().get();
			assertTrue(UHost.waitFor(() -> UHost.screenText(again.getWindow().getDecorView()).contains("Lighthouse"), 20000));
			assertTrue(other.getRequests().get(0).startsWith("/app.xml"));
		}
		finally
		{
			other.stop();
		}
	}

	@Test
	public void customPreferencesWorkInAPreferenceScreen()
	{
		Activity settings = UHost.start(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)
				.putExtra("Rxml", R.xml.example_settings)).get();
		UHost.idle();
		PreferenceFragment fragment = fragment(settings);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);

		// UCustomListPreference: its custom entry opens the formula dialog checked by UCalculator
		click(fragment, "pref_example_unit");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		UHost.idle();
		AlertDialog formula = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = find(formula.getWindow().getDecorView(), EditText.class);
		// "x*x+" ends on an operator, so the calculator rejects it.
		edit.setText("x*x+");
		formula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(settings.getString(R.string.equation_invalid), ShadowToast.getTextOfLatestToast());
		// The rejected part is selected: from 3 to 4 covers the trailing "+" of the four-character
		// text.
		assertEquals(3, edit.getSelectionStart());
		assertEquals(4, edit.getSelectionEnd());
		edit.setText("(x - 32) / 1.8");
		formula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A valid formula closes the dialog and is stored under pref_sensor_formula, not under the
		// preference's own key.
		assertFalse(formula.isShowing());
		assertEquals("(x - 32) / 1.8", prefs.getString("pref_sensor_formula", ""));
		assertEquals("(x - 32) / 1.8", fragment.findPreference("pref_example_unit").getSummary());

		// UImageListPreference: a picture a row, the chosen one becomes the preference's icon
		click(fragment, "pref_example_picture");
		ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Building row 1 straight from the adapter checks its picture without clicking it.
		View row = rows.getAdapter().getView(1, null, rows);
		assertEquals(R.drawable.ic_picto_1, shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		UHost.idle();
		Preference picture = fragment.findPreference("pref_example_picture");
		assertEquals("Fahrenheit", picture.getSummary());
		// Picking row 1 sets both the summary and the preference's icon, which must come from
		// ic_picto_1.
		assertEquals(R.drawable.ic_picto_1, shadowOf(picture.getIcon()).getCreatedFromResId());

		// UTimePickerDialogPreference: a time
		Dialog dialog = open(fragment, "pref_example_time");
		find(dialog.getWindow().getDecorView(), TimePicker.class).setHour(7);
		find(dialog.getWindow().getDecorView(), TimePicker.class).setMinute(45);
		apply(dialog);
		Calendar calendar = Calendar.getInstance();
		// The time is stored as milliseconds, and the calendar reads back hour and minute in the
		// default time zone.
		calendar.setTimeInMillis(prefs.getLong("pref_example_time", 0));
		assertEquals(7, calendar.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, calendar.get(Calendar.MINUTE));
		// The check only looks for "7:45" inside the summary, so the rest of its format does not
		// matter.
		assertTrue(fragment.findPreference("pref_example_time").getSummary().toString().contains("7:45"));

		// UNumberPickerDialogPreference: a number with its unit
		assertEquals("5 km", fragment.findPreference("pref_example_distance").getSummary());
		dialog = open(fragment, "pref_example_distance");
		find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(12);
		apply(dialog);
		assertEquals(12, prefs.getInt("pref_example_distance", 0));
		assertEquals("12 km", fragment.findPreference("pref_example_distance").getSummary());

		// UCustomFormulaEditPreference: keeps only a formula UCalculator accepts
		dialog = open(fragment, "pref_example_formula");
		((EditTextPreference) fragment.findPreference("pref_example_formula")).getEditText().setText("2*(x");
		apply(dialog);
		assertEquals(settings.getString(R.string.equation_invalid), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.contains("pref_example_formula"));
		// The dialog is opened again for the corrected formula.
		dialog = open(fragment, "pref_example_formula");
		((EditTextPreference) fragment.findPreference("pref_example_formula")).getEditText().setText("2*(x+1)");
		apply(dialog);
		assertEquals("2*(x+1)", fragment.findPreference("pref_example_formula").getSummary());

		// MultiSelectListPreference: its selected values
		((MultiSelectListPreference) fragment.findPreference("pref_example_units")).setValues(Collections.singleton("1"));
		// A multi-select list's summary shows its selected values.
		assertEquals("1", fragment.findPreference("pref_example_units").getSummary());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public void headerModeGivesKeyedHeadersACheckBoxAndOpensTheirPage()
	{
		ActivitySettings settings = openHeaderMode();
		ListView headers = settings.getListView();
		// laid out, then measured again: the list builds a row 0 that it never shows
		headers.requestLayout();
		UHost.idle();
		View row = headers.getChildAt(0);
		assertTrue(UHost.screenText(row).contains("Examples"));
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox_item);
		// The check box in a keyed header writes that header's key directly.
		checkBox.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_example_enabled", false));

		// Clicking the row opens its page: the page's "Distance" appears and the header list is
		// hidden.
		headers.performItemClick(row, 0, 0);
		assertTrue(UHost.waitFor(() -> UHost.screenText(settings.getWindow().getDecorView()).contains("Distance"), 5000));
		assertFalse(headers.isShown());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp")
	public void switchHeaderAdapterWritesTheKeyOfTheSwitchOnScreen()
	{
		ActivitySettings settings = openHeaderMode();
		List<Header> list = new ArrayList<Header>();
		settings.loadHeadersFromResource(R.xml.example_headers, list);
		// The same headers are shown again through the switch adapter, in place of the screen's
		// own adapter.
		settings.setListAdapter(new UPrefsSwitchHeaderAdapter(settings, list));
		UHost.idle();
		ListView headers = settings.getListView();
		headers.requestLayout();
		UHost.idle();
		((Switch) headers.getChildAt(0).findViewById(R.id.switch_item)).performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("pref_example_enabled", false));
	}

	@Test
	public void headerAdaptersShowTheirOwnHeaderInARecycledRow()
	{
		ActivitySettings settings = openHeaderMode();
		List<Header> list = new ArrayList<Header>();
		settings.loadHeadersFromResource(R.xml.example_headers, list);
		for (ArrayAdapter<Header> adapter : Arrays.asList(new UPrefsCheckBoxHeaderAdapter(settings, list), new UPrefsSwitchHeaderAdapter(settings, list)))
		{
			// The row built for header 0 is handed back as convertView for header 2, so the check
			// passes only if the adapter rebinds the row to the new header.
			View row = adapter.getView(0, null, settings.getListView());
			assertTrue(UHost.screenText(adapter.getView(2, row, settings.getListView())).contains("Server (check box)"));
		}
	}

	@Test
	public void exportImportAndResetGoThroughTheFileBrowser()
	{
		Activity settings = openSettings();
		((EditTextPreference) fragment(settings).findPreference("pref_username")).setText("ann");

		// export: a file chosen in the browser (save), then the offer to share it
		shadowOf(settings).clickMenuItem(26);
		Intent browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(1, browse.getIntExtra("Type", -1));
		// With no name given, only the select button is pressed, so the browser's default file
		// name is kept.
		Intent result = choose(browse, null);
		File file = new File(result.getStringExtra("Path"));
		assertEquals("settings.xml", file.getName());
		// Feeding the result back is what writes the file.
		shadowOf(settings).receiveResult(browse, Activity.RESULT_OK, result);
		assertTrue(file.length() > 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		// The started activity carries the send intent inside EXTRA_INTENT, with the exported file
		// as its stream.
		Intent send = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

		// reset: asks, clears, shows the cleared values
		shadowOf(settings).clickMenuItem(27);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		// A reset removes the key instead of storing an empty value.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).contains("pref_username"));
		assertEquals(settings.getString(R.string.pref_username_summary), fragment(settings).findPreference("pref_username").getSummary());
		assertEquals(settings.getString(R.string.pref_ip_address_summary), fragment(settings).findPreference("pref_ip_address").getSummary());
		// The screen text is polled until the old address disappears from it.
		assertTrue(UHost.waitFor(() -> !UHost.screenText(settings.getWindow().getDecorView()).contains("127.0.0.1"), 5000));

		// import: the same file read back (open), the screen shows the restored values
		shadowOf(settings).clickMenuItem(25);
		browse = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(0, browse.getIntExtra("Type", -1));
		// The file name is given this time, so its row is clicked before select.
		result = choose(browse, "settings.xml");
		assertEquals(file.getPath(), result.getStringExtra("Path"));
		shadowOf(settings).receiveResult(browse, Activity.RESULT_OK, result);
		UHost.idle();
		assertEquals("ann", fragment(settings).findPreference("pref_username").getSummary());
		assertEquals("127.0.0.1", fragment(settings).findPreference("pref_ip_address").getSummary());
		assertTrue(UHost.waitFor(() -> UHost.screenText(settings.getWindow().getDecorView()).contains("127.0.0.1"), 5000));
	}

	/** The settings row of the drawer of the app the launcher opens; returns the settings screen it starts. */
	private Activity openSettings()
	{
		Activity subTab = UHost.launch().get();
		assertTrue(UHost.waitFor(() -> UHost.screenText(subTab.getWindow().getDecorView()).contains("Lighthouse"), 20000));
		ListView drawer = (ListView) subTab.findViewById(R.id.left_drawer);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
		{
			// Each drawer row whose title equals the settings string is clicked; the loop goes on
			// through every row.
			if (subTab.getString(R.string.menu_settings).equals(((UDrawerItem) drawer.getAdapter().getItem(i)).getTitle()))
				drawer.performItemClick(null, i, i);
		}
		Intent intent = shadowOf(subTab).getNextStartedActivity();
		// The settings screen must be started on the connection_settings resource.
		assertEquals(R.xml.connection_settings, intent.getIntExtra("Rxml", 0));
		Activity settings = UHost.start(intent).get();
		UHost.idle();
		return settings;
	}

	/** The settings screen in header mode, on the example header list. */
	private static ActivitySettings openHeaderMode()
	{
		ActivitySettings settings = (ActivitySettings) UHost.start(new Intent(RuntimeEnvironment.getApplication(), ActivitySettings.class)
				.putExtra("Hxml", R.xml.example_headers)).get();
		UHost.idle();
		return settings;
	}

	/** In the file browser the intent starts: clicks the row szName if given, then the select button; returns the result. */
	private static Intent choose(Intent browse, String szName)
	{
		Activity browser = UHost.start(browse).get();
		// The test waits until the browser's list view exists before reading rows from it.
		assertTrue(UHost.waitFor(() -> browser.findViewById(R.id.listView) != null, 10000));
		if (szName != null)
		{
			ListView list = (ListView) browser.findViewById(R.id.listView);
			assertTrue(UHost.waitFor(() -> UHost.screenText(list).contains(szName), 10000));
			// Only rows already laid out as children are searched, and each one whose text
			// contains szName is clicked.
			for (int i = 0; i < list.getChildCount(); i++)
			{
				if (UHost.screenText(list.getChildAt(i)).contains(szName))
					list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		browser.findViewById(R.id.selectbutton).performClick();
		// Select finishes the browser at once, so its result intent can be read right away.
		assertTrue(browser.isFinishing());
		return shadowOf(browser).getResultIntent();
	}

	private static PreferenceFragment fragment(Activity settings)
	{
		// The preference fragment is placed in the activity's content view.
		return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	/** Clicks the preference's row in the fragment's list, as a finger does. */
	private static void click(PreferenceFragment fragment, String szKey)
	{
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Adapter items are compared by identity with the preference, and the click passes the
			// adapter's own item id.
			if (list.getAdapter().getItem(i) == fragment.findPreference(szKey))
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
		}
		UHost.idle();
	}

	private static Dialog open(PreferenceFragment fragment, String szKey)
	{
		click(fragment, szKey);
		// getDialog is null unless the click opened the dialog, which assertNotNull checks.
		Dialog dialog = ((DialogPreference) fragment.findPreference(szKey)).getDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private static void apply(Dialog dialog)
	{
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// The search is depth-first: a node is tested before its children, children are tested in
		// order, and the first match wins.
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		// null means no view of that type exists in the tree.
		return null;
	}
}
