/*
 * Holds one text style: name, font name, size, colour as text and as an ARGB int, background
 * colour, typeface style and gravity. The defaults are size 12, opaque black on opaque white,
 * Typeface.NORMAL and Gravity.LEFT. String setters turn loosely written values, such as XML
 * attributes, into these fields, while int and float setters store values as given. The font
 * colour is kept in two forms, and only setFontColour(String) updates both; getters return the
 * fields directly.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

public class UStyle
{
	final public static int s_nDEFAULT_BACK_COLOUR = 0xFFFFFFFF;
	final public static int s_nDEFAULT_COLOUR = 0xFF000000;
	final public static float s_fDEFAULT_SIZE = 12.0f;
	/**
	 * The same colour as s_nDEFAULT_COLOUR, written in the #AARRGGBB text form that setFontColour
	 * stores.
	 */
	final public static String s_szDEFAULT_COLOUR = "#ff000000";

    final static String s_szMVS = "MVS - " + UStyle.class.getSimpleName();

    private String m_szName;
    private String m_szFontName;
    private float m_fFontSize;
    private String m_szFontColour;
    private int m_nFontColour;
    private int m_nBackColour;
    private int m_nTypeFace;
    private int m_nAlignment;

    public UStyle()
    {
    	// Defauts
    	m_szName = "";
    	m_szFontName = "";
    	m_fFontSize = s_fDEFAULT_SIZE;
    	m_szFontColour = s_szDEFAULT_COLOUR;
    	m_nFontColour = s_nDEFAULT_COLOUR;
    	m_nBackColour = s_nDEFAULT_BACK_COLOUR;
    	m_nTypeFace = Typeface.NORMAL;
    	m_nAlignment = Gravity.LEFT;
    }

    /**
     * Copies every field of the source, trimming its strings, and a null source gives the same
     * defaults as the no-argument constructor. The source's strings are non-null because neither
     * the constructors nor the String setters store null.
     */
    public UStyle(UStyle uStyle)
	{
		if (uStyle != null)
		{
			m_szName = uStyle.getName().trim();
			m_szFontName = uStyle.getFontName().trim();
			m_fFontSize = uStyle.getFontSize();
			m_szFontColour = uStyle.getFontColour().trim();
			m_nFontColour = uStyle.getFontColor();
			m_nBackColour = uStyle.getBackColor();
			m_nTypeFace = uStyle.getTypeface();
			m_nAlignment = uStyle.getAlignment();
		}
		else
		{
	    	// Defauts
	    	m_szName = "";
	    	m_szFontName = "";
	    	m_fFontSize = s_fDEFAULT_SIZE;
	    	m_szFontColour = s_szDEFAULT_COLOUR;
	    	m_nFontColour = s_nDEFAULT_COLOUR;
	    	m_nBackColour = s_nDEFAULT_BACK_COLOUR;
	    	m_nTypeFace = Typeface.NORMAL;
	    	m_nAlignment = Gravity.LEFT;
		}
	}

	public String getName()
	{
		return m_szName;
	}

	public void setName(String szName)
	{
		// Null and empty both give "", so getName never returns null; a name made only of spaces
		// trims to "".
		if ((szName != null) && (szName.length() > 0))
			m_szName = szName.trim();
		else
			m_szName = "";
	}

	public String getFontName()
	{
		return m_szFontName;
	}

	public void setFontName(String szFontName)
	{
		if ((szFontName != null) && (szFontName.length() > 0))
			m_szFontName = szFontName.trim();
		else
			m_szFontName = "";
	}

	public float getFontSize()
	{
		return m_fFontSize;
	}

	/**
	 * Accepts text such as "14px" or " 14 ": every "px" is removed and the rest is parsed, so
	 * "14px" gives 14.0. Text that still is not a number leaves the previous size in place, while
	 * null or empty restores the default 12.
	 */
	public void setFontSize(String szFontSize)
	{
		if ((szFontSize != null) && (szFontSize.length() > 0))
		{
			String szSizeNoPx = szFontSize.replaceAll("px", "");

			try
			{
				m_fFontSize = Float.parseFloat(szSizeNoPx.trim());
			}
			catch (Exception e)
			{
			}
		}
		else
			m_fFontSize = s_fDEFAULT_SIZE;
	}

	public void setFontSize(float fFontSize)
	{
		m_fFontSize = fFontSize;
	}

	public String getFontColour()
	{
		return m_szFontColour;
	}

	/**
	 * Normalises the text to #AARRGGBB before parsing. A missing "#" is added, a three-digit
	 * shorthand is doubled out with full alpha ("#abc" becomes "#ffaabbcc"), and six digits get an
	 * "ff" alpha ("123456" becomes "#ff123456"). Other lengths are passed on as they are.
	 */
	public void setFontColour(String szFontColour)
	{
		if ((szFontColour != null) && (szFontColour.length() > 0))
		{
			String szColorToUse = szFontColour;

			if ('#' != szFontColour.charAt(0))
				szColorToUse = "#" + szFontColour;

			if (4 == szColorToUse.length())
			{
				szColorToUse = "#ff" + szColorToUse.charAt(1) + szColorToUse.charAt(1) + szColorToUse.charAt(2) + szColorToUse.charAt(2) + szColorToUse.charAt(3) + szColorToUse.charAt(3);
			}
			else if (7 == szColorToUse.length())
			{
				szColorToUse = szColorToUse.replaceFirst("#", "#ff");
			}

			m_szFontColour = szColorToUse.trim();

    		// If Color.parseColor rejects the normalised text, both forms fall back to opaque
    		// black together, so after this setter the string and the int agree.
    		try
    		{
    			int nColor = Color.parseColor(szColorToUse);
    			m_nFontColour = nColor;
    		}
    		catch (Exception e)
    		{
    			m_szFontColour = s_szDEFAULT_COLOUR;
    			m_nFontColour = s_nDEFAULT_COLOUR;
    		}
		}
		else
		{
			m_szFontColour = s_szDEFAULT_COLOUR;
			m_nFontColour = s_nDEFAULT_COLOUR;
		}
	}

	public int getFontColor()
	{
		return m_nFontColour;
	}

	public void setFontColor(int nFontColor)
	{
		m_nFontColour = nFontColor;
	}

	/**
	 * Unlike setFontColour, the text goes to Color.parseColor unchanged, so it needs a leading "#"
	 * or a colour name that Color accepts; any failure, null or empty gives opaque white.
	 */
	public void setBackColour(String szBackColour)
	{
		if ((szBackColour != null) && (szBackColour.length() > 0))
		{
    		try
    		{
    			int nColor = Color.parseColor(szBackColour);
    			m_nBackColour = nColor;
    		}
    		catch (Exception e)
    		{
    			m_nBackColour = s_nDEFAULT_BACK_COLOUR;
    		}
		}
		else
		{
			m_nBackColour = s_nDEFAULT_BACK_COLOUR;
		}
	}

	public int getBackColor()
	{
		return m_nBackColour;
	}

	public void setBackColor(int nBackColor)
	{
		m_nBackColour = nBackColor;
	}

	public int getTypeface()
	{
		return m_nTypeFace;
	}

	/**
	 * Matches "italic", "bold", "bold_italic" or "italic_bold", ignoring case; any other text,
	 * null or empty leaves the current typeface unchanged.
	 */
	public void setTypeface(String szTypeface)
	{
		if ((szTypeface != null) && (szTypeface.length() > 0))
		{
			if (0 == szTypeface.compareToIgnoreCase("italic"))
				m_nTypeFace = Typeface.ITALIC;
			else if (0 == szTypeface.compareToIgnoreCase("bold"))
				m_nTypeFace = Typeface.BOLD;
			else if ((0 == szTypeface.compareToIgnoreCase("bold_italic")) || (0 == szTypeface.compareToIgnoreCase("italic_bold")))
				m_nTypeFace = Typeface.BOLD_ITALIC;
		}
	}

	public void setTypeface(int nTypeFace)
	{
		m_nTypeFace = nTypeFace;
	}

	public int getAlignment()
	{
		return m_nAlignment;
	}

	/**
	 * Maps "left", "center" and "right", ignoring case, to Gravity constants; other text, null or
	 * empty leaves the alignment unchanged.
	 */
	public void setAlignment(String szAlignment)
	{
		if ((szAlignment != null) && (szAlignment.length() > 0))
		{
			if (0 == szAlignment.compareToIgnoreCase("left"))
				m_nAlignment = Gravity.LEFT;
			else if (0 == szAlignment.compareToIgnoreCase("center"))
				m_nAlignment = Gravity.CENTER;
			else if (0 == szAlignment.compareToIgnoreCase("right"))
				m_nAlignment = Gravity.RIGHT;
		}
	}

	public void setAlignment(int nAlignment)
	{
		m_nAlignment = nAlignment;
	}
}
