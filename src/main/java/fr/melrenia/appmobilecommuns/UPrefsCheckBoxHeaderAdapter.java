/*
 * Adapts preference headers to list rows, giving headers that carry a preference key a checkbox
 * bound to that key. The constructor builds one holder per header, at the same index as the
 * header, so getView can look up a row's enabler by position; a holder without an enabler marks a
 * header with no key. getView then picks a category row, a checkbox row or a plain row, and pause
 * and resume pass the lifecycle on to each enabler.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UPrefsCheckBoxHeaderAdapter extends ArrayAdapter<Header> {

	private LayoutInflater                  m_inflater          = null;
	/**
	 * Same length and order as the header list; null when that list is empty.
	 */
	private ArrayList<UCheckBoxHolder>      m_arCheckBoxEnablers= null;

	public UPrefsCheckBoxHeaderAdapter(Context context, List<Header> objects) {
		super(context, 0, objects);
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int nSize = objects.size();
		if ( nSize > 0 ) {
			m_arCheckBoxEnablers = new ArrayList<UCheckBoxHolder>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			for ( int i = 0; i < nSize; i++ ) {
				Header header = objects.get(i);
				Bundle bundle = header.fragmentArguments;
				UCheckBoxHolder checkBoxHolder  = new UCheckBoxHolder();
				// Fragment arguments "key" and "val" give the preference name and its default; a
				// header lacking a non-empty key keeps an empty holder.
				if ( bundle != null ) {
					String szKey = bundle.getString("key");
					if ( szKey != null && szKey.length() > 0 ) {
						boolean bChecked = bundle.getBoolean("val");
						CheckBox checkBox = new CheckBox(context);
						UCheckBoxEnabler checkBoxEnabler = new UCheckBoxEnabler(context, checkBox, szKey);
						// A saved preference wins over the default: with val true and nothing
						// saved under the key the box starts checked, but a saved false leaves it
						// unchecked.
						bChecked = prefs.getBoolean(szKey, bChecked);
						checkBox.setChecked(bChecked);
						checkBoxHolder = new UCheckBoxHolder(checkBoxEnabler);
					}
				}
				m_arCheckBoxEnablers.add(checkBoxHolder);
			}
		}
	}

	/**
	 * Populate new items in the list.
	 */
	@Override @SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Header header = getItem(position);
		// A recycled row is kept only for the header it was built for
		if ( view == null || view.getTag() != header ) {
			// A header with neither fragment nor intent is drawn as a category title and never
			// uses the enablers.
			if ( header.fragment == null && header.intent == null ) {
				view = m_inflater.inflate(android.R.layout.preference_category, parent, false);
				((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));

			} 
			else {
				UCheckBoxHolder checkBoxHolder  = m_arCheckBoxEnablers.get(position);
				UCheckBoxEnabler checkBoxEnabler = checkBoxHolder.getCheckBoxEnabler();
				if ( checkBoxEnabler != null ) {
					view = m_inflater.inflate(R.layout.preference_header_checkbox_item, parent, false);
					((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
					((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
					((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
					// The enabler is pointed at the checkbox inside the freshly inflated row, in
					// place of the one made in the constructor.
					checkBoxEnabler.setCheckBox((CheckBox)view.findViewById(R.id.checkbox_item));
				}	
				else {
					view = m_inflater.inflate(R.layout.preference_header_item, parent, false);
					((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
					((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
					((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
				}
			}
			// Tagging the row with its header lets the check above reuse it only for that same
			// header; any other header gets a newly inflated row.
			view.setTag(header);
		} 
		return view;
	}
	
	public void resume() {
		if ( m_arCheckBoxEnablers != null ) {
			int nSize = m_arCheckBoxEnablers.size();
			if ( nSize > 0 ) {
				for ( int i = 0; i < nSize; i++ ) {
					UCheckBoxHolder checkBoxHolder  = m_arCheckBoxEnablers.get(i);
					UCheckBoxEnabler checkBoxEnabler = checkBoxHolder.getCheckBoxEnabler();
					// Headers without a key have no enabler and are skipped.
					if ( checkBoxEnabler != null ) {
						checkBoxEnabler.resume();
					}
					
				}
			}
		}
	}

	public void pause() {
		if ( m_arCheckBoxEnablers != null ) {
			int nSize = m_arCheckBoxEnablers.size();
			if ( nSize > 0 ) {
				for ( int i = 0; i < nSize; i++ ) {
					UCheckBoxHolder checkBoxHolder  = m_arCheckBoxEnablers.get(i);
					UCheckBoxEnabler checkBoxEnabler = checkBoxHolder.getCheckBoxEnabler();
					if ( checkBoxEnabler != null ) {
						checkBoxEnabler.pause();
					}
				}
			}
		}
	}
}
