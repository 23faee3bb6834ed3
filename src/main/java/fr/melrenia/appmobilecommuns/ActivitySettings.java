/*
 * Preferences screen that takes its action bar look and its content from intent extras, showing
 * either one settings fragment or a list of headers, and offering menu items to export, import or
 * reset the default shared preferences. Export and import first open a file browser through
 * loadActivity; onActivityResult gets the chosen path, keeps its parent directory for the next
 * browse and passes the file to ActivitySettingsSwitch. After a successful import or a reset, the
 * header list is refilled in place or the fragment is reloaded. The static exportSettings and
 * importSettings write and read the whole preference map as one serialized object.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ActivitySettings extends PreferenceActivity
{
	private ActionBar m_actionBar = null;
	private String m_szIcon = null;
	private String m_szName = null;
	/**
	 * Resource ID of the headers XML from the "Hxml" extra; zero means no header list is loaded.
	 */
	int m_nHeaders = 0;
	/**
	 * The framework's own header list, captured in onBuildHeaders, so that clearing and reloading
	 * it changes what the screen shows.
	 */
	List<Header> m_arHeaders = null;

	/**
	 * These three flags come from the extras and decide which items onCreateOptionsMenu adds; all
	 * default to false.
	 */
	boolean m_bExportSettingsMenuItem = false;
	boolean m_bImportSettingsMenuItem = false;
	boolean m_bResetSettingsMenuItem = false;

	private String m_szExportDefaultFileName = "";

	/**
	 * Start directory handed to the file browser: the external storage root at first, then the
	 * parent of the last chosen file.
	 */
	private String m_szChosenPrefPath = "";
	private String m_szActionBarColor = "";

	private int m_nActionBarDrawableID = 0;
	/**
	 * Resource ID from the "Rxml" extra; when positive it wins over the headers resource.
	 */
	private int m_nSettings = 0;

	private FragmentSettings m_fragmentSettings = null;

	/**
	 * Names of the only classes the import stream may resolve; any other class in the file makes
	 * resolveClass throw InvalidClassException, so the import returns false.
	 */
	private static final List<String> SETTINGS_FILE_CLASSES = Arrays.asList(
			"java.util.HashMap", "java.util.HashSet", "java.lang.String",
			"java.lang.Boolean", "java.lang.Integer", "java.lang.Long",
			"java.lang.Float", "java.lang.Number");

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_actionBar = getActionBar();
		m_actionBar.setDisplayHomeAsUpEnabled(true);

		m_szChosenPrefPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		try {
			// The canonical form resolves links in the path; if that fails, the absolute path set
			// above is kept.
			m_szChosenPrefPath = new File(m_szChosenPrefPath)
					.getCanonicalPath();
		} catch (IOException e) {
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt yields 0 when the extra is missing, so no drawable is applied.
			m_nActionBarDrawableID = bundle.getInt("ActionBarDrawableID");
			if (m_nActionBarDrawableID > 0) {
				m_actionBar.setBackgroundDrawable(getResources().getDrawable(m_nActionBarDrawableID));
			}

			m_szIcon = bundle.getString("Icon");
			if (m_szIcon != null && m_szIcon.length() > 0
					&& UApplication.s_arAppIcons != null) {
				Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
				if (bmBitmap != null) {
					Drawable drawable = new BitmapDrawable(getResources(),
							bmBitmap);
					if (drawable != null) {
						m_actionBar.setIcon(drawable);
					}
				}
			}

			m_szName = bundle.getString("Name");
			if (m_szName != null && m_szName.length() > 0) {
				m_actionBar.setTitle(m_szName);
			}

			// Applied after the drawable, so a parsable color replaces it; a parse error is only
			// logged and the earlier background stays.
			m_szActionBarColor = bundle.getString("ActionBarColor");
			if (m_szActionBarColor != null && m_szActionBarColor.length() > 0) {
				try {
					m_actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(m_szActionBarColor)));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			//	get resource ID for settings headers
			m_nHeaders = bundle.getInt("Hxml");

			if (null != m_arHeaders && 1 == m_arHeaders.size()) {
				//	remove dummy header
				m_arHeaders.remove(0);
			}

			// A positive Rxml replaces the content with a FragmentSettings tagged by the resource
			// ID as text, and the headers resource is then ignored.
			m_nSettings = bundle.getInt("Rxml");
			if (m_nSettings > 0) {
				m_fragmentSettings = new FragmentSettings();
				m_fragmentSettings.setSettings(m_nSettings);
				getFragmentManager().beginTransaction().replace(
						android.R.id.content, m_fragmentSettings, m_nSettings + "")
						.commit();
			}
			else if (m_nHeaders > 0) {
				// The real headers are added to the same list the framework displays, then shown
				// through the check box adapter.
				loadHeadersFromResource(m_nHeaders, m_arHeaders);
				setListAdapter(new UPrefsCheckBoxHeaderAdapter(this, m_arHeaders));
			}

			//	menu items for export/import/reset settings
			m_bExportSettingsMenuItem = bundle
					.getBoolean("ExportMenuItem");
			m_bImportSettingsMenuItem = bundle
					.getBoolean("ImportMenuItem");
			m_bResetSettingsMenuItem = bundle
					.getBoolean("ResetMenuItem");
			// May be null when the extra is absent; it is only sent to the browser as the proposed
			// export name.
			m_szExportDefaultFileName = bundle.getString("ExportFileName");
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target)
	{
		// super.onCreate calls this before onCreate reads the extras, so only the dummy headers
		// can be loaded here; the real ones follow once "Hxml" is known.
		m_arHeaders = target;
		loadHeadersFromResource(R.xml.dummy_headers, target);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Each item uses an ID from UApplication and stays in the overflow menu.
		if (m_bExportSettingsMenuItem) {
			// add export settings item
			menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_EXPORT,
					Menu.NONE, getString(R.string.menu_export_settings))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		if (m_bImportSettingsMenuItem) {
			// add import settings item
			menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_IMPORT,
					Menu.NONE, getString(R.string.menu_import_settings))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		if (m_bResetSettingsMenuItem) {
			// add reset settings item
			menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_RESET,
					Menu.NONE, getString(R.string.menu_reset_settings))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bReturn = true;
		// Each action accepts either the menu resource ID or the UApplication ID, so both the XML
		// menu and the added items reach the same handler.
		int nId = item.getItemId();

		if (android.R.id.home == nId) {
			// The home (up) button just closes the screen.
			finish();
		}
		else if (R.id.menu_export_settings == nId
				|| UApplication.s_nID_MENU_SETTINGS_EXPORT == nId) {
			// export settings item is selected
			exportSettings();
		}
		else if (R.id.menu_import_settings == nId
				|| UApplication.s_nID_MENU_SETTINGS_IMPORT == nId) {
			// import settings item is selected
			importSettings();
		}
		else if (R.id.menu_reset_settings == nId
				|| UApplication.s_nID_MENU_SETTINGS_RESET == nId) {
			// reset settings item is selected
			resetSettings();
		} else {
			bReturn = super.onOptionsItemSelected(item);
		}

		return bReturn;
	}

	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Only FragmentSettings may be instantiated by name for a header.
		return FragmentSettings.class.getName().equals(fragmentName);
	}

	public void resetSettings()
	{
		// Nothing is cleared unless the user confirms; cancel, back and a tap outside only
		// dismiss.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_confirm));
		builder.setMessage(getString(R.string.dialog_confirm_reset_settings));
		builder.setCancelable(true);
		builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						SharedPreferences preferences = PreferenceManager
								.getDefaultSharedPreferences(ActivitySettings.this);
						if (null != preferences) {
							SharedPreferences.Editor prefEdit = preferences
									.edit();
							if (null != prefEdit) {
								prefEdit.clear();
								// commit writes synchronously, so the reload below already sees
								// empty preferences.
								prefEdit.commit();
								
								Toast.makeText(ActivitySettings.this,
										getString(R.string.toast_settings_reset),
										Toast.LENGTH_SHORT).show();

								if (null != m_arHeaders && 0 < m_arHeaders.size()) {
									m_arHeaders.clear();
								}
								// Same refresh as after an import: refill the header list when a
								// headers resource exists, otherwise reload the fragment.
								if (0 < m_nHeaders) {
									loadHeadersFromResource(m_nHeaders, m_arHeaders);
									setListAdapter(new UPrefsCheckBoxHeaderAdapter(
											ActivitySettings.this, m_arHeaders));
								}
								else if (m_nSettings > 0 && null != m_fragmentSettings) {
									m_fragmentSettings.reloadSettings();
								}
							}
						}
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}

	/**
	 * Only the file browser type is handled; any other type starts nothing. The request code is
	 * the activity type so onActivityResult can dispatch on it, and nID travels as "Type" and
	 * comes back with the result: 0 for import, 1 for export.
	 */
	private void loadActivity(int nActivityType, int nID)
	{
		Class<?> targetClass = null;
		Intent intent = null;
		Bundle bundle = null;

		switch (nActivityType) {
		// file browser
		case UApplication.s_nDIR_ACTIVITY_ID:
			targetClass = ActivityFileBrowser.class;
			bundle = new Bundle();
			bundle.putInt("Type", nID);
			bundle.putString("Path", m_szChosenPrefPath);
			switch (nID) {
			// export: propose the default file name
			case 1:
				// Only an export gets a proposed file name.
				bundle.putString("Name", m_szExportDefaultFileName);
				break;
			}
			bundle.putString("ActionBarColor", m_szActionBarColor);
			break;
		default:
			targetClass = null;
			intent = null;
			bundle = null;
			break;
		}
		if (null != targetClass) {
			intent = new Intent(this, targetClass);
			intent.putExtras(bundle);
			if (null != intent) {
				startActivityForResult(intent, nActivityType);
			}
		}
	}

	// lancement résultat
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bundle bundle = null;
		if (data != null) {
			bundle = data.getExtras();
		}
		File fFile = null;
	
		switch (requestCode) {
		// retour du navigateur de fichiers
		case UApplication.s_nDIR_ACTIVITY_ID:
			// Without extras in the result, nothing happens.
			if (bundle != null) {
				int nType = bundle.getInt("Type");
				String szPath = bundle.getString("Path");
				m_szChosenPrefPath = szPath;
				fFile = new File(szPath);
	
				if (m_szChosenPrefPath != null && m_szChosenPrefPath.length() > 0) {
					// Keeps the directory of the chosen file for the next browse, e.g.
					// "/sdcard/backup/app.prefs" becomes "/sdcard/backup".
					int nPos = m_szChosenPrefPath.lastIndexOf("/");
					if (-1 < nPos) {
						m_szChosenPrefPath = m_szChosenPrefPath.substring(0, nPos);
					}
				}
	
				switch (nType) {
	
				// import
				case 0:
					// Type 0 imports; on success the visible settings are rebuilt so they show the
					// new values.
					if (ActivitySettingsSwitch.importSettings(fFile, this)) {
						if (null != m_arHeaders && 0 < m_arHeaders.size()) {
							m_arHeaders.clear();
						}
						if (0 < m_nHeaders) {
							loadHeadersFromResource(m_nHeaders, m_arHeaders);
							setListAdapter(new UPrefsCheckBoxHeaderAdapter(
									ActivitySettings.this, m_arHeaders));
						}
						else if (m_nSettings > 0 && null != m_fragmentSettings) {
							m_fragmentSettings.reloadSettings();
						}
						
						Toast.makeText(this,
								getString(R.string.settings_import_success),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(this,
								getString(R.string.settings_import_failure),
								Toast.LENGTH_SHORT).show();
					}
					break;
				// export
				case 1:
					if (ActivitySettingsSwitch.exportSettings(fFile, this)) {
						// Held in a final local so the share listener can attach the exported file
						// as a stream.
						final Uri f_fileUri = Uri.fromFile(fFile);
						AlertDialog.Builder builder = new AlertDialog.Builder(
								this);
						builder.setTitle(getString(R.string.dialog_export_title));
						builder.setMessage(getString(R.string.dialog_export_success));
						builder.setPositiveButton(getString(R.string.share),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
										Intent sendLinkIntent = new Intent();
										sendLinkIntent
												.setAction(Intent.ACTION_SEND);
										sendLinkIntent
												.putExtra(Intent.EXTRA_STREAM,
														f_fileUri);
										sendLinkIntent
												.setType("application/octet-stream");
										startActivity(Intent.createChooser(
												sendLinkIntent,
												getResources().getText(
														R.string.share)));
									}
								});
						// The close button has no action of its own; the dialog dismisses itself.
						builder.setNegativeButton(getString(R.string.close),
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton)
									{
									}
								});
						AlertDialog f_alertDialog = builder.create();
						f_alertDialog.setCanceledOnTouchOutside(true);
						f_alertDialog.show();
					} else {
						Toast.makeText(this,
								getString(R.string.settings_export_failure),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
			break;
		default:
			break;
		}
	}

	public void exportSettings()
	{
		// Export only starts the browser with type 1; the write happens in onActivityResult once a
		// file is chosen.
		loadActivity(UApplication.s_nDIR_ACTIVITY_ID, 1);
	}

	/**
	 * Returns false for a null argument, a target that is a directory, or a parent directory that
	 * is missing or not writable; no directory is created.
	 */
	public static boolean exportSettings(File dst, Context context)
	{
		boolean bRes = false;
		if (null == context || null == dst || dst.isDirectory()) {
			return bRes;
		}
		File dir = dst.getParentFile();
		if (null != dir && dir.isDirectory() && dir.canWrite()) {
			ObjectOutputStream output = null;
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			try {
				Map<String, ?> prefs = preferences.getAll();
				//	the password is never exported
				prefs.remove("pref_password");
				output = new ObjectOutputStream(new FileOutputStream(dst));
				output.writeObject(prefs);
				// Set only after writeObject returns; an error while flushing or closing in
				// finally is logged and leaves the result true.
				bRes = true;
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			finally {
				if (null != output) {
					try {
						output.flush();
						output.close();
					}
					catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return bRes;
	}

	public void importSettings()
	{
		// Import only starts the browser with type 0; reading happens in onActivityResult.
		loadActivity(UApplication.s_nDIR_ACTIVITY_ID, 0);
	}

	/**
	 * Rejects a missing, unreadable or directory source. Reading and clearing go through one
	 * editor, so the stored preferences change only at commit, after the whole map was read.
	 */
	public static boolean importSettings(File src, Context context)
	{
		boolean bRes = false;
		if (null == context || null == src || !src.exists()
				|| src.isDirectory() || !src.canRead()) {
			return bRes;
		}
		ObjectInputStream input = null;
		FileInputStream file = null;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		try {
			file = new FileInputStream(src);
			input = new ObjectInputStream(file) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException
				{
					// Checked for every class descriptor in the stream, including the map itself,
					// before any class is loaded.
					if (!SETTINGS_FILE_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in settings file");
					}
					return super.resolveClass(desc);
				}
			};
			SharedPreferences.Editor prefEdit = preferences.edit();
			prefEdit.clear();
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			//	only simple value types are restored
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				// Values of other types are skipped, so a HashSet passes the class check yet its
				// key is not restored.
				Object v = entry.getValue();
				String key = entry.getKey();
				if (v instanceof Boolean) {
					prefEdit.putBoolean(key, (Boolean) v);
				}
				else if (v instanceof Float) {
					prefEdit.putFloat(key, (Float) v);
				}
				else if (v instanceof Integer) {
					prefEdit.putInt(key, (Integer) v);
				}
				else if (v instanceof Long) {
					prefEdit.putLong(key, (Long) v);
				}
				else if (v instanceof String) {
					prefEdit.putString(key, (String) v);
				}
			}
			prefEdit.commit();
			bRes = true;
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		finally {
			if (null != input) {
				try {
					// Closing the object stream also closes the file stream beneath it.
					input.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			// Not a settings file: the object stream was never made, the file is closed alone
			else if (null != file) {
				try {
					file.close();
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return bRes;
	}
}
