/*
 * Builds the tab's view from a text and a click listener that must be set before the view is
 * created, because onCreateView reads them only once. A non-empty text gives a vertical layout
 * holding one flat button whose click goes to the stored listener. A null or empty text gives a
 * blank, centred TextView instead. The tab callbacks do nothing, and the tab reports neither back
 * history nor loading.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/*************************************************************************/
// Placeholder tab showing a clickable text, or an empty view
/*************************************************************************/
public class FragmentDummy extends Fragment implements ITabFragment
{
	// Init
	private String m_szText = "";
	/**
	 * Passed to the button unchanged; null leaves the button with no click listener.
	 */
	private View.OnClickListener m_onClickListener = null;
	
	//====================================================================
	// ITabFragment methods
	//====================================================================

	@Override
	public void reloadMe()
	{
	}

	@Override
	public void doLoadMe()
	{
	}

	@Override
	public void wakenTab()
	{
	}

	@Override
	public void pauseTab()
	{
	}

	@Override
	public boolean canGoBack()
	{
		// No navigation history is kept, so there is never a page to go back to.
		return false;
	}

	@Override
	public void goBack()
	{
	}

	@Override
	public boolean isLoading()
	{
		// Nothing is loaded in the background, so the tab is never reported as busy.
		return false;
	}

	@Override
	public void cancelMe()
	{
	}

	//====================================================================
	// Fragment methods
	//====================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		View rootView = null;
		Activity activity = getActivity();
		// A null text and an empty text both fall through to the blank TextView branch.
		if (m_szText != null && m_szText.length() > 0)
		{
			LinearLayout linearLayout = new LinearLayout(activity);
			rootView = linearLayout;
			// The weight of 1 only takes effect when the container is a LinearLayout; the height
			// follows the button.
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			
			// The five units are raw pixels, not density-independent units.
			linearLayout.setPadding(0, 5, 0, 0);
            Button button = new Button(activity);
            // The text after the first line break is shown smaller
            int nPos = m_szText.indexOf('\n');
            Spannable span = new SpannableString(m_szText);
            // The test is nPos > 0 rather than >= 0, so a text that begins with a line break is
            // drawn at one uniform size. Example: "Title\nsub" gives nPos 5, so "Title" keeps full
            // size and "\nsub" is drawn at 70%.
            if (nPos > 0)
            {
	            span.setSpan(new RelativeSizeSpan(1.0f), 0, nPos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            span.setSpan(new RelativeSizeSpan(0.7f), nPos, m_szText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else span.setSpan(new RelativeSizeSpan(1.0f), 0, m_szText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            button.setText(span);
            button.setOnClickListener(m_onClickListener);
            
			// The theme's selectableItemBackground drawable replaces the default button
			// background, and the TypedArray is recycled as soon as it has been read.
			int[] attrs = new int[] { android.R.attr.selectableItemBackground };
	        TypedArray ta = activity.obtainStyledAttributes(attrs);
	        Drawable drawableFromTheme = ta.getDrawable(0);
	        ta.recycle();
	        button.setBackgroundDrawable(drawableFromTheme);

            linearLayout.addView(button);
		}
		else
		{
			// Nothing is set on this view, so the tab shows blank.
			TextView textview = new TextView(activity);
			rootView = textview;
			textview.setGravity(Gravity.CENTER);
		}
        return rootView;
    }

	//====================================================================
	// Accesseurs
	//====================================================================

	public void setText(String szText)
	{
		// This value is only read in onCreateView, so a text set after the view exists shows only
		// once the view is recreated.
		m_szText = szText;
	}

	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		m_onClickListener = onClickListener;
	}
}
