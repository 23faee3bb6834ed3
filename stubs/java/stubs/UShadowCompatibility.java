// Stand-in for a phone's app-compatibility switches: Robolectric turns every change on, a phone only those of the app's target SDK
// (here, the clear() callback and edge-to-edge).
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
	/** Windows are drawn edge-to-edge, under the action bar, from target SDK 35 on. */
	private static final long s_nENFORCE_EDGE_TO_EDGE = 309578419L;

	@Implementation
	protected static boolean isChangeEnabled(long nChangeId)
	{
		int nTarget = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
		if (nChangeId == s_nENFORCE_EDGE_TO_EDGE)
			return nTarget >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
		return nChangeId != s_nCALLBACK_ON_CLEAR_CHANGE || nTarget >= Build.VERSION_CODES.R;
	}
}
