/*
 * Robolectric tests of the settings screen whose headers open a page driven by a switch or a check
 * box. Each test starts that screen with the example_headers resource as Hxml. open clicks a
 * header and returns the compound button the page puts in the action bar, and page returns the
 * last fragment the manager holds, the page on screen. Values read back from the default shared
 * preferences show what each control wrote.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UHost;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsSwitchTest
{
	@Test
	public void switchAndCheckBoxPagesWriteTheirKeyAndEnableTheirPreferences()
	{
		ActivitySettingsSwitch settings = (ActivitySettingsSwitch) UHost.start(new Intent(RuntimeEnvironment.getApplication(),
				ActivitySettingsSwitch.class).putExtra("Hxml", R.xml.example_headers)).get();
		// Pending main-thread work runs here, so the header rows exist before the test reaches
		// into them.
		UHost.idle();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		ListView headers = settings.getListView();
		((CheckBox) headers.getChildAt(2).findViewById(R.id.checkbox_item)).performClick();
		assertTrue(prefs.getBoolean("pref_example_check", false));

		// the switch page: off at first, its switch writes the key and enables the preferences
		CompoundButton button = open(settings, 1);
		assertTrue(button instanceof Switch);
		assertFalse(button.isChecked());
		// While the switch is off, the dependent address preference stays disabled.
		assertFalse(page(settings).findPreference("pref_ip_address").isEnabled());
		button.setChecked(true);
		assertTrue(prefs.getBoolean("pref_example_switch", false));
		assertTrue(page(settings).findPreference("pref_ip_address").isEnabled());

		// the check-box page: on from its header's check box, its own box turns the preferences off
		settings.onBackPressed();
		button = open(settings, 2);
		assertTrue(button instanceof CheckBox);
		assertTrue(button.isChecked());
		assertTrue(page(settings).findPreference("pref_ip_address").isEnabled());
		button.setChecked(false);
		assertFalse(prefs.getBoolean("pref_example_check", true));
		assertFalse(page(settings).findPreference("pref_ip_address").isEnabled());
	}

	@Test
	public void switchAndCheckBoxPagesShowTheValuesOfAMultiSelectList()
	{
		ActivitySettingsSwitch settings = (ActivitySettingsSwitch) UHost.start(new Intent(RuntimeEnvironment.getApplication(),
				ActivitySettingsSwitch.class).putExtra("Hxml", R.xml.example_headers)).get();
		Bundle args = new Bundle();
		args.putString("xml", "example_settings");
		// Both page classes get the same arguments, which name the example_settings resource to
		// show.
		for (Class<?> page : new Class<?>[] { FragmentSettingsSwitch.class, FragmentSettingsCheckBox.class })
		{
			settings.switchToHeader(page.getName(), args);
			UHost.idle();
			((MultiSelectListPreference) page(settings).findPreference("pref_example_units")).setValues(Collections.singleton("2"));
			// The summary lists the selected values, here the single value "2".
			assertEquals("2", page(settings).findPreference("pref_example_units").getSummary());
		}
	}

	/** Clicks header nHeader; returns the button the page puts in the action bar. */
	private static CompoundButton open(Activity settings, int nHeader)
	{
		ListView headers = ((ActivitySettingsSwitch) settings).getListView();
		// The wait lasts until the list is shown and has more than nHeader rows; for example,
		// nHeader 2 needs at least 3 children.
		assertTrue(UHost.waitFor(() -> headers.isShown() && headers.getChildCount() > nHeader, 5000));
		// The row position is passed as its id as well.
		headers.performItemClick(headers.getChildAt(nHeader), nHeader, nHeader);
		UHost.idle();
		return (CompoundButton) settings.getActionBar().getCustomView();
	}

	private static PreferenceFragment page(Activity settings)
	{
		List<android.app.Fragment> fragments = settings.getFragmentManager().getFragments();
		// The page opened last is the last fragment in the manager's list.
		return (PreferenceFragment) fragments.get(fragments.size() - 1);
	}
}
