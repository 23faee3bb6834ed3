package fr.melrenia.appmobilecommuns;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * Text preference holding a formula. On OK the formula is kept only if UCalculator accepts it,
 * checked as UCustomListPreference does: "#TC#" becomes (10), text from the last "##" and then from
 * the last ";" is dropped, and every x becomes (3). A rejected formula shows the error in a Toast
 * and the old value stays.
 */
public class UCustomFormulaEditPreference extends EditTextPreference
{
	public UCustomFormulaEditPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public String getValue()
	{
		return getText();
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		// An empty text is kept: it clears the formula.
		if (positiveResult && (0 < getEditText().length()))
		{
			String szEquation = getEditText().getText().toString().replaceAll("#TC#", "(10)"); //$NON-NLS-1$ //$NON-NLS-2$
			if (-1 < szEquation.lastIndexOf("##")) szEquation = szEquation.substring(0, szEquation.lastIndexOf("##")); //$NON-NLS-1$ //$NON-NLS-2$
			if (-1 < szEquation.lastIndexOf(";")) szEquation = szEquation.substring(0, szEquation.lastIndexOf(";")); //$NON-NLS-1$ //$NON-NLS-2$
			try
			{
				new UCalculator(getContext(), szEquation.replaceAll("x", "(3)")).evaluateEquation(); //$NON-NLS-1$ //$NON-NLS-2$
			}
			catch (UCalculator.USyntaxException ue)
			{
				Toast.makeText(getContext(), ue.getMessage(), Toast.LENGTH_SHORT).show();
				positiveResult = false;
			}
		}
		super.onDialogClosed(positiveResult);
	}
}
