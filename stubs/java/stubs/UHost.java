// Runs the program in its host here, Robolectric: the connection settings, the launcher, waiting, the screen.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import fr.melrenia.appmobilecommuns.ActivityLauncher;
import fr.melrenia.appmobilecommuns.ActivitySettings;
import fr.melrenia.appmobilecommuns.R;

public class UHost
{
	/** Types szIP and the port into the launcher's connection settings screen, as a user does. */
	public static void setConnection(String szIP, String szPort)
	{
		Intent intent = new Intent().putExtra("Rxml", R.xml.connection_settings);
		Activity settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
		idle();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference("pref_ip_address")).setText(szIP);
		((EditTextPreference) fragment.findPreference("pref_ip_port")).setText(szPort);
		settings.finish();
	}

	/** Starts the launcher and the activity it opens; returns that activity's controller. */
	public static ActivityController<Activity> launch()
	{
		Activity launcher = Robolectric.buildActivity(ActivityLauncher.class).setup().get();
		return start(shadowOf(launcher).getNextStartedActivity());
	}

	/** Starts the activity an intent names, as the system does. */
	@SuppressWarnings("unchecked")
	public static ActivityController<Activity> start(Intent intent)
	{
		try
		{
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return (ActivityController<Activity>) Robolectric.buildActivity(c, intent).setup();
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; false after nMillis. */
	public static boolean waitFor(BooleanSupplier condition, long nMillis)
	{
		long nEnd = System.currentTimeMillis() + nMillis;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > nEnd)
				return false;
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				return false;
			}
		}
	}

	/** The text of every shown TextView below the view, one a line. */
	public static String screenText(View view)
	{
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb)
	{
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), sb);
	}

	public static void screenshot(Activity activity, String szFile) throws Exception
	{
		View view = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(szFile))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
