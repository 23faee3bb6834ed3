// Stand-in for the social-sharing SDK that ActivityWeb calls by reflection (the SDK is not served here): its life-cycle calls, which do nothing.
package com.socialize;

import android.app.Activity;
import android.os.Bundle;

public class Socialize
{
	public static void onCreate(Activity activity, Bundle savedInstanceState)
	{
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static void onDestroy(Activity activity)
	{
	}
}
