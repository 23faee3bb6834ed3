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
import android.widget.Switch;

/**
 * Same settings page as FragmentSettingsCheckBox, but the master control in the action bar is a
 * Switch handled by USwitchEnabler. Arguments "xml" and "key" have the same meaning.
 */
public class FragmentSettingsSwitch extends PreferenceFragment implements OnSharedPreferenceChangeListener {
	
	private String m_szKey = "";
	private Activity m_activity = null;
	private USwitchEnabler m_switchEnabler;
	 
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
				// getIdentifier returns 0 for an unknown resource name, so nothing is loaded then.
				int nHeaders = getResources().getIdentifier(szXml, "xml", m_activity.getPackageName());
				if(nHeaders > 0) {
					addPreferencesFromResource(nHeaders);
					// readAgain false writes defaults only once and keeps values the user already
					// saved.
					PreferenceManager.setDefaultValues(m_activity, nHeaders, false); 
					
					// Initialisation des summary
					PreferenceScreen pref = getPreferenceScreen();
					for (int i = 0; i < pref.getPreferenceCount(); i++) {
						Preference p = pref.getPreference(i);
						if(p != null) {
							initSummary(p);
						}
					}
				}
			}

			// récupération de la clef de sharedPref de la switch bar
			String szKey = bundle.getString("key");
			// An empty or missing "key" leaves m_szKey as "", so the switch does not match any
			// real key.
			if(szKey != null && szKey.length() > 0) {
				m_szKey = szKey;
			}
		}
		
		// getActionBar returns null without an action bar, so the host activity must have one.
		ActionBar actionbar = m_activity.getActionBar();

		// création de la switch bar
		Switch actionBarSwitch = new Switch(m_activity);

		// placement de la switch bar
		actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);
		actionbar.setCustomView(
				actionBarSwitch,
				new ActionBar.LayoutParams(
						ActionBar.LayoutParams.WRAP_CONTENT,
						ActionBar.LayoutParams.WRAP_CONTENT,
						Gravity.CENTER_VERTICAL | Gravity.RIGHT));

		// enabler de la switch bar
		m_switchEnabler = new USwitchEnabler(getActivity(),
				actionBarSwitch, m_szKey);

		// modification générale des options de réglages
		updateSettings();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Used for resource lookups in the summary methods; cleared in onDetach.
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

		// m_switchEnabler exists here because onActivityCreated runs before the first onResume.
		m_switchEnabler.resume();
		updateSettings();
	}
 
	@Override
	public void onPause() {
		// Unregister the listener whenever a key changes
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

		// The listener is removed before the enabler is paused.
		super.onPause();

		m_switchEnabler.pause();
	}

	/**
	 * Only direct children of the screen get the switch state.
	 */
	protected void updateSettings() {
		boolean enable = m_switchEnabler.isSwitchOn();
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
		// Lets a "<screen>_name" change update the summary of its screen.
		updateParentSummary(sharedPreferences, key, szPref);
	}

	public String updateSummary(SharedPreferences sharedPreferences, String key) {
		String szPref = "";

		Preference preference = findPreference(key);
		
		if(preference instanceof ListPreference){
			// Set summary to be the user-description for the selected value
			ListPreference listPreference = (ListPreference) preference;
			// getEntry is null when the stored value matches no entry; null is then returned and
			// normalised in updateParentSummary.
			szPref = (String)listPreference.getEntry();
			preference.setSummary(szPref);
		} else if (preference instanceof MultiSelectListPreference) {
            // Its selected values, joined
            szPref = TextUtils.join(", ", ((MultiSelectListPreference) preference).getValues());
            preference.setSummary(szPref);
        } else if (preference instanceof EditTextPreference) {
            EditTextPreference editTextPreference = (EditTextPreference) preference;
            // Set summary to be the user-description for the selected value
        	szPref = editTextPreference.getText();
			// Keeps the variation bits; a text password field gives TYPE_TEXT_VARIATION_PASSWORD
			// (0x80).
			int nType = editTextPreference.getEditText().getInputType()&InputType.TYPE_MASK_VARIATION;
			Boolean bIsPassword = (nType == InputType.TYPE_TEXT_VARIATION_PASSWORD) || 
								   (nType == InputType.TYPE_NUMBER_VARIATION_PASSWORD && (editTextPreference.getEditText().getInputType() & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
								   (nType == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
			// One star per character ("abc" gives "***"). The masked text is what gets returned,
			// so the real value never reaches updateParentSummary.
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
				// Falls back to the string resource key + "_summary", or "" if there is none.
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
		if(szPref == null) szPref = "";
		// vérification d'un changement de nom de PreferenceScreen dans le cas de PreferenceScreen à vocation dynamique
		if(key.endsWith("_name")) {
			// The "_name" suffix is removed: "srv1_name" gives "srv1".
			String szPrefKey = key.substring(0, key.length() - "_name".length());
			// récupération de la PreferenceScreen associée
			Preference preferenceScreen = findPreference(szPrefKey);
			if(preferenceScreen != null && preferenceScreen instanceof PreferenceScreen) {
				PreferenceScreen preference = (PreferenceScreen)preferenceScreen;
				// récupération du nom actuel
				String szScreenName = (String) preference.getTitle();
				// An empty name, or one equal to the title, uses the "<screen>_summary" resource
				// when it exists.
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
	 * Initial summaries, recursive. Empty values keep the XML summary, unlike updateSummary.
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
			// A screen with key K is renamed from the EditTextPreference K_name, if present.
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
				// A password-typed name is never copied into the screen summary.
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
			} else if (p instanceof EditTextPreference) {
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
			} else if (p instanceof MultiSelectListPreference) {
				// Set summary to be the selected values, joined
				szPref = TextUtils.join(", ", ((MultiSelectListPreference) p).getValues());
				if(szPref != null && szPref.length() > 0) {
					p.setSummary(szPref);
				}
			} else if (p instanceof UCustomFormulaEditPreference) {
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
