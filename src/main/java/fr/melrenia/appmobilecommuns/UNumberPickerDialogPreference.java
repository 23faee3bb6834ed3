package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Preference that stores an int through persistInt, chosen with a NumberPicker. The XML attributes
 * min, max and unit are read by name, whatever their namespace (android:min, app:unit or a plain
 * unit="km"); unit may be a string resource. android:defaultValue gives the initial value.
 */
public class UNumberPickerDialogPreference extends DialogPreference
{
	private NumberPicker m_numberPicker = null;
	private int m_nMin = 0;
	private int m_nMax = 100;
	private int m_nValue = 0;
	private String m_szUnit = ""; //$NON-NLS-1$

	public UNumberPickerDialogPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		setPositiveButtonText(R.string.apply);
		setNegativeButtonText(R.string.cancel);

		for (int i = 0 ; (null != attrs) && (i < attrs.getAttributeCount()) ; i++)
		{
			String szName = attrs.getAttributeName(i);
			if ("min".equals(szName)) m_nMin = attrs.getAttributeIntValue(i, m_nMin); //$NON-NLS-1$
			else if ("max".equals(szName)) m_nMax = attrs.getAttributeIntValue(i, m_nMax); //$NON-NLS-1$
			else if ("unit".equals(szName)) //$NON-NLS-1$
			{
				int nId = attrs.getAttributeResourceValue(i, 0);
				m_szUnit = (0 != nId) ? context.getString(nId) : attrs.getAttributeValue(i);
			}
		}
		m_nValue = m_nMin;
	}

	public int getValue()
	{
		return m_nValue;
	}

	public String getUnit()
	{
		return m_szUnit;
	}

	@Override
	protected View onCreateDialogView()
	{
		m_numberPicker = new NumberPicker(getContext());
		m_numberPicker.setMinValue(m_nMin);
		m_numberPicker.setMaxValue(m_nMax);
		m_numberPicker.setWrapSelectorWheel(false);

		return m_numberPicker;
	}

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		m_numberPicker.setValue(m_nValue);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			// Takes a value typed in the picker's field before reading it.
			m_numberPicker.clearFocus();
			int nValue = m_numberPicker.getValue();

			// The change listener can reject the value; persisting fires onSharedPreferenceChanged,
			// where the settings fragment writes the "value unit" summary.
			if (callChangeListener(nValue))
			{
				m_nValue = nValue;
				persistInt(m_nValue);
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return a.getInt(index, m_nMin);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		int nDefault = (defaultValue instanceof Integer) ? (Integer)defaultValue : m_nValue;
		m_nValue = restoreValue ? getPersistedInt(nDefault) : nDefault;
		if (!restoreValue) persistInt(m_nValue);
	}
}
