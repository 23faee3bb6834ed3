/*
 * Keeps a CompoundButton in step with a boolean in the default SharedPreferences under a fixed
 * key, read as false when absent. The enabler listens to one button at a time: setSwitch moves the
 * listener to a new button and loads the stored state into it, and every toggle is written back
 * with commit. pause and resume detach and reattach the listener around lifecycle changes.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;

public class USwitchEnabler implements CompoundButton.OnCheckedChangeListener
{
	protected final Context m_context;
	private CompoundButton m_switch;
	private String m_szKey;
	
	public USwitchEnabler(Context context, CompoundButton swtch, String szKey)
	{
		m_context = context;
		m_szKey = szKey;
		setSwitch(swtch);
	}
	
	public void setSwitch(CompoundButton swtch)
	{
        // Returns early for the same button, including null when no button is set yet; pause and
        // resume need a button.
        if (m_switch == swtch)
        {
            return;
        }
        
        if (m_switch != null)
        {
        	m_switch.setOnCheckedChangeListener(null);
        }
        
        m_switch = swtch;
        // The listener is attached before setChecked, so if the stored state differs from the
        // button, the change fires onCheckedChanged and writes the same value back.
        m_switch.setOnCheckedChangeListener(this);
        
        m_switch.setChecked(isSwitchOn());
    }

	/**
	 * Follows the button once it is on screen: a list builds rows it only measures, and those are
	 * never attached, so they do not take the key from the row that is shown.
	 */
	public void setSwitchWhenAttached(CompoundButton button)
	{
		button.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewAttachedToWindow(View view)
			{
				setSwitch((CompoundButton) view);
			}

			@Override
			public void onViewDetachedFromWindow(View view)
			{
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(m_szKey, isChecked);
		editor.commit();
	}
	
	public boolean isSwitchOn()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		return prefs.getBoolean(m_szKey, false);
	}
	
	public void resume()
	{
        m_switch.setOnCheckedChangeListener(this);
        m_switch.setChecked(isSwitchOn());
    }
	
	public void pause()
	{
        // Toggles made while paused are not stored, and resume reloads the stored state over them.
        m_switch.setOnCheckedChangeListener(null);
    }
}
