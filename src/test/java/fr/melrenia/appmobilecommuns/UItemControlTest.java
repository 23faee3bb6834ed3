/*
 * Robolectric tests of the list's control rows (switch, toggle, slider, image button) against the
 * stub HTTP server. The rule serves pantry_app.xml as the app definition; setUp maps /tab.xml to
 * controls.xml, launches the app and waits for the Horn row, so each test starts from a loaded
 * list. A change is sent as a request the server records, and the tests wait for that request and
 * for the widget to be enabled again before checking whether the change stayed or reverted.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.UHost;
import stubs.UStubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class UItemControlTest
{
	/**
	 * As a JUnit rule, the server is opened and typed into the connection settings before each
	 * test and stopped after it.
	 */
	@Rule
	public final UStubServer m_server = new UStubServer("pantry_app.xml");
	private Activity m_activity;

	@Before
	public void setUp() throws Exception
	{
		// Mapped before launch, so the first fetch of /tab.xml already gets controls.xml.
		m_server.serve("/tab.xml", "controls.xml");
		m_activity = UHost.launch().get();
		// waitFor runs the main looper until the row is shown and gives false after 20 seconds.
		assertTrue(UHost.waitFor(() -> row("Horn") != null, 20000));
	}

	@Test
	public void controlsShowTheDeviceStateAndAnAcceptedChangeStays()
	{
		// The server rewrites each control's value from the device states, so the list starts with
		// Lamp on, Bell off and Dimmer at 30.
		assertTrue(find(row("Lamp"), Switch.class).isChecked());
		assertFalse(find(row("Bell"), ToggleButton.class).isChecked());
		assertEquals(30, find(row("Dimmer"), SeekBar.class).getProgress());
		assertTrue(UHost.screenText(row("Thermometer")).contains("21.5 C"));
		// a packaged picture named without an extension
		assertTrue(((Button) row("Thermometer").findViewById(R.id.button1)).getCompoundDrawables()[0] != null);

		// This list also has a panel, shown at the top with a toggle in it, and the list view gets
		// top padding.
		LinearLayout panel = (LinearLayout) m_activity.findViewById(R.id.panel_layout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertTrue(find(panel, ToggleButton.class) != null);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) panel.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
		assertTrue(m_activity.findViewById(R.id.listview).getPaddingTop() > 0);

		Switch lamp = find(row("Lamp"), Switch.class);
		// The click sends lamp=0; waiting for both the request and isEnabled means the answer has
		// been handled before the state is checked.
		lamp.performClick();
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/control?lamp=0") && lamp.isEnabled(), 20000));
		assertFalse(lamp.isChecked());

		// The list served again shows the state the device keeps.
		shadowOf(m_activity).clickMenuItem(0);
		// A new Switch instance shows that the list was rebuilt from the new answer, not that the
		// old row was read again.
		assertTrue(UHost.waitFor(() -> row("Lamp") != null && find(row("Lamp"), Switch.class) != lamp, 20000));
		assertFalse(find(row("Lamp"), Switch.class).isChecked());
	}

	@Test
	public void imageControlShowsItsOffPictureThenItsOnPicture()
	{
		ImageButton door = find(row("Door"), ImageButton.class);
		// The door starts with its off picture; door=dn is accepted, and the on picture replaces
		// it.
		assertEquals(R.drawable.ic_action_location_off, shadowOf(door.getDrawable()).getCreatedFromResId());

		door.performClick();
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/control?door=dn") && door.isEnabled(), 20000));
		assertEquals(R.drawable.ic_action_location_found, shadowOf(door.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void refusedOrUnansweredChangesRevert()
	{
		// The server refuses the gate request with result 0, so the switch goes back to off.
		Switch gate = find(row("Gate"), Switch.class);
		gate.performClick();
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/control?gate=1") && gate.isEnabled(), 20000));
		assertFalse(gate.isChecked());

		// The horn's URL points at /gone, which has no data file, so the server answers 404 and
		// the toggle also reverts.
		ToggleButton horn = find(row("Horn"), ToggleButton.class);
		horn.performClick();
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/gone?horn=1") && horn.isEnabled(), 20000));
		assertFalse(horn.isChecked());
	}

	@Test
	public void sliderSendsItsOnURLWithTheTokenAndAnEntityWithoutSeparatorIsSkipped()
	{
		// A value stored under the ##TOKEN## key appears in the slider's request as token=abc.
		PreferenceManager.getDefaultSharedPreferences(m_activity).edit().putString("##TOKEN##", "abc").commit();
		SeekBar old = find(row("Dimmer"), SeekBar.class);
		// One URL entity with no separator is broadcast and skipped; the new SeekBar instance
		// shows that the list was reloaded.
		LocalBroadcastManager.getInstance(m_activity).sendBroadcast(new Intent("MVSURLEntitiesBroadcast")
			.putExtra("URLEntities_count", 1).putExtra("URLEntity0", "NOSEP"));
		assertTrue(UHost.waitFor(() -> row("Dimmer") != null && find(row("Dimmer"), SeekBar.class) != old, 20000));

		SeekBar dimmer = find(row("Dimmer"), SeekBar.class);
		// Progress 42 is sent as dimmer=0.42; the listener is called by hand because setProgress
		// does not fire onStopTrackingTouch.
		dimmer.setProgress(42);
		shadowOf(dimmer).getOnSeekBarChangeListener().onStopTrackingTouch(dimmer);
		assertTrue(UHost.waitFor(() -> m_server.getRequests().contains("/control?token=abc&dimmer=0.42") && dimmer.isEnabled(), 20000));
	}

	@Test
	public void aListWithoutPanelServedAfterOneWithAPanelShowsNoPanel()
	{
		// A list without a panel, served after one with a panel, must hide the panel and remove
		// the list's top padding.
		m_server.serve("/tab.xml", "sublist.xml");
		shadowOf(m_activity).clickMenuItem(0);
		ListView listView = (ListView) m_activity.findViewById(R.id.listview);
		assertTrue(UHost.waitFor(() -> UHost.screenText(listView).contains("Sparrow"), 20000));
		assertEquals(View.GONE, m_activity.findViewById(R.id.panel_layout).getVisibility());
		assertEquals(0, listView.getPaddingTop());
	}

	/** The shown row whose title button reads szTitle. */
	private ViewGroup row(String szTitle)
	{
		// Only the rows on screen are searched, since a ListView has children for visible rows
		// alone; the result is null also when the list view is not there yet.
		ListView listView = (ListView) m_activity.findViewById(R.id.listview);
		for (int i = 0; listView != null && i < listView.getChildCount(); i++)
		{
			View view = listView.getChildAt(i);
			Button button = (Button) view.findViewById(R.id.button1);
			if (button != null && szTitle.equals(button.getText().toString()))
				return (ViewGroup) view;
		}
		return null;
	}

	/**
	 * Depth-first: returns the view itself or the first match below it in child order, or null
	 * when there is none.
	 */
	private static <T extends View> T find(View view, Class<T> c)
	{
		if (c.isInstance(view))
			return c.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				T found = find(((ViewGroup) view).getChildAt(i), c);
				if (found != null)
					return found;
			}
		return null;
	}
}
