// Stand-in for a phone's app-compatibility switches: Robolectric turns every change on, a phone only those of the app's target SDK.
package stubs;

import android.compat.Compatibility;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Compatibility.class, isInAndroidSdk = false)
public class UShadowCompatibility
{
	/** SharedPreferences.Editor.clear() tells listeners with a null key, from target SDK 30 on. */
	private static final long s_nCALLBACK_ON_CLEAR_CHANGE = 119147584L;

	@Implementation
	protected static boolean isChangeEnabled(long nChangeId)
	{
		return nChangeId != s_nCALLBACK_ON_CLEAR_CHANGE
			|| RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
	}
}
