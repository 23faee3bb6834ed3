// Stand-in for the social-sharing SDK that ActivityWeb calls by reflection: the bar's colours, set through
// the setters ActivityWeb looks up by name (this plain bar uses the background and text ones).
package com.socialize.ui.actionbar;

public class ActionBarOptions
{
	private int m_nBackgroundColor;
	private int m_nTextColor;

	public void setStrokeColor(int nColor)
	{
	}

	public void setAccentColor(int nColor)
	{
	}

	public void setFillColor(int nColor)
	{
	}

	public void setHighlightColor(int nColor)
	{
	}

	public void setBackgroundColor(int nColor)
	{
		m_nBackgroundColor = nColor;
	}

	public void setTextColor(int nColor)
	{
		m_nTextColor = nColor;
	}

	public int getBackgroundColor()
	{
		return m_nBackgroundColor;
	}

	public int getTextColor()
	{
		return m_nTextColor;
	}
}
