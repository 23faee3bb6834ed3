/*
 * A ListPreference whose choice dialog shows an image beside each entry. The constructor turns a
 * string array of image file paths, named by the styled attributes, into drawable resource ids
 * kept in the same order as the entries. onPrepareDialogBuilder hands entries, ids and the current
 * index to the inner UImageArrayAdapter, and setSummary sets the preference's own icon from the
 * entry whose text equals the summary.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;

public class UImageListPreference extends ListPreference
{
	private int [] m_arResourceIds = null;
	
	public UImageListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.UImageListPreference);

		int numberOfAttributes = attributesArray.getIndexCount();
		// The array id is read from the last attribute index present, with -1 when it is missing.
		int imgArrayResourceId = attributesArray.getResourceId((numberOfAttributes-1), -1);

		String[] imageNames = context.getResources().getStringArray(imgArrayResourceId);
		
		m_arResourceIds = new int[imageNames.length];
		
		for (int i = 0; i < imageNames.length; ++i)
		{
			// Drops the text up to the first slash and from the last dot, e.g.
			// "res/drawable/flag.png" becomes "drawable/flag", which getIdentifier resolves as
			// type and name since no type is passed.
			String imageName = imageNames[i].substring(imageNames[i].indexOf('/') + 1, imageNames[i].lastIndexOf('.'));
			m_arResourceIds[i] = context.getResources().getIdentifier(imageName, null, context.getPackageName());
		}
		
		attributesArray.recycle();
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		// The index starts from the stored value, defaulting to "0", but a non-empty summary equal
		// to an entry's text takes precedence.
		String szValue = this.getSharedPreferences().getString(this.getKey(), "0");
		int index = findIndexOfValue(szValue);
		CharSequence summary = getSummary();
		if (null != summary)
		{
			if (summary.length() > 0)
			{
				CharSequence[] entries = getEntries();
				for (int i = 0; i < entries.length; ++i)
				{
					String szEntry = (String)entries[i];
					if (szEntry.compareTo((String)summary)==0)
					{
						index = i;
						break;
					}
				}
			}
		}
	    ListAdapter listAdapter = new UImageArrayAdapter(getContext(), R.layout.list_preference_icon, getEntries(), m_arResourceIds, index);
	    builder.setAdapter(listAdapter, this);
	    
	    super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void setSummary(CharSequence summary)
	{	
		super.setSummary(summary);
		
		CharSequence[] entries = getEntries();
		
		for (int i = 0; i < entries.length; ++i)
		{
			String szEntry = (String)entries[i];
			if (szEntry.compareTo((String)summary)==0)
			{
				// Relies on m_arResourceIds matching getEntries() index for index.
				setIcon(m_arResourceIds[i]);
				break;
			}
		}
		
	}

	private class UImageArrayAdapter extends ArrayAdapter<CharSequence>
	{
		private int [] m_arResourceIds = null;
		private int m_nSelectedPosition = 0;
		
		public UImageArrayAdapter(Context context, int textViewResourceId, CharSequence[] objects, int[] arResourceIds, int nSelectedPosition)
		{
			super(context, textViewResourceId, objects);
			m_nSelectedPosition = nSelectedPosition;
			m_arResourceIds = arResourceIds;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The context must be an Activity for this cast; rows are inflated fresh on each call,
			// so convertView is never reused and only the selected row ends up checked.
			LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
			View rowView = inflater.inflate(R.layout.list_preference_icon, parent, false);
			
			ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
			imageView.setImageResource(m_arResourceIds[position]);

			
			CheckedTextView textView = (CheckedTextView) rowView.findViewById(R.id.check);
			textView.setText(getItem(position));			
			
			if (position == m_nSelectedPosition)
			{
				textView.setChecked(true);
			}
			
			return rowView;
		}
	}

}
