// The README's start: the program in Robolectric against the stub back end; prints the screen, saves target/screen.png.
package stubs;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class UStartApp
{
	@Test
	public void run() throws Exception
	{
		UStubServer server = UStubServer.start();
		UHost.setConnection("127.0.0.1", "" + server.getPort());
		Activity activity = UHost.launch().get();
		UHost.waitFor(() -> activity.getActionBar().getTabCount() > 0
			&& activity.findViewById(fr.melrenia.appmobilecommuns.R.id.listview) != null
			&& UHost.screenText(activity.findViewById(fr.melrenia.appmobilecommuns.R.id.listview)).length() > 0, 30000);
		System.out.println("=== " + activity.getClass().getSimpleName() + ": " + activity.getActionBar().getTitle());
		for (int i = 0; i < activity.getActionBar().getTabCount(); i++)
			System.out.println("tab: " + activity.getActionBar().getTabAt(i).getText());
		System.out.println("--- screen text:");
		System.out.print(UHost.screenText(activity.getWindow().getDecorView()));
		UHost.screenshot(activity, "target/screen.png");
		System.out.println("--- screenshot: target/screen.png");
		server.stop();
	}
}
