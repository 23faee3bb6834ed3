package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.widget.CheckBox;

/**
 * USwitchEnabler for a CheckBox: mirrors it onto a boolean in the default SharedPreferences.
 */
public class UCheckBoxEnabler extends USwitchEnabler
{
	public UCheckBoxEnabler(Context context, CheckBox checkBox, String szKey)
	{
		super(context, checkBox, szKey);
	}
	
	public void setCheckBox(CheckBox checkBox)
	{
		setSwitchWhenAttached(checkBox);
	}
	
	public boolean isCheckBoxOn()
	{
		return isSwitchOn();
	}
}
