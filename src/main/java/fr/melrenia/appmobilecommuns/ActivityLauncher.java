package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The program's start: opens ActivitySubTab on the application served at R.string.app_link, whose
 * ##IP## and ##PORT## UApplication.checkURL fills from the connection settings of
 * R.xml.connection_settings.
 */
public class ActivityLauncher extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, ActivitySubTab.class);
		intent.putExtra("Link", getString(R.string.app_link));
		intent.putExtra("Name", getString(R.string.app_name));
		intent.putExtra("Rxml", R.xml.connection_settings);
		intent.putExtra("Auth", true);
		intent.putExtra("Pref", true);
		intent.putExtra("Rate", true);
		intent.putExtra("Abot", true);
		intent.putExtra("ExportSettingsMenuItem", true);
		intent.putExtra("ImportSettingsMenuItem", true);
		intent.putExtra("ResetSettingsMenuItem", true);
		intent.putExtra("ExportSettingsFileName", "settings.xml");
		startActivity(intent);
		finish();
	}
}
