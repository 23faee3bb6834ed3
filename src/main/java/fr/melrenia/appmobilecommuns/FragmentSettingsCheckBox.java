package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.CheckBox;

/**
 * Settings page whose entries are all enabled or disabled by a check box placed in the action bar.
 * Arguments: "xml" names the preference XML resource, "key" is the shared preference key tied to
 * the check box.
 */
public class FragmentSettingsCheckBox extends PreferenceFragment implements OnSharedPreferenceChangeListener {
	
	private String m_szKey = "";
	private Activity m_activity = null;
	private UCheckBoxEnabler m_checkBoxEnabler;
	 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);

        // onAttach normally sets m_activity already; this only covers the case where it is still
        // null.
        if(m_activity == null) m_activity = getActivity();
		
		// récupération de la clef du réglage principal activant ou non tous ces réglages
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			String szXml = bundle.getString("xml");
			if(szXml != null && szXml.length() > 0) {
				// getIdentifier returns 0 when no XML resource has that name, and then no
				// preference is loaded.
				int nHeaders = getResources().getIdentifier(szXml, "xml", m_activity.getPackageName());
				if(nHeaders > 0) {
					addPreferencesFromResource(nHeaders);
					// With readAgain false, defaults are written only on the first run, so values
					// the user already saved are kept.
					PreferenceManager.setDefaultValues(m_activity, nHeaders, false); 
					
					// Initialisation des summary
					PreferenceScreen pref = getPreferenceScreen();
					// Only top-level entries are passed here; initSummary goes down into
					// categories and screens itself.
					for (int i = 0; i < pref.getPreferenceCount(); i++) {
						Preference p = pref.getPreference(i);
						if(p != null) {
							initSummary(p);
						}
					}
				}
			}

			// récupération de la clef de sharedPref de la check bar
			String szKey = bundle.getString("key");
			// If "key" is missing or empty, m_szKey stays "", so only a change to an empty key
			// would call updateSettings.
			if(szKey != null && szKey.length() > 0) {
				m_szKey = szKey;
			}
		}
		
		// getActionBar returns null when the activity has no action bar, so the host activity must
		// have one.
		ActionBar actionbar = m_activity.getActionBar();

		// création de la check bar
		CheckBox actionBarCheckBox = new CheckBox(m_activity);

		// placement de la check bar
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		// The check box sits at the right end of the bar, vertically centred, at its natural size.
		actionbar.setCustomView(
				actionBarCheckBox,
				new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_VERTICAL | Gravity.RIGHT));

		// enabler de la check bar
		m_checkBoxEnabler = new UCheckBoxEnabler(getActivity(),
				actionBarCheckBox, m_szKey);

		// modification générale des options de réglages
		updateSettings();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Kept for resource lookups in the summary methods; onDetach clears it.
		m_activity = activity;
	}
	
	@Override
	public void onDetach() {
		m_activity = null;

		super.onDetach();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Set up a listener whenever a key changes
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		// Relies on onActivityCreated having already created m_checkBoxEnabler, which happens
		// before the first onResume.
		m_checkBoxEnabler.resume();
		updateSettings();
	}
 
	@Override
	public void onPause() {
		// Unregister the listener whenever a key changes
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// The listener is removed before the enabler is paused, so no change event reaches a
		// paused enabler.
		super.onPause();

		m_checkBoxEnabler.pause();
	}

	/**
	 * Sets the enabled state of the direct children of the screen only; nested entries are not
	 * touched one by one.
	 */
	protected void updateSettings() {
		boolean enable = m_checkBoxEnabler.isCheckBoxOn();
		int prefCount = getPreferenceScreen().getPreferenceCount();
		for (int i = 0; i < prefCount; i++) {
			Preference pref = getPreferenceScreen().getPreference(i);
			pref.setEnabled(enable);
		}
	}
 
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals(m_szKey)) { // si c'est la case à cocher générale
			updateSettings();
		}

		// mise à jour du summary correspondant au réglage modifié
		String szPref = updateSummary(sharedPreferences, key);
		// The text returned by updateSummary is reused so that a "<screen>_name" change can also
		// update that screen's summary.
		updateParentSummary(sharedPreferences, key, szPref);
	}

	/**
	 * Returns the text shown as summary, or "" for types not handled. For a ListPreference it also
	 * returns "" even though the entry becomes the summary.
	 */
	public String updateSummary(SharedPreferences sharedPreferences, String key) {
		String szPref = "";

		Preference preference = findPreference(key);
		
		if(preference instanceof ListPreference){
			// Set summary to be the user-description for the selected value
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		} 
		else if (preference instanceof MultiSelectListPreference) {
            // Its selected values, joined
            szPref = TextUtils.join(", ", ((MultiSelectListPreference) preference).getValues());
            preference.setSummary(szPref);
        } 
		else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // Set summary to be the user-description for the selected value
        	szPref = editTextPreference.getText();
			// Keeps only the variation bits of the input type. For example, a text password field
			// gives TYPE_TEXT_VARIATION_PASSWORD (0x80) here.
			int nType = editTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION;
			Boolean bIsPassword = (nType == InputType.TYPE_TEXT_VARIATION_PASSWORD) || 
								   (nType == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editTextPreference.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
								   (nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);

			// Each character becomes one star, so "abc" becomes "***". The masked text is
			// returned, so updateParentSummary never receives the real value. A null text leaves
			// the summary as it was and returns null.
			if(bIsPassword) {
				// on remplace les caractères par des étoiles
				String szMask = "";
				if(szPref != null) {
					for(int i = 0; i < szPref.length(); i++) {
						szMask += "*";
					}
					szPref = szMask;
					editTextPreference.setSummary(szPref);
				}
			}
			else {
				// An empty value falls back to the string resource named key + "_summary", for
				// example "host" gives "host_summary". If there is none, the summary becomes "".
				if(szPref == null || szPref.isEmpty()) {
					// summary non défini ?
					int nSummaryID = getResources().getIdentifier(key+"_summary", "string", m_activity.getPackageName());
					if(nSummaryID > 0) {
						szPref = getString(nSummaryID);
					}
					else {
						szPref = "";
					}
				}
				editTextPreference.setSummary(szPref);
			}
        }
		
		return szPref;
	}

	public void updateParentSummary(SharedPreferences sharedPreferences, String key, String szPref) {
		// Normalised because password and list branches can hand back null.
		if(szPref == null) szPref = "";
		// vérification d'un changement de nom de PreferenceScreen dans le cas de PreferenceScreen à vocation dynamique
		if(key.endsWith("_name")) {
			// Only the "_name" suffix is removed: "srv1_name" gives "srv1", and "a_name_name"
			// gives "a_name".
			String szPrefKey = key.substring(0, key.length() - "_name".length());
			// récupération de la PreferenceScreen associée
			Preference preferenceScreen = findPreference(szPrefKey);
			if(preferenceScreen != null && preferenceScreen instanceof PreferenceScreen) {
				PreferenceScreen preference = (PreferenceScreen)preferenceScreen;
				// récupération du nom actuel
				String szScreenName = (String) preference.getTitle();
				// An empty name, or one equal to the screen title, shows the "<screen>_summary"
				// resource instead. Without that resource, the name itself (possibly empty) stays
				// as summary.
				if(szPref.isEmpty() || szScreenName.equals(szPref)) {
					// summary non défini ou analogue à celui par défaut
					int nSummaryID = getResources().getIdentifier(szPrefKey+"_summary", "string", m_activity.getPackageName());
					if(nSummaryID > 0) {
						szPref = getString(nSummaryID);
					}
				}
				// mise à jour du summary
				preference.setSummary(szPref);
			}
		}
	}
	
	/**
	 * Sets initial summaries, recursing into categories and screens. Unlike updateSummary, an
	 * empty value leaves the summary from the XML untouched.
	 */
	private void initSummary(Preference p) {
		if (p instanceof PreferenceCategory) {
			PreferenceCategory cat = (PreferenceCategory) p;
			for (int i = 0; i < cat.getPreferenceCount(); i++) {
				initSummary(cat.getPreference(i));
			}
		} else if (p instanceof PreferenceScreen) {
			// récupération des valeurs et des summary pour les PreferenceScreen directs à vocation dynamique
			PreferenceScreen pscr = (PreferenceScreen)p;
			// A screen with key K takes its summary from the EditTextPreference K_name, if one
			// exists.
			String szNameKey = pscr.getKey() + "_name";
			// on récupère le p numéroté pour la modif de nom éventuelle
			Preference pTmp = findPreference(szNameKey);
			if(pTmp != null && pTmp instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) pTmp;
				// Set summary to be the user-description for the selected value
				String szPref = editTextPreference.getText();
				int nType = editTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION;
				Boolean bIsPassword = (nType == InputType.TYPE_TEXT_VARIATION_PASSWORD) || 
									   (nType == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editTextPreference.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
									   (nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
				// A password-typed name is never shown as the screen summary.
				if(!bIsPassword) {
					// summary dans le cas de p à vocation dynamique
					String szScreenName = (String) pscr.getTitle();
					if(szPref == null || szPref.isEmpty() || szScreenName.equals(szPref)) {
						// summary non défini ou analogue à celui par défaut
						int nSummaryID = getResources().getIdentifier(pscr.getKey()+"_summary", "string", m_activity.getPackageName());
						if(nSummaryID > 0) {
							szPref = getString(nSummaryID);
						}
						else {
							szPref = "";
						}
					}
					// mise à jour du summary
					p.setSummary(szPref);
				}
	        }

			// Children are handled after the screen's own summary is set.
			for (int i = 0; i < pscr.getPreferenceCount(); i++) {
				initSummary(pscr.getPreference(i));
			}
		} else {
			String szPref;

			if(p instanceof ListPreference) {
				// Set summary to be the user-description for the selected value
				ListPreference listPreference = (ListPreference) p;
				CharSequence s = listPreference.getEntry();
				if(s != null) {
					szPref = s.toString();
					if(szPref != null && szPref.length() > 0) {
						p.setSummary(szPref);
					}
				}
			} 
			else if (p instanceof EditTextPreference) {
				EditTextPreference editTextPreference = (EditTextPreference) p;
				// Set summary to be the user-description for the selected value
				szPref = editTextPreference.getText();
				int nType = editTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION;
				Boolean bIsPassword = (nType == InputType.TYPE_TEXT_VARIATION_PASSWORD) || 
									   (nType == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editTextPreference.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
									   (nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
				if(bIsPassword) {
					// on remplace les caractères par des étoiles
					String szMask = "";
					// Stars are shown only for a non-empty value; an empty password keeps the XML
					// summary.
					if(szPref != null && szPref.length() > 0) {
						for(int i = 0; i < szPref.length(); i++) {
							szMask += "*";
						}
						p.setSummary(szMask);
					}
				}
				else {
					if(szPref != null && szPref.length() > 0) {
						p.setSummary(szPref);
					}
				}
			} 
			else if (p instanceof MultiSelectListPreference) {
				// Set summary to be the selected values, joined
				szPref = TextUtils.join(", ", ((MultiSelectListPreference) p).getValues());
				if(szPref != null && szPref.length() > 0) {
					p.setSummary(szPref);
				}
			}	
			else if (p instanceof UCustomFormulaEditPreference) {
				UCustomFormulaEditPreference uCustomFormulaEditPreference = (UCustomFormulaEditPreference) p;
				// Set summary to be the user-description for the selected value
				szPref = uCustomFormulaEditPreference.getValue();
				if(szPref != null && szPref.length() > 0) {
					p.setSummary(szPref);
				}
			}
		}
	}
}
