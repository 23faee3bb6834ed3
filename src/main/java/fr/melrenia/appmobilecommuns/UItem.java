/*
 * Holds one list entry and builds its on-screen form. The setters trim text and turn null into "",
 * parse numbers with fallbacks, and derive a date and location flags from their inputs.
 * inflateControls binds the entry to a layout view in one of two ways. With the checkbox option, a
 * checkbox drives a single control, and a confirm dialog can be shown first. Otherwise a button is
 * styled from a named stylesheet and then every control is inflated, inside a grid when there are
 * several. onComplete re-syncs the checkbox once a control finishes its request, and compareTo
 * orders entries by the entry's own sorter, falling back to the title.
 */
package fr.melrenia.appmobilecommuns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UItem implements Comparable<UItem>, IOnCompleteListener
{
	//------------------------------------------------------------------------------
	static final String s_szMVS = "MVS - UItem";

	//------------------------------------------------------------------------------
	// Type const
	public static final int s_nLIST_ITEM_0			 = 0;
	/**
	 * Type codes compared outside this class; within it, only s_nLIST_ITEM_10300 is assigned, to
	 * the lone control in checkbox mode.
	 */
	public static final int s_nLIST_ITEM_1			 = 1;
	public static final int s_nLIST_ITEM_2			 = 2;
	public static final int s_nLIST_ITEM_3			 = 3;
	public static final int s_nLIST_ITEM_8			 = 8;
	public static final int s_nLIST_ITEM_20			 = 20;
	public static final int s_nLIST_ITEM_50			 = 50;
	public static final int s_nLIST_ITEM_51			 = 51;
	public static final int s_nLIST_ITEM_52			 = 52;
	public static final int s_nLIST_ITEM_60			 = 60;
	public static final int s_nLIST_ITEM_110		 = 110;
	public static final int s_nLIST_ITEM_111		 = 111;
	public static final int s_nLIST_ITEM_112		 = 112;
	public static final int s_nLIST_ITEM_120		 = 120;

	public static final int s_nLIST_ITEM_300		 = 300;
	public static final int s_nLIST_ITEM_310		 = 310;
	
	public static final int s_nLIST_ITEM_1000		 = 1000;

	public static final int s_nLIST_ITEM_10000		 = 10000;
	public static final int s_nLIST_ITEM_10001		 = 10001;
	public static final int s_nLIST_ITEM_10003		 = 10003;
	public static final int s_nLIST_ITEM_10002		 = 10002;
	public static final int s_nLIST_ITEM_10004		 = 10004;
	public static final int s_nLIST_ITEM_10005		 = 10005;
	public static final int s_nLIST_ITEM_10300		 = 10300;

	//------------------------------------------------------------------------------
	// Constante pour la position des items
	static final int s_nPANEL_TOP			 = 0;
	/**
	 * s_nPANEL_TOP is the value both constructors give m_nPanelPos; setPanelPos stores any int
	 * without checking it against these two.
	 */
	static final int s_nPANEL_BOT			 = 1;

	//------------------------------------------------------------------------------
	// Constante pour les icones click, web ou social
	public static final int s_nCLICKNOT		 = 0;
	public static final int s_nEMBEDWEB		 = 1;
	public static final int s_nCARTOWEB		 = 2;
	public static final int s_nALIENWEB		 = 3;
	// Action spécifique non Web (pour 0)
	public static final int s_nOPENLIST		 = 4;
	public static final int s_nSWAPLIST		 = 5;
	public static final int s_nMESSAGER		 = 6;
	// Contrôles spéciaux
	public static final int s_nLOADTABS		 = 300;
	public static final int s_nINAPPSKU		 = 340;
	public static final int s_nTOMARKET		 = 320;
	public static final int s_nWEBPOPUP		 = 360;

	//------------------------------------------------------------------------------
	public static final int s_nITEM_HEIGHT			 = 100;

	//------------------------------------------------------------------------------
	// 2. Infos internes
	// Les contrôles
	private ArrayList<UItemControl>		m_arControls			 = null;
	// La vue au layout et au réveil du controle de l'item
	private View						m_layoutView			 = null;

	// Le flag panel
	private boolean						m_bPanel				 = false;

	// Sauvegarde de l'orientation
	private int							m_nOrientation			 = 0;
	// Flag Menu basculé
	private boolean						m_bLeftHanded			 = false;

	// Le titre des listings
	private String						m_szMapsTitle;
	// Le titre long des listings
	private String						m_szMapsSTitle;

	// Les items héritent aussi
	private String[]					m_aszURLEntities		 = null;
	/**
	 * Stays null until inflateControls runs; the checkbox listener later uses it to build the
	 * dialog and read its strings.
	 */
	private Context						m_context				 = null;

	// On peut utiliser une checkbox pour les options
	private boolean						m_bUseCheckBoxInOptions	 = false;
	/**
	 * Looked up only in checkbox mode; while it is null, onComplete does nothing.
	 */
	private CheckBox					m_checkBox				 = null;
	/**
	 * Set to true only around setChecked calls made by the code itself, so the checkbox listener
	 * ignores those changes and sends no request.
	 */
	private boolean						m_bReentrant			 = false;

	//------------------------------------------------------------------------------
	// 5. Infos locales
	// Pour le tri
	private USorter						m_sortMe				 = new USorter();

	// Les styles hérités
	private String						m_szStyle				 = null;
	/**
	 * Searched by style name in inflateControls and handed to every control; copies of the item
	 * share this same list.
	 */
	private ArrayList<UStyle>			m_arStyleSheets			 = null;

	// L'exception de l'item
	private Exception					m_exceptionThrown		 = null;

	/**
	 * Kept so the listener can be set either before or after the button exists; inflateControls
	 * applies whatever is stored here.
	 */
	private View.OnClickListener		m_clickListener			 = null;
	/**
	 * Null until a non-panel inflate finds R.id.button1 in the layout.
	 */
	private Button						m_button				 = null;

	private boolean						m_bDragging				 = false;

	//------------------------------------------------------------------------------
	// 1. Les infos en entrée
	// Les propriétés en entrée
	private String						m_szChannelTitle		 = "";

	private String						m_szSectionName			 = "";
	private String						m_szSectionTitle		 = "";

	private int							m_nOrder				 = -1;
	/**
	 * Stays -1 when unset or unparseable; sorting by index subtracts these values.
	 */
	private int							m_nID					 = -1;
	private int							m_nTL					 = 0;
	private int							m_nTC					 = -1;

	// Les propriétés en entrée (sauvegardées)
	private String						m_szListTitle			 = "";
	private String						m_szListSTitle			 = "";
	private String						m_szListDescription		 = "";

	private String						m_szPictureString		 = "";
	private String						m_szPictoString			 = "";
	private String						m_szContentTitle		 = "";
	private String						m_szContentLink			 = "";
	private String						m_szContent2Title		 = "";
	private String						m_szContent2Link		 = "";

	private String						m_szDateString			 = "";
	/**
	 * Filled by setDateString from its yyyy-MM-dd text or set directly; when present,
	 * getDateString formats this instead of returning the raw text.
	 */
	private Date						m_date					 = null;

	private Bitmap						m_bmThumb				 = null;
	private Bitmap						m_bmPicto				 = null;

	private boolean						m_bHeading				 = false;

	private boolean						m_bLatitude				 = false;
	/**
	 * The flag is true whenever the value differs from exactly 0.0, so 0.0 is treated as "no
	 * coordinate".
	 */
	private double						m_dLatitude				 = 0.0;

	private boolean						m_bLongitude			 = false;
	private double						m_dLongitude			 = 0.0;

	private boolean						m_bListing				 = false;

	private boolean						m_bPicture				 = false;
	/**
	 * Null until the first addPicture call.
	 */
	private ArrayList<UPicture>			m_arPictures			 = null;

	// Les trois paths
	private String						m_szHPath				 = "";
	private String						m_szLPath				 = "";
	private String						m_szVPath				 = "";

	private String						m_szPictureAdapt		 = "";

	private String						m_szSocialURL			 = "";

	// Pour la position en haut ou en bas
	private int							m_nPanelPos				 = 0;

	//------------------------------------------------------------------------------
	// 4. Infos locales d'état
	// Flags locaux
	private boolean						m_bAndroid				 = false;
	private boolean						m_bVisible				 = true;
	/**
	 * The string setter keeps the previous value when parsing fails.
	 */
	private int							m_nHC					 = 0;

	//------------------------------------------------------------------------------
	// Constructeur Défaut
	public UItem()
	{
		// Gives every field the same value as its initializer; ORIENTATION_UNDEFINED here makes a
		// multi-control grid lay out as a single row.
		m_arPictures = null;
		m_arControls = null;
		m_layoutView = null;
		m_nPanelPos = s_nPANEL_TOP;
		m_bDragging = false;

		m_button = null;

		m_exceptionThrown = null;
		m_clickListener = null;
		m_nOrientation = Configuration.ORIENTATION_UNDEFINED;
		m_bLeftHanded = false;

		m_aszURLEntities = null;
		m_context = null;
		m_bUseCheckBoxInOptions = false;
		m_checkBox = null;
		m_bReentrant = false;

		m_szPictureAdapt = "";
		m_szSocialURL = "";
		m_szChannelTitle = "";

		m_szSectionName = "";
		m_szSectionTitle = "";

		m_nOrder = -1;
		m_nID = -1;
		m_nTL = 0;
		m_nTC = -1;

		// Les propriétés en entrée (sauvegardées)
		m_szListTitle = "";
		m_szListSTitle = "";
		m_szListDescription = "";

		m_szPictureString = "";
		m_szPictoString = "";
		m_szContentTitle = "";
		m_szContentLink = "";
		m_szContent2Title = "";
		m_szContent2Link = "";

		m_szDateString = "";

		m_bmThumb = null;
		m_bmPicto = null;

		m_bHeading = false;

		m_bLatitude = false;
		m_dLatitude = 0.0;
		m_bLongitude = false;
		m_dLongitude = 0.0;

		m_bListing = false;

		m_bPicture = false;
		m_arPictures = null;

		// Les trois paths
		m_szHPath = "";
		m_szLPath = "";
		m_szVPath = "";

		m_date = null;

		//------------------------------------------------------------------------------
		// 5. Infos locales
		// Pour le tri
		m_bAndroid = false;
		m_sortMe = new USorter();

		// Les styles hérités
		m_szStyle = null;
		m_arStyleSheets = null;
		m_bVisible = true;
	}

	//------------------------------------------------------------------------------
	// Constructeur de copie
	public UItem(UItem other)
	{
		// Fields tied to views or callbacks (layout view, controls, button, listener, checkbox,
		// context) start empty, so the copy is not bound to the source's UI.
		m_arPictures = null;
		m_arControls = null;
		m_layoutView = null;
		m_nPanelPos = s_nPANEL_TOP;
		m_bDragging = false;

		m_button = null;

		m_exceptionThrown = null;
		m_clickListener = null;
		m_nOrientation = Configuration.ORIENTATION_UNDEFINED;
		m_bLeftHanded = false;

		m_aszURLEntities = null;
		m_context = null;
		m_bUseCheckBoxInOptions = false;
		m_checkBox = null;
		m_bReentrant = false;

		m_szPictureAdapt = "";
		m_szSocialURL = "";

		// With no source, every field takes the defaults the no-argument constructor uses.
		if (null == other)
		{
			m_szChannelTitle = "";

			m_szSectionName = "";
			m_szSectionTitle = "";

			m_nOrder = -1;
			m_nID = -1;
			m_nTL = 0;
			m_nTC = -1;

			// Les propriétés en entrée (sauvegardées)
			m_szListTitle = "";
			m_szListSTitle = "";
			m_szListDescription = "";

			m_szPictureString = "";
			m_szPictoString = "";
			m_szContentTitle = "";
			m_szContentLink = "";
			m_szContent2Title = "";
			m_szContent2Link = "";

			m_szDateString = "";

			m_bmThumb = null;
			m_bmPicto = null;

			m_bHeading = false;

			m_bLatitude = false;
			m_dLatitude = 0.0;
			m_bLongitude = false;
			m_dLongitude = 0.0;

			m_bListing = false;

			m_bPicture = false;
			m_arPictures = null;

			// Les trois paths
			m_szHPath = "";
			m_szLPath = "";
			m_szVPath = "";

			m_date = null;

			//------------------------------------------------------------------------------
			// 5. Les infos locales
			// Pour le tri
			m_bAndroid = false;
			m_sortMe = new USorter();

			// Les styles hérités
			m_szStyle = null;
			m_arStyleSheets = null;

			m_bVisible = true;
		}
		else
		{
			// The getters return setter-normalized strings that are never null, so trim() is
			// applied to non-null values.
			m_szChannelTitle = other.getChannelTitle().trim();

			m_szSectionName = other.getSectionName().trim();
			m_szSectionTitle = other.getSectionTitle().trim();

			m_nOrder = other.getOrder();
			m_nID = other.getID();
			m_nTL = other.getTL();
			m_nTC = other.getTC();

			// Les propriétés en entrée (sauvegardées)
			m_szListTitle = other.getListTitle().trim();
			m_szListSTitle = other.getListSTitle().trim();
			m_szListDescription = other.getListDescription().trim();

			m_szPictureString = other.getPictureString().trim();
			m_szPictoString = other.getPictoString().trim();
			m_szContentTitle = other.getContentTitle().trim();
			m_szContentLink = other.getContentLink().trim();
			m_szContent2Title = other.getContent2Title().trim();
			m_szContent2Link = other.getContent2Link().trim();

			// getDateString returns the dd/MM/yyyy form when the source has a date, so the copy's
			// stored text may differ from the source's. The date object is copied too, so both
			// items format to the same string.
			m_szDateString = other.getDateString().trim();

			// setThumb stores the bitmap reference as given; setPicto passes it through
			// Bitmap.createBitmap.
			setThumb(other.getThumb());
			setPicto(other.getPicto());

			m_bHeading = other.isHeading();

			m_dLatitude = other.getLatitude();
			// The presence flags are recomputed from the coordinates by the same rule setLatitude
			// and setLongitude use, not copied.
			m_bLatitude = (0 != Double.compare(m_dLatitude, 0.0));
			m_dLongitude = other.getLongitude();
			m_bLongitude = (0 != Double.compare(m_dLongitude, 0.0));

			m_bListing = other.isListing();

			m_bPicture = other.hasPicture();
			// The pictures list, date, sorter, style sheets and URL entities are assigned by
			// reference and shared with the source. For example, setSortOrder on the copy changes
			// the source's sort order as well, because it edits the shared sorter in place.
			m_arPictures = other.m_arPictures;

			// Les trois paths
			m_szHPath = other.getHPath().trim();
			m_szLPath = other.getLPath().trim();
			m_szVPath = other.getVPath().trim();

			m_date = other.m_date;

			//------------------------------------------------------------------------------
			// 5. Les infos locales
			// Pour le tri
			m_bAndroid = other.isAndroid();
			m_sortMe = other.getSorter();

			// Les styles hérités
			m_szStyle = other.getStyleName();
			m_arStyleSheets = other.getStyleSheets();

			m_bVisible = other.isVisible();

			m_exceptionThrown = other.getException();
			m_nOrientation = other.getOrientation();
			m_bLeftHanded = other.isLeftHanded();

			m_aszURLEntities = other.getURLEntities();

			m_szPictureAdapt = other.getPictureAdapt();
			m_szSocialURL = other.getSocialURL();
		}
	}

	//------------------------------------------------------------------------------
	public boolean isLeftHanded()
	{
		return m_bLeftHanded;
	}

	//------------------------------------------------------------------------------
	public void setLeftHanded(boolean bLeft)
	{
		m_bLeftHanded = bLeft;
	}

	//------------------------------------------------------------------------------
	public int getOrientation()
	{
		return m_nOrientation;
	}

	//------------------------------------------------------------------------------
	public void setOrientation(int nOrientation)
	{
		m_nOrientation = nOrientation;
	}

	//------------------------------------------------------------------------------
	public boolean hasException()
	{
		return m_exceptionThrown != null;
	}

	//------------------------------------------------------------------------------
	public Exception getException()
	{
		return m_exceptionThrown;
	}

	//------------------------------------------------------------------------------
	public void setException(Exception ex)
	{
		m_exceptionThrown = ex;
	}

	//------------------------------------------------------------------------------
	public boolean isDragging()
	{
		return m_bDragging;
	}

	//------------------------------------------------------------------------------
	public void setDragging(boolean bDragging)
	{
		m_bDragging = bDragging;
	}

	//------------------------------------------------------------------------------
	public String getChannelTitle()
	{
		return m_szChannelTitle;
	}

	//------------------------------------------------------------------------------
	public void setChannelTitle(String szChannelTitle)
	{
		// The text setters in this class all map null to "" and trim, which keeps every matching
		// getter non-null.
		if (null == szChannelTitle)
		{
			m_szChannelTitle = "";
		}
		else
		{
			m_szChannelTitle = szChannelTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getSectionName()
	{
		return m_szSectionName;
	}

	//------------------------------------------------------------------------------
	public void setSectionName(String szSectionName)
	{
		if (null == szSectionName)
		{
			m_szSectionName = "";
		}
		else
		{
			m_szSectionName = szSectionName.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getSectionTitle()
	{
		return m_szSectionTitle;
	}

	//------------------------------------------------------------------------------
	public void setSectionTitle(String szSectionTitle)
	{
		if (null == szSectionTitle)
		{
			m_szSectionTitle = "";
		}
		else
		{
			m_szSectionTitle = szSectionTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public int getOrder()
	{
		return m_nOrder;
	}

	//------------------------------------------------------------------------------
	public void setOrder(String szOrder)
	{
		try
		{
			// Integer.parseInt throws NumberFormatException for null, for non-numeric text and for
			// surrounding spaces, so "12" gives 12 while " 12" or null give -1, the unset value.
			m_nOrder = Integer.parseInt(szOrder);
		}
		catch (NumberFormatException nfe)
		{
			m_nOrder = -1;
		}
	}

	//------------------------------------------------------------------------------
	public void setOrder(int nOrder)
	{
		m_nOrder = nOrder;
	}

	//------------------------------------------------------------------------------
	public int getID()
	{
		return m_nID;
	}

	//------------------------------------------------------------------------------
	public void setID(String szID)
	{
		try
		{
			// Any unparseable input, including null, falls back to -1.
			m_nID = Integer.parseInt(szID);
		}
		catch (NumberFormatException nfe)
		{
			m_nID = -1;
		}
	}

	//------------------------------------------------------------------------------
	public int getTL()
	{
		return m_nTL;
	}

	//------------------------------------------------------------------------------
	public void setTL(int nTL)
	{
		m_nTL = nTL;
	}

	//------------------------------------------------------------------------------
	public void setTL(String szTL)
	{
		try
		{
			// On failure this falls back to 0, matching the field's default, unlike the -1 used by
			// order, ID and TC.
			m_nTL = Integer.parseInt(szTL);
		}
		catch (NumberFormatException nfe)
		{
			m_nTL = 0;
		}
	}

	//------------------------------------------------------------------------------
	public int getTC()
	{
		return m_nTC;
	}

	//------------------------------------------------------------------------------
	public void setTC(int nTC)
	{
		m_nTC = nTC;
	}

	//------------------------------------------------------------------------------
	public void setTC(String szTC)
	{
		try
		{
			// Unparseable input returns the field to its -1 default.
			m_nTC = Integer.parseInt(szTC);
		}
		catch (NumberFormatException nfe)
		{
			m_nTC = -1;
		}
	}

	//------------------------------------------------------------------------------
	public String getListTitle()
	{
		return m_szListTitle;
	}

	//------------------------------------------------------------------------------
	public void setListTitle(String szListTitle)
	{
		if (null == szListTitle)
		{
			m_szListTitle = "";
		}
		else
		{
			m_szListTitle = szListTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getListSTitle()
	{
		return m_szListSTitle;
	}

	//------------------------------------------------------------------------------
	public void setListSTitle(String szListSTitle)
	{
		if (null == szListSTitle)
		{
			m_szListSTitle = "";
		}
		else
		{
			m_szListSTitle = szListSTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getListDescription()
	{
		return m_szListDescription;
	}

	//------------------------------------------------------------------------------
	public void setListDescription(String szListDescription)
	{
		if (null == szListDescription)
		{
			m_szListDescription = "";
		}
		else
		{
			m_szListDescription = szListDescription.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getPictureString()
	{
		return m_szPictureString;
	}

	//------------------------------------------------------------------------------
	public void setPictureString(String szPictureString)
	{
		if (null == szPictureString)
		{
			m_szPictureString = "";
		}
		else
		{
			m_szPictureString = szPictureString.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getPictoString()
	{
		return m_szPictoString;
	}

	//------------------------------------------------------------------------------
	public void setPictoString(String szPictoString)
	{
		if (null == szPictoString)
		{
			m_szPictoString = "";
		}
		else
		{
			m_szPictoString = szPictoString.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getContentTitle()
	{
		return m_szContentTitle;
	}

	//------------------------------------------------------------------------------
	public void setContentTitle(String szContentTitle)
	{
		if (null == szContentTitle)
		{
			m_szContentTitle = "";
		}
		else
		{
			m_szContentTitle = szContentTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getContentLink()
	{
		return m_szContentLink;
	}

	//------------------------------------------------------------------------------
	public void setContentLink(String szContentLink)
	{
		if (null == szContentLink)
		{
			m_szContentLink = "";
		}
		else
		{
			m_szContentLink = szContentLink.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getContent2Title()
	{
		return m_szContent2Title;
	}

	//------------------------------------------------------------------------------
	public void setContent2Title(String szContent2Title)
	{
		if (null == szContent2Title)
		{
			m_szContent2Title = "";
		}
		else
		{
			m_szContent2Title = szContent2Title.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getContent2Link()
	{
		return m_szContent2Link;
	}

	//------------------------------------------------------------------------------
	public void setContent2Link(String szContent2Link)
	{
		if (null == szContent2Link)
		{
			m_szContent2Link = "";
		}
		else
		{
			m_szContent2Link = szContent2Link.trim();
		}
	}

	//------------------------------------------------------------------------------
	public Date getDate()
	{
		return m_date;
	}

	//------------------------------------------------------------------------------
	public void setDate(Date date)
	{
		m_date = date;
	}

	//------------------------------------------------------------------------------
	public String getDateString()
	{
		String szDate;
		// The raw text is returned when no date was parsed or no text was given. Otherwise the
		// stored date is rendered as dd/MM/yyyy, so an input of yyyy-MM-dd comes back with day,
		// month and year reversed and slash-separated.
		if ((null == m_date) || (null == m_szDateString) || (m_szDateString.length() <= 0))
		{
			szDate = m_szDateString;
		}
		else // On formate en dd/MM/yyyy
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			szDate = sdf.format(m_date);
		}

		return szDate;
	}

	//------------------------------------------------------------------------------
	public void setDateString(String szDateString)
	{
		if (null == szDateString)
		{
			m_szDateString = "";
		}
		else
		{
			m_szDateString = szDateString.trim();
		}

		// An empty input leaves m_date unchanged, so getDateString may go on formatting an earlier
		// date; a parse failure clears it.
		if ((null != m_szDateString) && (m_szDateString.length() > 0))
		{
			// The input is parsed as yyyy-MM-dd in the default locale; any failure prints the
			// stack trace.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			try
			{
				m_date = sdf.parse(m_szDateString);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				m_date = null;
			}
		}
	}

	//------------------------------------------------------------------------------
	public boolean isHeading()
	{
		return m_bHeading;
	}

	//------------------------------------------------------------------------------
	public void setHeading(boolean bHeading)
	{
		m_bHeading = bHeading;
	}

	//------------------------------------------------------------------------------
	public void setThumb(Bitmap bitmap)
	{
		m_bmThumb = bitmap;
	}

	//------------------------------------------------------------------------------
	public Bitmap getThumb()
	{
		return m_bmThumb;
	}

	//------------------------------------------------------------------------------
	public void setPicto(Bitmap bitmap)
	{
		if (null == bitmap)
		{
			m_bmPicto = null;
		}
		else // Création d'une nouvelle image pour chaque réinitialisation
		{
			// Goes through Bitmap.createBitmap, unlike setThumb, which keeps the caller's
			// reference.
			m_bmPicto = Bitmap.createBitmap(bitmap);
		}
	}

	//------------------------------------------------------------------------------
	public Bitmap getPicto()
	{
		return m_bmPicto;
	}

	//------------------------------------------------------------------------------
	public double getLatitude()
	{
		return m_dLatitude;
	}

	//------------------------------------------------------------------------------
	public void setLatitude(double dLatitude)
	{
		m_dLatitude = dLatitude;
		// Double.compare treats -0.0 and NaN as different from 0.0, so either counts as a present
		// latitude.
		m_bLatitude = (0 != Double.compare(m_dLatitude, 0.0));
	}

	//------------------------------------------------------------------------------
	public double getLongitude()
	{
		return m_dLongitude;
	}

	//------------------------------------------------------------------------------
	public void setLongitude(double dLongitude)
	{
		m_dLongitude = dLongitude;
		m_bLongitude = (0 != Double.compare(m_dLongitude, 0.0));
	}

	//------------------------------------------------------------------------------
	public boolean isLocated()
	{
		// Both flags must hold, so an item whose latitude or longitude is exactly 0.0 reports not
		// located.
		return (m_bLatitude && m_bLongitude);
	}

	//------------------------------------------------------------------------------
	public String getMapsTitle()
	{
		// Neither constructor assigns this field, so it returns null until setMapsTitle is called.
		return m_szMapsTitle;
	}

	//------------------------------------------------------------------------------
	public void setMapsTitle(String szMapsTitle)
	{
		if (null == szMapsTitle)
		{
			m_szMapsTitle = "";
		}
		else
		{
			m_szMapsTitle = szMapsTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getMapsSTitle()
	{
		return m_szMapsSTitle;
	}

	//------------------------------------------------------------------------------
	public void setMapsSTitle(String szMapsSTitle)
	{
		if (null == szMapsSTitle)
		{
			m_szMapsSTitle = "";
		}
		else
		{
			m_szMapsSTitle = szMapsSTitle.trim();
		}
	}

	//------------------------------------------------------------------------------
	public boolean isListing()
	{
		return m_bListing;
	}

	//------------------------------------------------------------------------------
	public void setListing(boolean bListing)
	{
		m_bListing = bListing;
	}

	//------------------------------------------------------------------------------
	public boolean hasPicture()
	{
		return m_bPicture;
	}

	//------------------------------------------------------------------------------
	public void hasPicture(boolean bPicture)
	{
		// Sets only the flag; it is independent of whether addPicture has filled the list.
		m_bPicture = bPicture;
	}

	//------------------------------------------------------------------------------
	public void addPicture(UPicture picture)
	{
		// The list is created even for a null picture, so after any call getPictures returns a
		// list rather than null; null pictures are not added.
		if (null == m_arPictures)
		{
			m_arPictures = new ArrayList<UPicture>();
		}

		if (null != picture)
		{
			m_arPictures.add(picture);
		}
	}

	//------------------------------------------------------------------------------
	public ArrayList<UPicture> getPictures()
	{
		return m_arPictures;
	}

	//------------------------------------------------------------------------------
	public String getHPath()
	{
		return m_szHPath;
	}

	//------------------------------------------------------------------------------
	public void setHPath(String szHPath)
	{
		// The length test runs before trimming, but whitespace-only input still ends up as ""
		// after trim().
		if ((null != szHPath) && (szHPath.length() > 0))
		{
			m_szHPath = szHPath.trim();
		}
		else
		{
			m_szHPath = "";
		}
	}

	//------------------------------------------------------------------------------
	public String getLPath()
	{
		return m_szLPath;
	}

	//------------------------------------------------------------------------------
	public void setLPath(String szLPath)
	{
		if ((null != szLPath) && (szLPath.length() > 0))
		{
			m_szLPath = szLPath.trim();
		}
		else
		{
			m_szLPath = "";
		}
	}

	//------------------------------------------------------------------------------
	public String getVPath()
	{
		return m_szVPath;
	}

	//------------------------------------------------------------------------------
	public void setVPath(String szVPath)
	{
		if ((null != szVPath) && (szVPath.length() > 0))
		{
			m_szVPath = szVPath.trim();
		}
		else
		{
			m_szVPath = "";
		}
	}

	//------------------------------------------------------------------------------
	public void setAndroid(boolean bAndroid)
	{
		m_bAndroid    = bAndroid;
	}

	//------------------------------------------------------------------------------
	public boolean isAndroid()
	{
		return m_bAndroid;
	}

	//------------------------------------------------------------------------------
	public void setVisible(boolean bVisible)
	{
		m_bVisible    = bVisible;
	}

	//------------------------------------------------------------------------------
	public boolean isVisible()
	{
		return m_bVisible;
	}

	//------------------------------------------------------------------------------
	public USorter getSorter()
	{
		return m_sortMe;
	}

	//------------------------------------------------------------------------------
	public void setSortOrder(int nSortOrder, boolean bAscent)
	{
		// The sorter is recreated only if missing and is otherwise edited in place, so any item
		// sharing it through the copy constructor sees the new order.
		if (null == m_sortMe)
		{
			m_sortMe = new USorter();
		}
		m_sortMe.m_nSortBy = nSortOrder;
		m_sortMe.m_bAscent = bAscent;
	}

	//------------------------------------------------------------------------------
	public String getStyleName()
	{
		return m_szStyle;
	}

	//------------------------------------------------------------------------------
	public void setStyleName(String szStyle)
	{
		m_szStyle = szStyle;
	}

	//------------------------------------------------------------------------------
	public int getHC()
	{
		return m_nHC;
	}

	//------------------------------------------------------------------------------
	public void setHC(int nHC)
	{
		m_nHC = nHC;
	}

	//------------------------------------------------------------------------------
	public void setHC(String szHC)
	{
		try
		{
			// Unlike the other numeric string setters, a bad value here is simply ignored.
			m_nHC = Integer.parseInt(szHC);
		}
		catch (NumberFormatException nfe)
		{
			// On ne fait rien on conservera la dernière valeur
		}
	}

	//------------------------------------------------------------------------------
	public void setPanel(boolean bPanel)
	{
		m_bPanel = bPanel;
	}

	//------------------------------------------------------------------------------
	public boolean isPanel()
	{
		return m_bPanel;
	}

	//------------------------------------------------------------------------------
	public int getPanelPos()
	{
		return m_nPanelPos;
	}

	//------------------------------------------------------------------------------
	public void setPanelPos(int nPos)
	{
		m_nPanelPos = nPos;
	}

	//------------------------------------------------------------------------------
	public ArrayList<UStyle> getStyleSheets()
	{
		return m_arStyleSheets;
	}

	//------------------------------------------------------------------------------
	public void setStyleSheets(ArrayList<UStyle> arStyleSheets)
	{
		m_arStyleSheets = arStyleSheets;
	}

	//------------------------------------------------------------------------------
	public String[] getURLEntities()
	{
		return m_aszURLEntities;
	}

	//------------------------------------------------------------------------------
	public void setURLEntities(String[] aszURLEntities)
	{
		m_aszURLEntities = aszURLEntities;
	}

	//------------------------------------------------------------------------------
	public ArrayList<UItemControl> getControls()
	{
		return m_arControls;
	}

	//------------------------------------------------------------------------------
	public void addControl(UItemControl itemControl)
	{
		// Null controls are accepted; the loops in inflateControls and getMinControlsHeight skip
		// them.
		if (null == m_arControls)
		{
			m_arControls = new ArrayList<UItemControl>();
		}
		m_arControls.add(itemControl);
	}

	//------------------------------------------------------------------------------
	public String getPictureAdapt()
	{
		return m_szPictureAdapt;
	}

	//------------------------------------------------------------------------------
	public void setPictureAdapt(String szPictureAdapt)
	{
		if (null == szPictureAdapt)
		{
			m_szPictureAdapt = "";
		}
		else
		{
			m_szPictureAdapt = szPictureAdapt.trim();
		}
	}

	//------------------------------------------------------------------------------
	public String getSocialURL()
	{
		return m_szSocialURL;
	}

	//------------------------------------------------------------------------------
	public void setSocialURL(String szSocialURL)
	{
		if (null == szSocialURL)
		{
			m_szSocialURL = "";
		}
		else
		{
			m_szSocialURL = szSocialURL.trim();
		}
	}

	//------------------------------------------------------------------------------
	public void setOnClickListener(View.OnClickListener clickListener)
	{
		// When the button already exists the listener is applied at once; otherwise
		// inflateControls applies it later. Android's View.setOnClickListener also makes the view
		// clickable, which undoes the setClickable(false) done at inflate.
		m_clickListener = clickListener;
		if (null != m_button)
		{
			m_button.setOnClickListener(m_clickListener);
		}
	}

	//------------------------------------------------------------------------------
	@Override
	public void onStarting()
	{
	}

	//------------------------------------------------------------------------------
	@Override
	public void onComplete()
	{
		// Runs when the lone control reports completion, because inflateControls registers this
		// item as that control's listener.
		if (m_bUseCheckBoxInOptions)
		{
			if (null != m_checkBox)
			{
				// A non-null checkbox means inflateControls already ran with a non-null control
				// list, so size() here has a list to act on.
				int nSize = m_arControls.size();
				if (1 == nSize)
				{
					UItemControl f_uItemControl = m_arControls.get(0);
					if (null != f_uItemControl)
					{
						boolean f_bOn = f_uItemControl.getOn();
						// The guard keeps this programmatic change from re-entering the checkbox
						// listener and sending another request.
						m_bReentrant = true;
						m_checkBox.setChecked(f_bOn);
						m_bReentrant = false;
					}
				}

				// Re-enables the checkbox whatever the control count; it was disabled just before
				// sendRequest.
				m_checkBox.setEnabled(true);
			}
		}
	}

	//------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void inflateControls(Context context, ViewGroup view, UImageLoader imageLoader)
	{
		// Counter passed to each inflateControl call, pre-incremented so the controls get 1, 2, 3
		// and so on.
		int nID = 0;

		// Nothing happens when there are no controls or when this same view was already bound,
		// which keeps a repeated call from inflating twice.
		if ((null != m_arControls) && (view != m_layoutView))
		{
			// setPadding takes pixels, so this is 5 raw pixels on every side.
			view.setPadding(5, 5, 5, 5);
			setView(view);
			m_context = context;

			if (m_bUseCheckBoxInOptions)
			{
				// Checkbox mode needs R.id.checkbox in the layout; if it is missing, execution
				// falls through to the ordinary control inflation at the end.
				m_checkBox = (CheckBox) view.findViewById(R.id.checkbox);
				if (null != m_checkBox)
				{
					int nSize = m_arControls.size();
					// The checkbox is wired only when there is exactly one control; with any other
					// count it stays unwired and the method still returns below.
					if (1 == nSize)
					{
						final UItemControl f_uItemControl = m_arControls.get(0);
						if (null == f_uItemControl)
						{
							return;
						}

						// Type, context, styles and URL entities are pushed onto the control, and
						// this item is registered as its completion listener so that onComplete
						// follows sendRequest.
						f_uItemControl.setType(s_nLIST_ITEM_10300);
						f_uItemControl.setContext(m_context);
						f_uItemControl.setStyleSheets(m_arStyleSheets);
						f_uItemControl.setURLEntities(m_aszURLEntities);
						f_uItemControl.setOnCompleteListener(this);

						m_checkBox.setText(getListTitle());

						// Searching for the param
						final String f_szValue = f_uItemControl.getValue();
						// Only the value "1", compared case-insensitively, starts the box checked;
						// null, empty or any other value leaves it unchecked.
						final boolean f_bOn = ((null != f_szValue) && !f_szValue.isEmpty() && f_szValue.equalsIgnoreCase("1"));

						final boolean f_bConfirmAction = f_uItemControl.getConfirmAction();
						// The initial state is set before the listener is attached, so it triggers
						// no request.
						m_checkBox.setChecked(f_bOn);

						m_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
							{
								// The state before the current toggle, first the one at inflate
								// time. The dialog wording and the rollback on no or cancel both
								// use this value.
								boolean m_bOn = f_bOn;
								boolean m_bConfirmAction = f_bConfirmAction;

								// on checked changed
								@Override
								public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
								{
									// Pas de réentrance
									if (!m_bReentrant)
									{
										// The state before this toggle; the dialog wording and the
										// rollback on no or cancel both depend on it.
										m_bOn = !isChecked;
										// Without confirmation the new state is stored and sent
										// immediately, and the box stays disabled until onComplete
										// re-enables it.
										if (!m_bConfirmAction)
										{
											f_uItemControl.setOn(isChecked);
											m_checkBox.setEnabled(false);
											f_uItemControl.sendRequest();
										}
										else
										{
											AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
											builder.setTitle(m_context.getString(R.string.dialog_confirm));

											// Par défaut
											String szFormat = m_context.getString(R.string.dialog_confirm_state_change_relay).replace("%v", (m_bOn)? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate));
											// When the control had a value at inflate time, the
											// parameterized message is used instead, with %s
											// replaced by that captured value.
											if ((null != f_szValue) && (f_szValue.length() > 0))
											{
												szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_relay).replace("%v", (m_bOn)? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)).replace("%s", f_szValue);
											}
											builder.setMessage(szFormat);

											// Back presses and taps outside the dialog both
											// dismiss it and go through the cancel listener below.
											builder.setCancelable(true);
											builder.setPositiveButton(
												m_context.getString(R.string.yes),
												new DialogInterface.OnClickListener()
												{
													// on yes
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														// dismiss
														dialog.dismiss();

														// do the post process
														f_uItemControl.setOn(isChecked);
														// Disabled until onComplete, so the user cannot
														// toggle again while the request is pending.
														m_checkBox.setEnabled(false);
														f_uItemControl.sendRequest();
													}
												});

											// Button
											builder.setNegativeButton(
												m_context.getString(R.string.no),
												new DialogInterface.OnClickListener()
												{
													// on no
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														dialog.dismiss();
														// Restores the control's flag to the pre-toggle
														// state, so declining changes nothing.
														f_uItemControl.setOn(!isChecked);

														// Reverts the box without re-entering the listener,
														// which would otherwise open another dialog.
														m_bReentrant = true;
														m_checkBox.setChecked(m_bOn);
														m_bReentrant = false;
														m_checkBox.setEnabled(true);
													}
												});

											// Cancel
											builder.setOnCancelListener(
												new DialogInterface.OnCancelListener()
												{
													// on cancel
													@Override
													public void onCancel(DialogInterface dialog)
													{
														dialog.dismiss();
														f_uItemControl.setOn(!isChecked);

														m_bReentrant = true;
														m_checkBox.setChecked(m_bOn);
														m_bReentrant = false;
														m_checkBox.setEnabled(true);
													}
												});

											// Create and shown
											AlertDialog alert = builder.create();
											alert.setCanceledOnTouchOutside(true);
											alert.show();
										}
									}
								}
							});
					}

					// In checkbox mode with a checkbox present, control inflation is skipped
					// entirely.
					return;
				}
			}
			else if (!m_bPanel)
			{
				// Panel items never get a button; non-panel items look for R.id.button1.
				m_button = (Button) view.findViewById(R.id.button1);
				if (null != m_button)
				{
					// On conserve le titre et le chapeau
					String szListTitle = getListTitle();
					String szDescription = getListDescription();
					// With no description, the button shows the title alone.
					if ((null == szDescription)|| (szDescription.length() <= 0))
					{
						m_button.setText(szListTitle);
					}
					else
					{
						// The title keeps full size and the rest is drawn at 0.7. For example,
						// title "Lamp" (nL=4) and description "On" (nD=2) give "Lamp\nOn", where
						// the second span covers positions 4 to 7: the newline and "On".
						int nL = szListTitle.length();
						int nD = szDescription.length();

						Spannable span = new SpannableString(szListTitle + "\n" + szDescription);
						span.setSpan(new RelativeSizeSpan(1.0f), 0, nL, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						span.setSpan(new RelativeSizeSpan(0.7f), nL, nL + nD + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

						m_button.setText(span);
					}

					// Only picture strings that start with "res/drawable/" are resolved as
					// packaged icons.
					if ((null != m_szPictureString) && (m_szPictureString.length() > 0) && m_szPictureString.startsWith("res/drawable/"))
					{
						// Les ressources emballées commencent par "res/drawable/"
						// A name without an extension is taken whole.
						int nDot = m_szPictureString.lastIndexOf('.');
						// The name between the last slash and the last dot is kept, so
						// "res/drawable/icon_power.png" yields "icon_power". A dot sitting before
						// the last slash is ignored because of the comparison.
						String szIcon = m_szPictureString.substring(m_szPictureString.lastIndexOf('/') + 1, (nDot > m_szPictureString.lastIndexOf('/')) ? nDot : m_szPictureString.length());
						// getIdentifier returns 0 when no drawable has that name, and in that case
						// no icon is set.
						int nIcon = context.getResources().getIdentifier(szIcon, "drawable", context.getPackageName());
						if (nIcon > 0)
						{
							m_button.setCompoundDrawablePadding(10);
							m_button.setCompoundDrawablesWithIntrinsicBounds(nIcon, 0, 0, 0);
						}
					}

					// Reads the theme's selectableItemBackground for the button, then recycles the
					// TypedArray after the single read.
					int[] attrs = {android.R.attr.selectableItemBackground};
					TypedArray ta = context.obtainStyledAttributes(attrs);
					Drawable drawableFromTheme = ta.getDrawable(0);
					ta.recycle();
					m_button.setBackgroundDrawable(drawableFromTheme);
					m_button.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);

					// With no listener stored yet, the button is made non-clickable; a later
					// setOnClickListener turns clicks back on.
					if (null != m_clickListener)
					{
						m_button.setOnClickListener(m_clickListener);
					}
					else
					{
						m_button.setClickable(false);
					}

					// Ici on applique le style de l'item
					String szStyle = getStyleName();
					UStyle uItemStyle = null;
					// The first sheet whose name equals the item's style name exactly,
					// case-sensitively, is used; with no match, the theme background and left
					// alignment set above remain.
					if ((null != szStyle) && (szStyle.length() > 0) && (null != m_arStyleSheets))
					{
						int nSheets = m_arStyleSheets.size();

						for (int i = 0; i < nSheets; ++i)
						{
							UStyle uStyle = m_arStyleSheets.get(i);
							if ((null != uStyle) && szStyle.equals(uStyle.getName()))
							{
								uItemStyle = uStyle;
								break;
							}
						}
					}

					if (null != uItemStyle)
					{
						// The style's background color replaces the theme drawable set just above,
						// on both the container and the button.
						view.setBackgroundColor(uItemStyle.getBackColor());

						m_button.setBackgroundColor(uItemStyle.getBackColor());
						m_button.setTextColor(uItemStyle.getFontColor());
						m_button.setGravity(uItemStyle.getAlignment());

						String szFontName = uItemStyle.getFontName();
						Typeface typeFace;
						// A named family is created with the style's typeface flags; an empty name
						// falls back to the default typeface.
						if ((null != szFontName) && szFontName.length() > 0)
						{
							typeFace = Typeface.create(szFontName, uItemStyle.getTypeface());
						}
						else
						{
							typeFace = Typeface.DEFAULT;
						}
						m_button.setTypeface(typeFace, uItemStyle.getTypeface());

						// The font grows with screen density above 1: at density 2.0 the ratio is
						// (10+2)/10 = 1.2, so a size of 14 becomes 16.8. At density 1.0 or below
						// the size is unchanged.
						float fFontDisplayRatio = 1.0f;
						if (UApplication.s_displayMetrics.density > 1.0f)
						{
							fFontDisplayRatio = (10.0f + UApplication.s_displayMetrics.density) / 10.0f;
						}
						m_button.setTextSize(uItemStyle.getFontSize() * fFontDisplayRatio);
					}
				}
			}
		}
		else
		{
			return;
		}

		// Reached by panel items, by non-panel items with or without a button, and by checkbox
		// mode when no checkbox was found.
		int nSize = m_arControls.size();
		// A single control is inflated straight into the item's view, with no grid.
		if (1 == nSize)
		{
			UItemControl uItemControl = m_arControls.get(0);
			if (null != uItemControl)
			{
				uItemControl.setStyleSheets(m_arStyleSheets);
				uItemControl.setURLEntities(m_aszURLEntities);
				uItemControl.inflateControl(context, view, imageLoader, ++nID);
			}
		}
		else
		{
			GridLayout gridLayout = null;
			// Panels never use the grid; for other items it is used only when R.id.gridlayout1
			// exists and is a GridLayout.
			if (!m_bPanel)
			{
				View v = view.findViewById(R.id.gridlayout1);
				if ((null != v) && (v instanceof GridLayout))
				{
					gridLayout = (GridLayout) v;
				}
			}

			if (null != gridLayout)
			{
				// With undefined orientation the controls sit in one row of nSize columns; any
				// saved orientation stacks them in one column of nSize rows. For example, 3
				// controls give 3x1 or 1x3.
				if (m_nOrientation == Configuration.ORIENTATION_UNDEFINED)
				{
					gridLayout.setColumnCount(nSize);
					gridLayout.setRowCount(1);
				}
				else
				{
					gridLayout.setColumnCount(1);
					gridLayout.setRowCount(nSize);
				}
			}

			for (int i = 0; i < nSize; i++)
			{
				UItemControl uItemControl = m_arControls.get(i);
				if (null != uItemControl)
				{
					uItemControl.setStyleSheets(m_arStyleSheets);
					uItemControl.setURLEntities(m_aszURLEntities);

					// Without a grid, each control is inflated directly into the item's view.
					if (null != gridLayout)
					{
						uItemControl.inflateControl(context, gridLayout, imageLoader, ++nID);
					}
					else
					{
						uItemControl.inflateControl(context, view, imageLoader, ++nID);
					}
				}
			}
		}
	}

	//------------------------------------------------------------------------------
	public View getView()
	{
		return m_layoutView;
	}

	//------------------------------------------------------------------------------
	public void setView(View view)
	{
		m_layoutView = view;
	}

	//------------------------------------------------------------------------------
	public int getMinControlsHeight()
	{
		// Returns the tallest control height, never below s_nITEM_HEIGHT: heights 80 and 140 give
		// 140, while heights 60 and 90 give 100.
		int nSize = m_arControls.size();
		int nH = s_nITEM_HEIGHT;

		for (int i = 0; i < nSize; ++i)
		{
			UItemControl uItemControl = m_arControls.get(i);
			if (null != uItemControl)
			{
				nH = Math.max(nH, uItemControl.getH());
			}
		}

		return nH;
	}

	//------------------------------------------------------------------------------
	public void mustUseCheckBoxInOptions(boolean bUseCheckBoxInOptions)
	{
		// Must be called before inflateControls, which reads this flag to choose between checkbox
		// and button handling.
		m_bUseCheckBoxInOptions = bUseCheckBoxInOptions;
	}

	//------------------------------------------------------------------------------
	@Override
	public int compareTo(UItem item2) throws ClassCastException
	{
		// Only this item's sorter picks the key and direction; item2's sorter is never consulted.
		int nComparison = 0;

		if (null != m_sortMe)
		{
			switch (m_sortMe.m_nSortBy)
			{
				case USorter.s_nSortByName:
				{
					String szName = item2.getListTitle();
					// Titles are compared case-insensitively only when both are non-empty;
					// otherwise the result stays 0 and the title tie-break below decides.
					if ((null != m_szListTitle) && (m_szListTitle.length() > 0) && (null != szName) && (szName.length() > 0))
					{
						nComparison = m_szListTitle.compareToIgnoreCase(szName);
					}
					break;
				}
				case USorter.s_nSortByDate:
				{
					Date date = item2.getDate();
					if ((null != m_date) && (null != date))
					{
						nComparison = m_date.compareTo(date);
					}
					break;
				}
				case USorter.s_nSortByIndex:
					// The key difference is the result, so ID 3 against ID 5 gives -2.
					nComparison = m_nID - item2.getID();
					break;
				case USorter.s_nSortByOrder:
					nComparison = m_nOrder - item2.getOrder();
					break;
				default:
					break;
			}
		}

		// Ties, unknown keys and missing names or dates fall back to a case-insensitive title
		// comparison.
		if (0 == nComparison)
		{
			String szString = item2.getListTitle();
			nComparison = m_szListTitle.compareToIgnoreCase(szString);
		}

		// Descending order negates the final result, tie-break included: an order comparison of 3
		// against 5 gives -2 ascending and 2 descending.
		if (!m_sortMe.m_bAscent)
		{
			nComparison = -nComparison;
		}

		return nComparison;
	}
}
