/*
 * Groups the styles of one named stylesheet: a base style plus styles for list titles, subtitles,
 * descriptions and dates, backgrounds and item backgrounds. Each slot starts null and stays null
 * until set, so readers must handle a missing style; the parser fills only the base slot and the
 * four list slots. Setters store the object they are given, so a style changed through one holder
 * is seen by every holder that shares it.
 */
package fr.melrenia.appmobilecommuns;

public class UStyleHolder
{
	final static String s_szMVS = "MVS - " + UStyleHolder.class.getSimpleName();
	
	private String m_szName;
	private UStyle m_uStyleListeTitre;
	private UStyle m_uStyleListeSousTitre;
	private UStyle m_uStyleListeDescription;
	private UStyle m_uStyleListeDate;
	private UStyle m_uStyleFond;
	private UStyle m_uStyleFondItem;
	private UStyle m_uStyleBase;

	public UStyleHolder()
	{
		m_szName = "";
		m_uStyleListeTitre = null;
		m_uStyleListeSousTitre = null;
		m_uStyleListeDescription = null;
		m_uStyleListeDate = null;
		m_uStyleFond = null;
		m_uStyleFondItem = null;
		m_uStyleBase = null;
	}
	
	/**
	 * A null source gives an empty name; otherwise the source name is copied trimmed, and its
	 * styles are the same objects as in the source.
	 */
	public UStyleHolder(UStyleHolder uStyleHolder)
	{
		// With a null source every style slot keeps Java's default of null, as in the no-argument
		// constructor.
		if (uStyleHolder == null)
		{
			m_szName = "";
			return;
		}

		// The source name is never null, because setName and the constructors store "" in place of
		// null.
		m_szName = uStyleHolder.getName().trim();
		m_uStyleListeTitre = uStyleHolder.getStyleListeTitre();
		m_uStyleListeSousTitre = uStyleHolder.getStyleListeSousTitre();
		m_uStyleListeDescription = uStyleHolder.getStyleListeDescription();
		m_uStyleListeDate = uStyleHolder.getStyleListeDate();
		m_uStyleFond = uStyleHolder.getStyleFond();
		m_uStyleFondItem = uStyleHolder.getStyleFondItem();
		m_uStyleBase = uStyleHolder.getStyleBase();
	}
	
	public String getName()
	{
		return m_szName;
	}
	
	public void setName(String szName)
	{
		// Null and empty give "", and other names are trimmed, so getName never returns null.
		if ((szName != null) && (szName.length() > 0))
			m_szName = szName.trim();
		else
			m_szName = "";
	}

	public UStyle getStyleListeTitre()
	{
		return m_uStyleListeTitre;
	}
	
	public void setStyleListeTitre(UStyle uStyleListeTitre)
	{
		m_uStyleListeTitre = uStyleListeTitre;
	}
	
	public UStyle getStyleListeSousTitre()
	{
		return m_uStyleListeSousTitre;
	}
	
	public void setStyleListeSousTitre(UStyle uStyleListeSousTitre)
	{
		m_uStyleListeSousTitre = uStyleListeSousTitre;
	}
	
	public UStyle getStyleListeDescription()
	{
		return m_uStyleListeDescription;
	}
	
	public void setStyleListeDescription(UStyle uStyleListeDescription)
	{
		m_uStyleListeDescription = uStyleListeDescription;
	}
	
	public UStyle getStyleListeDate()
	{
		return m_uStyleListeDate;
	}
	
	public void setStyleListeDate(UStyle uStyleListeDate)
	{
		m_uStyleListeDate = uStyleListeDate;
	}
	
	public UStyle getStyleFond()
	{
		return m_uStyleFond;
	}
	
	public void setStyleFond(UStyle uStyleFond)
	{
		m_uStyleFond = uStyleFond;
	}
	
	public UStyle getStyleFondItem()
	{
		return m_uStyleFondItem;
	}
	
	public void setStyleFondItem(UStyle uStyleFondItem)
	{
		m_uStyleFondItem = uStyleFondItem;
	}

	public UStyle getStyleBase()
	{
		return m_uStyleBase;
	}
	
	public void setStyleBase(UStyle uStyleBase)
	{
		m_uStyleBase = uStyleBase;
	}
}
