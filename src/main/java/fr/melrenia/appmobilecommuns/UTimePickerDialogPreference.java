/*
 * A preference that stores a time of day as epoch milliseconds and edits it in a TimePicker
 * dialog. A Calendar holds the current value: onSetInitialValue loads it from the persisted long
 * or a default string, and onBindDialogView shows its hour and minute. onDialogClosed copies the
 * chosen hour and minute back and persists them, and getSummary formats the value in the device's
 * time format.
 */
package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UTimePickerDialogPreference extends DialogPreference
{
	private TimePicker m_timePicker = null;
	private Calendar m_calendar;

	public UTimePickerDialogPreference(Context context)
	{
		this(context, null);
	}

	public UTimePickerDialogPreference(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public UTimePickerDialogPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
        setPositiveButtonText(R.string.apply);
        setNegativeButtonText(R.string.cancel);

        m_calendar = new GregorianCalendar();
	}

	@Override
	protected View onCreateDialogView()
	{
		Context context = getContext();
		
		m_timePicker = new TimePicker(context);
		// The picker follows the device's 12- or 24-hour setting.
		m_timePicker.setIs24HourView(DateFormat.is24HourFormat(context));
		
		return m_timePicker;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		// Runs after onCreateDialogView, which creates the m_timePicker used here.
		super.onBindDialogView(view);
		
		// Afficher les valeurs quand on rentre dans la preference
		m_timePicker.setCurrentHour(m_calendar.get(Calendar.HOUR_OF_DAY));
		m_timePicker.setCurrentMinute(m_calendar.get(Calendar.MINUTE));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		// Les modifs sont appliquees, le temps est enregistre
		if (positiveResult)
		{
			long lPrevious = m_calendar.getTimeInMillis();
			// Only hour and minute change, so the stored value keeps the calendar's day, seconds
			// and milliseconds: 08:15:30 set to 21:40 becomes 21:40:30 on the same day.
			m_calendar.set(Calendar.HOUR_OF_DAY, m_timePicker.getCurrentHour());
			m_calendar.set(Calendar.MINUTE, m_timePicker.getCurrentMinute());
			
			// The value is persisted only if the change listener accepts the Long; a rejected
			// time is dropped and the previous one shown again.
			if (callChangeListener(m_calendar.getTimeInMillis()))
			{
				persistLong(m_calendar.getTimeInMillis());
				notifyChanged();
			}
			else m_calendar.setTimeInMillis(lPrevious);
			setSummary(getSummary());
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The XML default is read as text and must hold decimal milliseconds, since
		// onSetInitialValue parses it with Long.parseLong.
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		if (restoreValue)
		{
			// When nothing is persisted, getPersistedLong returns its argument, so the default
			// applies, or the present moment when no default is given.
			if (null == defaultValue)
				m_calendar.setTimeInMillis(getPersistedLong(System.currentTimeMillis()));
			else
				m_calendar.setTimeInMillis(getPersistedLong(Long.parseLong((String)defaultValue)));
		}
		else
		{
			if (null == defaultValue)
			{
				m_calendar.setTimeInMillis(System.currentTimeMillis());
			}
			else
			{
				m_calendar.setTimeInMillis(Long.parseLong((String)defaultValue));
			}
		}
		
		setSummary(getSummary());
	}

	@Override
	public CharSequence getSummary()
	{
		// m_calendar is only assigned at the end of the constructor, so a call before that gets no
		// summary.
		if(null == m_calendar) return null;

	   return DateFormat.getTimeFormat(getContext()).format(new Date(m_calendar.getTimeInMillis()));
	}
}
