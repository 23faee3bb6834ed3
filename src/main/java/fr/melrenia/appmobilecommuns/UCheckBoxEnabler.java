package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.view.View;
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
	
	/**
	 * Follows the check box once it is on screen: a list builds rows it only measures, and those are
	 * never attached, so they do not take the key from the row that is shown.
	 */
	public void setCheckBox(CheckBox checkBox)
	{
		checkBox.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View view)
			{
				setSwitch((CheckBox) view);
			}

			@Override
			public void onViewDetachedFromWindow(View view)
			{
			}
		});
	}
	
	public boolean isCheckBoxOn()
	{
		return isSwitchOn();
	}
}
