package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.text.InputType;
import android.text.TextUtils;

/*************************************************************************/
// Settings fragment
/*************************************************************************/
public class FragmentSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
	// Init
	private int m_nSettings = 0;
	private String m_szSpecialItemName = "";
	private int m_nHeaders = 0;
	private Activity m_activity = null;
	
	//====================================================================
	// Properties
	//====================================================================

	public void setSettings(int nSettings)
	{
		m_nSettings = nSettings;
	}

	public void setSpecialItemName(String szSpecialItemName)
	{
		m_szSpecialItemName = szSpecialItemName;
	}
	
	//====================================================================
	// Fragment methods
	//====================================================================

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setSettings must be called before onCreate; a zero id loads nothing.
		if (m_nSettings > 0)
		{
			loadSettings(false);
		}
		if (m_activity == null) m_activity = getActivity();
    	Bundle bundle = getArguments();
        if (bundle != null)
        {
			String szSettings = bundle.getString("xml"); // $NON-NLS-1$
			if (szSettings != null && szSettings.length() > 0)
			{
				// Look up the xml resource by its name
				m_nHeaders = getResources().getIdentifier(szSettings, "xml", m_activity.getPackageName()); //$NON-NLS-1$
				// When both settings and headers are set, both resources are added to the same
				// screen.
				if (m_nHeaders > 0) loadHeaders(false);
			}
        }
		// Registered here and again in onResume, and removed in onPause, so changes made while
		// paused do not update summaries.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		m_activity = activity;
	}
	
	@Override
	public void onDetach()
	{
		m_activity = null;
		super.onDetach();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause()
	{
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	//====================================================================
	// Event listeners
	//====================================================================

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// updateSummary runs first; the text it shows becomes the candidate summary of the parent
		// screen.
		String szPref = updateSummary(sharedPreferences, key);
		updateParentSummary(sharedPreferences, key, szPref);
	}
	
	public void updateParentSummary(SharedPreferences sharedPreferences, String key, String szPref)
	{
		// Init
		if (szPref == null) szPref = ""; //$NON-NLS-1$
		// Naming rule: "<screen key>_name" holds the display name of the screen keyed "<screen
		// key>". Only the suffix is removed: "pref_car_name" gives "pref_car", and
		// "pref_name_x_name" gives "pref_name_x".
		if (key.endsWith("_name")) //$NON-NLS-1$
		{
			// Found the parent
			String szParentKey = key.substring(0, key.length() - "_name".length()); //$NON-NLS-1$
			Preference preference = findPreference(szParentKey);
			if (preference != null && preference instanceof PreferenceScreen)
			{
				// Found the parent of the target
				PreferenceScreen pref = (PreferenceScreen)preference;
				String szName = (String)pref.getTitle();
				// An empty value, or one equal to the screen title, falls back to the string
				// resource "<screen key>_summary". With no such resource the value itself, even
				// empty, becomes the summary.
				if (szPref.isEmpty() || szName.equals(szPref))
				{
					// Use a generic name : <key>_summary + string
					int nId = getResources().getIdentifier(szParentKey + "_summary", "string", m_activity.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
					if (nId > 0) szPref = getString(nId);
				}
				pref.setSummary(szPref); // Update the summary of parent
			}
		}
	}
	
	/**
	 * Returns the text shown, which feeds the parent screen summary. A ListPreference returns "".
	 * A password returns its mask, e.g. "abc" gives "***", so the parent never gets the clear
	 * text. A null password leaves the summary unchanged and returns null.
	 */
	public String updateSummary(SharedPreferences sharedPreferences, String key)
	{
		// Init
		String szPref = ""; //$NON-NLS-1$
		Preference preference = findPreference(key);
		if (preference instanceof ListPreference)
		{
			// Called by a list
			ListPreference listPref = (ListPreference) preference;
			preference.setSummary(listPref.getEntry());
		}
		else if (preference instanceof MultiSelectListPreference)
		{
			// Called by a multi selection list: its selected values, joined
			szPref = TextUtils.join(", ", ((MultiSelectListPreference) preference).getValues());
			preference.setSummary(szPref);
		}
		else if (preference instanceof EditTextPreference)
		{
			// Called by an EDIT text
			EditTextPreference editPref = (EditTextPreference) preference;
			szPref = editPref.getText();

			// Check if it is a password
			int nVariation = editPref.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION;
			Boolean bPassword = (	nVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
									(nVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editPref.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
									nVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
			if (bPassword)
			{
				// Translate the password into star if it is needed
				String szMask = ""; //$NON-NLS-1$
				if (szPref != null)
				{
					// Make a mask
					for (int j = 0 ; j < szPref.length() ; j++) szMask += "*"; //$NON-NLS-1$
					szPref = szMask;
					
					// Update the summary
					editPref.setSummary(szPref);
				}
			}
			else
			{
				if (szPref == null || szPref.isEmpty())
				{
					// An empty value falls back to the string resource "<key>_summary", else "".
					int nId = getResources().getIdentifier(key + "_summary", "string", m_activity.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
					if (nId > 0)
						szPref = getString(nId);
					else szPref = "";  //$NON-NLS-1$
				}
				editPref.setSummary(szPref);
			}
		}
		else if (preference instanceof UNumberPickerDialogPreference)
		{
			// Check if it is a number picker dialog
			UNumberPickerDialogPreference numbPref = (UNumberPickerDialogPreference) preference;
			// Example: value 5 with unit "km" gives "5 km".
			szPref = "" + numbPref.getValue() + " " + numbPref.getUnit(); //$NON-NLS-1$ //$NON-NLS-2$
			preference.setSummary(szPref);
		}
		return szPref;
	}
	
	/**
	 * Walks categories and screens recursively. Unlike updateSummary, an empty value leaves the
	 * summary from the XML in place.
	 */
	private void initSummary(Preference preference)
    {
		if (preference instanceof PreferenceCategory)
		{
			PreferenceCategory pCat = (PreferenceCategory) preference;
			for (int i = 0 ; i < pCat.getPreferenceCount() ; i++) initSummary(pCat.getPreference(i));
		}
		else if (preference instanceof PreferenceScreen)
		{
			// Check if there is a key : <key>_name containing the display name of the preference
			PreferenceScreen pScr = (PreferenceScreen) preference;
			// A screen takes its summary from the EditTextPreference keyed "<screen key>_name"; a
			// password-type name is never shown.
			String szKey = pScr.getKey() + "_name"; //$NON-NLS-1$
			Preference p = findPreference(szKey);
			if (p != null && p instanceof EditTextPreference)
			{
				// Init
				EditTextPreference editPref = (EditTextPreference) p;
				String szPref = editPref.getText();
				
				// Check if it is a password
				int nVariation = editPref.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION;
				Boolean bPassword = (	nVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
										(nVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editPref.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
										nVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
				if (!bPassword)
				{
					String szName = (String)pScr.getTitle();
					if (szPref == null || szPref.isEmpty() || szName.equals(szPref))
					{
						// Use a generic name : <key>_summary + string
						int nId = getResources().getIdentifier(pScr.getKey() + "_summary", "string", m_activity.getPackageName()); //$NON-NLS-1$ //$NON-NLS-2$
						if (nId > 0) szPref = getString(nId);
						else szPref = ""; //$NON-NLS-1$
					}
					preference.setSummary(szPref);
				}
			}
	        // Children are visited whether or not a name preference exists.
	        for (int i = 0 ; i < pScr.getPreferenceCount() ; i++) initSummary(pScr.getPreference(i));
		}
		else if (preference instanceof ListPreference)
        {
        	ListPreference listPref = (ListPreference) preference;
        	CharSequence charSequence = listPref.getEntry();
			if (charSequence != null)
			{
	        	String szPref = charSequence.toString();
	        	if (szPref != null && szPref.length() > 0) preference.setSummary(szPref);
			}
        }
        else
        {
			if (preference instanceof EditTextPreference)
			{
				// Called by an EDIT text
				EditTextPreference editPref = (EditTextPreference) preference;
				String szPref = editPref.getText();
				
				// Check if it is a password
				int nVariation = editPref.getEditText().getInputType() & InputType.TYPE_MASK_VARIATION;
				Boolean bPassword = (	nVariation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
										(nVariation == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editPref.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
										nVariation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
				if (bPassword)
				{
					// Translate the password into star if it is needed
					String szMask = ""; //$NON-NLS-1$
					if (szPref != null && szPref.length() > 0)
					{
						// Make a mask
						for (int j = 0 ; j < szPref.length() ; j++) szMask += "*"; //$NON-NLS-1$
						
						// Update the summary
						preference.setSummary(szMask);
					}
				}
				else if (szPref != null && szPref.length() > 0) preference.setSummary(szPref);
			}
			else if (preference instanceof MultiSelectListPreference)
			{
				// Called by a multi selection list: its selected values, joined
				String szPref = TextUtils.join(", ", ((MultiSelectListPreference) preference).getValues());
				if (szPref != null && szPref.length() > 0) preference.setSummary(szPref);
			}
			else if (preference instanceof UNumberPickerDialogPreference)
			{
				// Check if it is a number picker dialog
				UNumberPickerDialogPreference numbPref = (UNumberPickerDialogPreference) preference;
				String szPref = "" + numbPref.getValue() + " " + numbPref.getUnit();    //$NON-NLS-1$//$NON-NLS-2$
				if (szPref != null && szPref.length() > 0) preference.setSummary(szPref);
			}
			else if (preference instanceof UCustomFormulaEditPreference)
			{
				// Check if it is a custom formula
				UCustomFormulaEditPreference editPref = (UCustomFormulaEditPreference)preference;
				String szPref = editPref.getValue();
				if (szPref != null && szPref.length() > 0) preference.setSummary(szPref);
			}
        }
    }

	//====================================================================
	// Settings
	//====================================================================

	public void loadSettings(boolean bReload)
	{
		// Init
		Activity activity = getActivity();
		
		// Load the settings
		if (m_nSettings > 0)
		{
			// Without clearing, addPreferencesFromResource appends to the items already shown.
			if (bReload)
			{
				PreferenceScreen screen = getPreferenceScreen();
				for (int i = 0 ; i < screen.getPreferenceCount() ; i++) screen.removeAll();
			}
			addPreferencesFromResource(m_nSettings);
			PreferenceScreen screen = getPreferenceScreen();
			Preference preference;

			// Add the special item if defined
			if (m_szSpecialItemName != null && m_szSpecialItemName.length() > 0)
			{
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
								
				// Rename the keys of the object
				preference = screen.findPreference("pref_screen");
				String szKey = "pref_" + m_szSpecialItemName; //$NON-NLS-1$
				preference.setKey(szKey);
				preference = screen.findPreference("pref_name");
				szKey = "pref_" + m_szSpecialItemName + "_name"; //$NON-NLS-1$ //$NON-NLS-2$
				preference.setKey(szKey);
				// The stored name is read under the renamed key and defaults to the item name
				// itself.
				String szName = sharedPreferences.getString(szKey, m_szSpecialItemName);
				preference.setSummary(szName);

				// Enable or disable from the stored preferences
				preference = screen.findPreference("pref_visibility");
				szKey = "pref_" + m_szSpecialItemName + "_visibility"; //$NON-NLS-1$ //$NON-NLS-2$
				preference.setKey(szKey);
				if (preference instanceof SwitchPreference)
				{
			    	SwitchPreference switchPreference = (SwitchPreference)preference;
					// Visibility defaults to on when never stored.
					switchPreference.setChecked(sharedPreferences.getBoolean(szKey, true));
				}
			}
			
			// Update the preference and summary
			PreferenceManager.setDefaultValues(activity, m_nSettings, false);
			for (int i = 0 ; i < screen.getPreferenceCount() ; i++)
			{
				preference = screen.getPreference(i);
				if (preference != null) initSummary(preference);
			}
		}
	}

	public void loadHeaders(boolean bReload)
	{
		// Init
		Activity activity = getActivity();

		// Load the headers
		if (m_nHeaders > 0)
		{
			if (bReload)
			{
				PreferenceScreen screen = getPreferenceScreen();
				for (int i = 0 ; i < screen.getPreferenceCount() ; i++) screen.removeAll();
			}
			addPreferencesFromResource(m_nHeaders);

			// Update the summary
			PreferenceManager.setDefaultValues(activity, m_nHeaders, false);
			PreferenceScreen screen = getPreferenceScreen();
			for (int i = 0 ; i < screen.getPreferenceCount() ; i++)
			{
				Preference preference = screen.getPreference(i);
				if (preference != null) initSummary(preference);
			}
		}
	}

	/**
	 * When both are set, only the settings resource is reloaded.
	 */
	public void reloadSettings()
	{
		// Reload the settings
		if (m_nSettings > 0) loadSettings(true);
		else if (m_nHeaders > 0) loadHeaders(true);
	}
}
