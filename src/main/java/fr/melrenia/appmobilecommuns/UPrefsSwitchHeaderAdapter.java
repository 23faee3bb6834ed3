/*
 * Adapts preference headers to list rows, adding a switch to headers whose fragment arguments name
 * a preference key. The constructor builds a holder list parallel to the headers, index for index,
 * so getView fetches the enabler for a row by its position; holders with no enabler stand for
 * headers without a key. getView chooses a category, switch or plain row layout, and resume and
 * pause are relayed to every enabler present.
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
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UPrefsSwitchHeaderAdapter extends ArrayAdapter<Header> {

	private LayoutInflater                  m_inflater          = null;
	/**
	 * Indexed like the headers; stays null if the adapter is built with no headers.
	 */
	private ArrayList<USwitchHolder>        m_arSwitchEnablers  = null;

	public UPrefsSwitchHeaderAdapter(Context context, List<Header> objects) {
		super(context, 0, objects);
		m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int nSize = objects.size();
		if ( nSize > 0 ) {
			m_arSwitchEnablers = new ArrayList<USwitchHolder>();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			for ( int i = 0; i < nSize; i++ ) {
				Header header = objects.get(i);
				Bundle bundle = header.fragmentArguments;
				USwitchHolder switchHolder  = new USwitchHolder();
				// The "key" string names the preference and the "val" boolean gives its default;
				// with no bundle or an empty key the header keeps a holder with no enabler.
				if ( bundle != null ) {
					String szKey = bundle.getString("key");
					if ( szKey != null && szKey.length() > 0 ) {
						boolean bChecked = bundle.getBoolean("val");
						Switch swtch = new Switch(context);
						USwitchEnabler switchEnabler = new USwitchEnabler(context, swtch, szKey);
						// The stored value takes precedence: with val false and true saved under
						// the key the switch starts on, and with nothing saved it stays off.
						bChecked = prefs.getBoolean(szKey, bChecked);
						swtch.setChecked(bChecked);
						switchHolder = new USwitchHolder(switchEnabler);
					}
				}
				m_arSwitchEnablers.add(switchHolder);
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
			// No fragment and no intent means a category heading, which needs no entry from the
			// holder list.
			if ( header.fragment == null && header.intent == null ) {
				view = m_inflater.inflate(android.R.layout.preference_category, parent, false);
				((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));

			} 
			else {
				USwitchHolder switchHolder  = m_arSwitchEnablers.get(position);
				USwitchEnabler switchEnabler = switchHolder.getSwitchEnabler();
				if ( switchEnabler != null ) {
					view = m_inflater.inflate(R.layout.preference_header_switch_item, parent, false);
					((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
					((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
					((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
					// The enabler is given the switch from this row's layout through
					// setSwitchWhenAttached rather than the switch built in the constructor.
					switchEnabler.setSwitchWhenAttached((Switch)view.findViewById(R.id.switch_item));
				}	
				else {
					view = m_inflater.inflate(R.layout.preference_header_item, parent, false);
					((ImageView)view.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
					((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
					((TextView)view.findViewById(android.R.id.summary)).setText(header.getSummary(getContext().getResources()));
				}
			}
			// The header tag is what the reuse check compares, so a recycled row built for another
			// header is inflated afresh.
			view.setTag(header);
		} 
		return view;
	}
	
	public void resume() {
		if ( m_arSwitchEnablers != null ) {
			int nSize = m_arSwitchEnablers.size();
			if ( nSize > 0 ) {
				for ( int i = 0; i < nSize; i++ ) {
					USwitchHolder switchHolder  = m_arSwitchEnablers.get(i);
					USwitchEnabler switchEnabler = switchHolder.getSwitchEnabler();
					if ( switchEnabler != null ) {
						switchEnabler.resume();
					}
					
				}
			}
		}
	}

	public void pause() {
		if ( m_arSwitchEnablers != null ) {
			int nSize = m_arSwitchEnablers.size();
			if ( nSize > 0 ) {
				for ( int i = 0; i < nSize; i++ ) {
					USwitchHolder switchHolder  = m_arSwitchEnablers.get(i);
					USwitchEnabler switchEnabler = switchHolder.getSwitchEnabler();
					// Only headers with a key have an enabler to pause.
					if ( switchEnabler != null ) {
						switchEnabler.pause();
					}
				}
			}
		}
	}

}
