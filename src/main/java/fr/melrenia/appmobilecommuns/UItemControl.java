package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// =================================================================================================
// 
//  Class: UItemControl
// 
// =================================================================================================
public class UItemControl
{
	// Private attributes
	// -------------------------------------------------------------------------------------------
	private int								m_nType;					/// Element type
	private boolean							m_bOn;						/// Element binary state
	private String							m_szInternalName;			/// Internal name of the element (localized)
	private String							m_szExternalName;			/// External name of the element (non localized)
	private String							m_szUrl0;					/// URL to call when switching to 'off' state
	private String							m_szUrl1;					/// URL to call when switching to 'on' state
	private String							m_szValue;					/// Initially retrieved value of the element state
	private int								m_nX;						/// Position X of the element in its parent container
	private int								m_nY;						/// Position Y of the element in its parent container
	private int								m_nH;						/// Height of the element in its parent container
	private int								m_nW;						/// Width of the element in its parent container
	private float							m_fValue;					/// Float effective value of the slider
	private TextView						m_valueText = null;			/// Text element associated with this element
	private ImageButton						m_imageButton = null;		/// Image button associated with this element
	private ToggleButton					m_toggleButton = null;		/// Push button associated with this element
	private Switch							m_switch = null;			/// Switch button associated with this element
	private CheckBox						m_checkBox = null;			/// Checkbox associated with this element
	private SeekBar							m_seekBar = null;			/// Seek bar associated with this element
	private Context							m_context = null;			/// Current context (could be an activity)
	private Activity						m_activity = null;			/// Current activity (when the context is an activity)
	private UPausableThread					m_thread = null;			/// Thread to process the HTTP requests asynchronously
	private String							m_szPicto0 = "";			/// Picture to display in 'switched off' state
	private String							m_szPicto1 = "";			/// Picture to display in 'switched on' state
	private String							m_szStyle;					/// Style to use for this element
	private boolean							m_bConfirmAction = false;	/// Flag indicating if an action must be confirmed by the user
	private ArrayList<UStyle>				m_arStyleSheets;			/// Styles available for all elements
	private IItemControlListener			m_itemControlListener = null;	/// Listener called on specific events
	private IOnCompleteListener				m_onCompleteListener = null;	/// Listener called on specific events
	private String[]						m_aszURLEntities = null;	/// Entity replacements to apply on the URL string (each entry: "find;replace")
	private String							m_szPictureURL = "";		/// URL for picture associated with this element (if any)
	private String							m_szAction = "";			/// Special action to do on this element
	private boolean							m_bUseCheckBoxInOptions = false; /// Switch buttons look is switched for checkboxes

	// Constants
	// -------------------------------------------------------------------------------------------
	static final String s_szMVS = "MVS - UItemControl";				/// Tag for debug
	public static final String s_szCONTROL_TYPE_SWITCH = "switch";
	public static final String s_szCONTROL_TYPE_PUSH = "push";
	public static final String s_szCONTROL_TYPE_IMAGE = "image";
	public static final String s_szCONTROL_TYPE_LABEL = "label";
	public static final String s_szCONTROL_TYPE_SLIDER = "slider";
	public static final String s_szCONTROL_TYPE_PICTURE = "picture";

	// ===========================================================================
	// 
	// Name: UItemControl
	// 
	// Description: Constructor
	// 
	// Parameters: None
	// 
	// Return value: Object created
	// 
	// ===========================================================================
	public UItemControl()
	{
		m_szInternalName = "";
		// Type 10003 is the "label" type from setType(String), so a new element renders as a text
		// label until its type is set.
		setType(UItem.s_nLIST_ITEM_10003);
		m_szUrl0 = "";
		m_szUrl1 = "";
		m_szValue = "";
		m_context = null;
		m_nW = 0;
		m_nH = 0;
		m_nY = 0;
		m_nX = 0;
		m_szPicto0 = "";
		m_szPicto1 = "";
		m_szStyle = "";
		m_arStyleSheets = null;
		m_aszURLEntities = null;
		m_szPictureURL = "";
		m_szAction = "";
		m_bUseCheckBoxInOptions = false;
	}

	// ===========================================================================
	// 
	// Name: UItemControl
	// 
	// Description: Constructor that makes an init with an existing object
	// 
	// Parameters: UItemControl uItemControl: Object to base on
	// 
	// Return value: Object created
	// 
	// ===========================================================================
	public UItemControl(UItemControl uItemControl)
	{
		if(null == uItemControl)
		{
			m_szInternalName = "";
			setType(UItem.s_nLIST_ITEM_10003);
			m_szUrl0 = "";
			m_szUrl1 = "";
			m_szValue = "";
			m_context = null;
			m_nW = 0;
			m_nH = 0;
			m_nY = 0;
			m_nX = 0;
			m_szPicto0 = "";
			m_szPicto1 = "";
			m_szStyle = "";
			m_arStyleSheets = null;
			m_aszURLEntities = null;
			m_szPictureURL = "";
			m_szAction = "";
			m_bUseCheckBoxInOptions = false;
		}
		else
		{
			// Names and URLs go through their setters and are trimmed again; the other fields are
			// copied as they are.
			setInternalName(uItemControl.getInternalName());
			setType(uItemControl.getType());
			setUrl0(uItemControl.getUrl0());
			setUrl1(uItemControl.getUrl1());
			setValue(uItemControl.getValue());
			// The copy has no context; it must be inflated again to get one. The external name,
			// confirm flag, on state and slider value are not copied.
			m_context = null;
			m_nX = uItemControl.getX();
			m_nY = uItemControl.getY();
			m_nH = uItemControl.getH();
			m_nW = uItemControl.getW();
			m_szPicto0 = uItemControl.getPicto0();
			m_szPicto1 = uItemControl.getPicto1();
			m_szStyle = uItemControl.getStyleName();
			// The style list and the URL entity array are shared with the source object, not
			// duplicated.
			m_arStyleSheets = uItemControl.getStyleSheets();
			m_aszURLEntities = uItemControl.getURLEntities();
			m_szPictureURL = uItemControl.getPictureURL();
			m_szAction = uItemControl.getAction();
			m_bUseCheckBoxInOptions = uItemControl.isUsingCheckBoxInOptions();
		}
	}

	// ===========================================================================
	// 
	// Name: getInternalName
	// 
	// Description: Getter to retrieve internal name of the element
	// 
	// Parameters: None
	// 
	// Return value: String : Localized name of the element
	// 
	// ===========================================================================
	public String getInternalName()
	{
		return m_szInternalName;
	}

	// ===========================================================================
	// 
	// Name: setInternalName
	// 
	// Description: Setter to apply a internal name to the element
	// 
	// Parameters: String szInternalName : Localized name of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setInternalName(String szInternalName)
	{
		// Whitespace-only input ends up as "" after the trim; null also gives "".
		if ((null != szInternalName) && (szInternalName.length() > 0))
		{
			m_szInternalName = szInternalName.trim();
		}
		else
		{
			m_szInternalName = "";
		}
	}

	// ===========================================================================
	// 
	// Name: getExternalName
	// 
	// Description: Getter to retrieve external name of the element
	// 
	// Parameters: None
	// 
	// Return value: String : Non localized name of the element
	// 
	// ===========================================================================
	public String getExternalName()
	{
		return m_szExternalName;
	}

	// ===========================================================================
	// 
	// Name: setExternalName
	// 
	// Description: Setter to apply an external name to the element
	// 
	// Parameters: String szExternalName : Non localized name of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setExternalName(String szExternalName)
	{
		if ((null != szExternalName) && (szExternalName.length() > 0))
		{
			m_szExternalName = szExternalName.trim();
		}
		else
		{
			m_szExternalName = "";
		}
	}

	// ===========================================================================
	// 
	// Name: getType
	// 
	// Description: Getter to retrieve type of the element
	// 
	// Parameters: None
	// 
	// Return value: int : Type of the element
	// 
	// ===========================================================================
	public int getType()
	{
		return m_nType;
	}

	// ===========================================================================
	// 
	// Name: setType
	// 
	// Description: Setter to apply a type to the element using integer value
	// 
	// Parameters: int nType : Type of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setType(int nType)
	{
		m_nType = nType;
	}

	// ===========================================================================
	// 
	// Name: setType
	// 
	// Description: Setter to apply a type to the element using string value
	// 
	// Parameters: String szType : Type name of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setType(String szType)
	{
		// Matching is case-insensitive. An unknown or empty name leaves the current type
		// unchanged.
		if ((null != szType) && (szType.length() > 0))
		{
			if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_SWITCH))
			{
				setType(UItem.s_nLIST_ITEM_10000);
			}
			else if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_PUSH))
			{
				setType(UItem.s_nLIST_ITEM_10001);
			}
			else if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_IMAGE))
			{
				setType(UItem.s_nLIST_ITEM_10002);
			}
			else if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_LABEL))
			{
				setType(UItem.s_nLIST_ITEM_10003);
			}
			else if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_SLIDER))
			{
				setType(UItem.s_nLIST_ITEM_10004);
			}
			else if (szType.equalsIgnoreCase(s_szCONTROL_TYPE_PICTURE))
			{
				setType(UItem.s_nLIST_ITEM_10005);
			}
		}
	}

	// ===========================================================================
	// 
	// Name: getUrl0
	// 
	// Description: Getter to retrieve URL to send when switching to 'off' state
	// 
	// Parameters: None
	// 
	// Return value: String : URL trigered by the 'off' state
	// 
	// ===========================================================================
	public String getUrl0()
	{
		return m_szUrl0;
	}

	// ===========================================================================
	// 
	// Name: setUrl0
	// 
	// Description: Setter to apply a URL to send when switching to 'off' state
	// 
	// Parameters: String szUrl0 : URL trigered by the 'off' state
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setUrl0(String szUrl0)
	{
		if ((null != szUrl0) && (szUrl0.length() > 0))
		{
			m_szUrl0 = szUrl0.trim();
		}
		else
		{
			m_szUrl0 = "";
		}
	}

	// ===========================================================================
	// 
	// Name: getUrl1
	// 
	// Description: Getter to retrieve URL to send when switching to 'on' state
	// 
	// Parameters: None
	// 
	// Return value: String : URL trigered by the 'on' state
	// 
	// ===========================================================================
	public String getUrl1()
	{
		return m_szUrl1;
	}

	// ===========================================================================
	// 
	// Name: setUrl1
	// 
	// Description: Setter to apply a URL to send when switching to 'on' state
	// 
	// Parameters: String szUrl1 : URL trigered by the 'on' state
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setUrl1(String szUrl1)
	{
		if ((null != szUrl1) && (szUrl1.length() > 0))
		{
			m_szUrl1 = szUrl1.trim();
		}
		else
		{
			m_szUrl1 = "";
		}
	}

	// ===========================================================================
	// 
	// Name: getValue
	// 
	// Description: Getter to retrieve string value of the element
	// 
	// Parameters: None
	// 
	// Return value: String : String value of the element
	// 
	// ===========================================================================
	public String getValue()
	{
		return m_szValue;
	}

	// ===========================================================================
	// 
	// Name: setValue
	// 
	// Description: Setter to apply a string value to the element
	// 
	// Parameters: String szValue : String value of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setValue(String szValue)
	{
		// Stored as given, without the trimming applied to names and URLs; inflateControl reads it
		// to set the initial state.
		m_szValue = szValue;
	}

	// ===========================================================================
	// 
	// Name: getX
	// 
	// Description: Getter to retrieve position X of the element (CSS)
	// 
	// Parameters: None
	// 
	// Return value: int : Position X of the element in its container
	// 
	// ===========================================================================
	public int getX()
	{
		return m_nX;
	}

	// ===========================================================================
	// 
	// Name: setX
	// 
	// Description: Setter to apply a position X to the element
	// 
	// Parameters: int nX : Position X of the element in its container
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setX(int nX)
	{
		m_nX = nX;
	}

	// ===========================================================================
	// 
	// Name: getY
	// 
	// Description: Getter to retrieve position Y of the element (CSS)
	// 
	// Parameters: None
	// 
	// Return value: int : Position Y of the element in its container
	// 
	// ===========================================================================
	public int getY()
	{
		return m_nY;
	}

	// ===========================================================================
	// 
	// Name: setY
	// 
	// Description: Setter to apply a position Y to the element
	// 
	// Parameters: int nY : Position Y of the element in its container
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setY(int nY)
	{
		m_nY = nY;
	}

	// ===========================================================================
	// 
	// Name: getH
	// 
	// Description: Getter to retrieve height of the element (CSS)
	// 
	// Parameters: None
	// 
	// Return value: int : Height of the element (if 0 the element has auto-height)
	// 
	// ===========================================================================
	public int getH()
	{
		return m_nH;
	}

	// ===========================================================================
	// 
	// Name: setH
	// 
	// Description: Setter to apply an height to element (CSS)
	// 
	// Parameters: int nH : Height of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setH(int nH)
	{
		m_nH = nH;
	}

	// ===========================================================================
	// 
	// Name: getW
	// 
	// Description: Getter to retrieve width of the element (CSS)
	// 
	// Parameters: None
	// 
	// Return value: int : Width of the element (if 0 the element has auto-width)
	// 
	// ===========================================================================
	public int getW()
	{
		return m_nW;
	}

	// ===========================================================================
	// 
	// Name: setW
	// 
	// Description: Setter to apply a width to element (CSS)
	// 
	// Parameters: int nW : Width of the element
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setW(int nW)
	{
		m_nW = nW;
	}

	// ===========================================================================
	// 
	// Name: getPicto0
	// 
	// Description: Getter to retrieve picture name in 'switched off' state
	// 
	// Parameters: None
	// 
	// Return value: String : Name of the picture by default
	// 
	// ===========================================================================
	public String getPicto0()
	{
		return m_szPicto0;
	}

	// ===========================================================================
	// 
	// Name: setPicto0
	// 
	// Description: Setter to apply a picture by default in 'switched off' state
	// 
	// Parameters: String szPicto0 : Name of the picture by default
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setPicto0(String szPicto0)
	{
		m_szPicto0 = szPicto0;
	}

	// ===========================================================================
	// 
	// Name: getPicto1
	// 
	// Description: Getter to retrieve picture name in the 'switched on' state
	// 
	// Parameters: None
	// 
	// Return value: String : Name of the picture in activated state
	// 
	// ===========================================================================
	public String getPicto1()
	{
		return m_szPicto1;
	}

	// ===========================================================================
	// 
	// Name: setPicto1
	// 
	// Description: Setter to apply a picture during the 'switched on' state
	// 
	// Parameters: String szPicto1 : Name of the picture in activated state
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setPicto1(String szPicto1)
	{
		m_szPicto1 = szPicto1;
	}

	// ===========================================================================
	// 
	// Name: getStyleName
	// 
	// Description: Getter to retrieve style name to use for the element
	// 
	// Parameters: None
	// 
	// Return value: String : Name of the style to apply
	// 
	// ===========================================================================
	public String getStyleName()
	{
		return m_szStyle;
	}

	// ===========================================================================
	// 
	// Name: setStyleName
	// 
	// Description: Setter to apply a style name to use for the element
	// 
	// Parameters: String szStyle : Name of the style to apply
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setStyleName(String szStyle)
	{
		m_szStyle = szStyle;
	}

	// ===========================================================================
	// 
	// Name: getStyleSheets
	// 
	// Description: Getter to retrieve complete list of available CSS styles 
	// 
	// Parameters: None
	// 
	// Return value: ArrayList<UStyle> : List of the available styles
	// 
	// ===========================================================================
	public ArrayList<UStyle> getStyleSheets()
	{
		return m_arStyleSheets;
	}

	// ===========================================================================
	// 
	// Name: setStyleSheets
	// 
	// Description: Setter to apply a CSS styles list shared by all elements 
	// 
	// Parameters: ArrayList<UStyle> arStyleSheets : List of available styles
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setStyleSheets(ArrayList<UStyle> arStyleSheets)
	{
		m_arStyleSheets = arStyleSheets;
	}

	// ===========================================================================
	// 
	// Name: getConfirmAction
	// 
	// Description: Getter to know if element must be confirmed by user when activated 
	// 
	// Parameters: None
	// 
	// Return value: boolean : Flag indicating if an action must be confirmed
	// 
	// ===========================================================================
	public boolean getConfirmAction()
	{
		return m_bConfirmAction;
	}

	// ===========================================================================
	// 
	// Name: setConfirmAction
	// 
	// Description: Setter to set if element modification must be confirmed by user 
	// 
	// Parameters: boolean bConfirmAction : Flag indicating if an action must be confirmed
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setConfirmAction(boolean bConfirmAction)
	{
		m_bConfirmAction = bConfirmAction;
	}

	// ===========================================================================
	// 
	// Name: getURLEntities
	// 
	// Description: Getter to retrieve list of replace entities
	// 
	// Parameters: None
	// 
	// Return value: String[] : List of replace entities
	// 
	// ===========================================================================
	public String[] getURLEntities()
	{
		return m_aszURLEntities;
	}

	// ===========================================================================
	// 
	// Name: setURLEntities
	// 
	// Description: Setter to apply replace entities to consider
	// 
	// Parameters: String[] aszURLEntities : Replacements list content
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setURLEntities(String[] aszURLEntities)
	{
		m_aszURLEntities = aszURLEntities;
	}

	// ===========================================================================
	// 
	// Name: getPictureURL
	// 
	// Description: Getter to get picture URL associated with this element (if any)
	// 
	// Parameters: None
	// 
	// Return value: String : URL of the picture to load
	// 
	// ===========================================================================
	public String getPictureURL()
	{
		return m_szPictureURL;
	}

	// ===========================================================================
	// 
	// Name: setPictureURL
	// 
	// Description: Setter to set a picture URL to be displayed by this element
	// 
	// Parameters: String szPictureURL : URL of the picture to load
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setPictureURL(String szPictureURL)
	{
		m_szPictureURL = szPictureURL;
	}

	// ===========================================================================
	// 
	// Name: getAction
	// 
	// Description: Getter to get action associated with this element (if any)
	// 
	// Parameters: None
	// 
	// Return value: String : Action name to process
	// 
	// ===========================================================================
	public String getAction()
	{
		return m_szAction;
	}

	// ===========================================================================
	// 
	// Name: setAction
	// 
	// Description: Setter to set an action to be processed by this element
	// 
	// Parameters: String szAction : Action name to process
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setAction(String szAction)
	{
		m_szAction = szAction;
	}

	// ===========================================================================
	// 
	// Name: mustUseCheckBoxInOptions
	// 
	// Description: Let specify that checkbox must be used instead of switch button
	// 
	// Parameters: boolean bUseCheckBoxInOption : Flag indicating that checkbox must be used
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void mustUseCheckBoxInOptions(boolean bUseCheckBoxInOption)
	{
		m_bUseCheckBoxInOptions = bUseCheckBoxInOption;
	}

	// ===========================================================================
	// 
	// Name: isUsingCheckBoxInOptions
	// 
	// Description: Allows to know if selector must be a CheckBox instead of a Switch
	// 
	// Parameters: None
	// 
	// Return value: boolean : Flag indicating that checkbox must be used
	// 
	// ===========================================================================
	public boolean isUsingCheckBoxInOptions()
	{
		return m_bUseCheckBoxInOptions;
	}

	// ===========================================================================
	// 
	// Name: getOn
	// 
	// Description: Getter to know if the switch button is in active or inactive state
	// 
	// Parameters: None
	// 
	// Return value: boolean : true if button is in active state
	// 
	// ===========================================================================
	public boolean getOn()
	{
		return m_bOn;
	}

	// ===========================================================================
	// 
	// Name: setOn
	// 
	// Description: Setter to force element state to on/off
	// 
	// Parameters: boolean bOn : active state to set
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setOn(boolean bOn)
	{
		m_bOn = bOn;
	}

	// ===========================================================================
	// 
	// Name: setContext
	// 
	// Description: Basic init of the control context
	// 
	// Parameters: Context context : current application context
	// 
	// Return value: None
	// ===========================================================================
	public void setContext(Context context)
	{
		m_context = context;
		// m_activity is needed for the UI-thread posts and for opening web links; a context that
		// is not an Activity leaves those steps inactive.
		if ((null != m_context) && (m_context instanceof Activity))
		{
			m_activity = (Activity)m_context;
		}
	}

	// ===========================================================================
	// 
	// Name: inflateControl
	// 
	// Description: Initialise a control in View depending on its properties
	// 
	// Parameters: Context context : current application context
	// 			   ViewGroup v : Parent container in which the control will be integrated
	// 			   UImageLoader imageLoader : Image loader used to display the picture URL (picture controls)
	// 			   int nID : Unique Id to apply to the dynamic control
	// 
	// Return value: None (Modifies the parent container)
	// ===========================================================================
	public void inflateControl(Context context, ViewGroup v, UImageLoader imageLoader, int nID)
	{
		// Init parent activity for events processing
		m_context = context;
		if ((null != m_context) && (m_context instanceof Activity))
		{
			m_activity = (Activity)m_context;
		}

		if (null != v)
		{
			String szStyle = getStyleName();
			Typeface typeFace = null;
			UStyle uItemControlStyle = null;

			// Apply some style properties if available
			if ((null != szStyle) && (szStyle.length() > 0) && (null != m_arStyleSheets))
			{
				// The first style whose name equals the element's style name, case-sensitive, is
				// used; null entries are skipped.
				int nSheets = m_arStyleSheets.size();
				for (int i = 0; i < nSheets; i++)
				{
					UStyle uStyle = m_arStyleSheets.get(i);
					if ((null != uStyle) && (szStyle.equals(uStyle.getName())))
					{
						uItemControlStyle = uStyle;
						break;
					}
				}
			}

			// Font sizes are scaled by (10 + density) / 10 on denser screens: density 2 gives 1.2
			// and density 3 gives 1.3, while density 1 or less keeps 1.
			float fFontDisplayRatio = 1;
			// Adapt sizes to current display resolution
			if (UApplication.s_displayMetrics.density > 1)
			{
				fFontDisplayRatio = (10 + UApplication.s_displayMetrics.density) / 10;
			}

			// Default layout properties
			// -----------------------------------------------------------------------------------
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;

			// Control creation by types
			// -----------------------------------------------------------------------------------
			switch (m_nType)
			{
				case UItem.s_nLIST_ITEM_10000:	// Switch (in)active
				{
					if (m_bUseCheckBoxInOptions)
					{
						// Create a new checkbox button (and apply control ID)
						m_checkBox = new CheckBox(context);
						m_checkBox.setId(nID);

						// Defaut state
						m_bOn = (m_szValue.equalsIgnoreCase("1"));
						m_checkBox.setChecked(m_bOn);

						// Minimum dimensions to consider (if defined)
						if (m_nH > 0)
						{
							m_checkBox.setMinimumHeight(m_nH);
						}
						if (m_nW > 0)
						{
							m_checkBox.setMinimumWidth(m_nW);
						}

						// Define callback for state changes
						m_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							// Set around programmatic setChecked calls so that restoring the
							// widget after a refusal is not treated as a new user tap.
							boolean m_bReentrant = false;
							@Override
							public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
							{
								if (!m_bReentrant)
								{
									// Notify parent page that a switch is tapped
									// (Prevents timer to refresh the list before loading result of this switch request)
									if (null != m_itemControlListener)
									{
										// onTap fires before any state change and before the
										// confirmation dialog, so it fires even when the user then
										// declines. The matching onEnd comes from
										// enableMainControl(true).
										m_itemControlListener.onTap();
									}

									if (!m_bConfirmAction)
									{
										// Apply new state
										m_bOn = isChecked;
										// Disable reactivity on the switch
										enableMainControl(false);
										// Send HTTP request to device
										sendRequest();
									}
									else
									{
										// The dialog callbacks apply isChecked, the state the user asked for, not
										// whatever the widget shows when the button is pressed.
										// Present a confirmation pop-up to the user
										AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
										builder.setTitle(m_context.getString(R.string.dialog_confirm));
										// While the dialog is built, m_bOn still holds the current
										// state, so an 'on' switch asks to deactivate. %v is
										// replaced by the verb and %s by the external name.
										String szFormat = m_context.getString(R.string.dialog_confirm_state_change_relay)
												.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)));
										// The template that names the element is used only when an
										// external name is set; the default constructor leaves it
										// null.
										if ( (null != m_szExternalName) && (m_szExternalName.length() > 0) )
										{
											szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_relay)
													.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)))
													.replace("%s", m_szExternalName);
										}
										builder.setMessage(szFormat);
										builder.setCancelable(true);
										builder.setPositiveButton(m_context.getString(R.string.yes),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														// Close the dialog
														dialog.dismiss();
														// Apply new state
														m_bOn = isChecked;
														// Disable reactivity on the switch
														enableMainControl(false);
														// Send HTTP request to device
														sendRequest();
													}
												});
										builder.setNegativeButton(m_context.getString(R.string.no),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														dialog.dismiss();
														// The widget already shows isChecked, so the state
														// from before the tap is its opposite.
														m_bOn = !isChecked;	// Restore previous state
														m_bReentrant = true;
														m_checkBox.setChecked(m_bOn);
														m_bReentrant = false;
														// Enable reactivity on the switch
														enableMainControl(true);
													}
												});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												dialog.dismiss();
												m_bOn = !isChecked;	// Restore previous state
												m_bReentrant = true;
												m_checkBox.setChecked(m_bOn);
												m_bReentrant = false;
												// Enable reactivity on the switch
												enableMainControl(true);
											}
										});
										AlertDialog alert = builder.create();
										// Close the dialog box if the user touch elsewhere on the screen
										alert.setCanceledOnTouchOutside(true);
										// Activate it
										alert.show();
									}

								}
							}
						});

						// Add stand alone control to View
						v.addView(m_checkBox, layoutParams);
					}
					else
					{
						// Create a new switch button (and apply control ID)
						m_switch = new Switch(context);
						m_switch.setId(nID);

						// Defaut state
						m_bOn = (m_szValue.equalsIgnoreCase("1"));
						m_switch.setChecked(m_bOn);

						// Minimum dimensions to consider (if defined)
						if (m_nH > 0)
						{
							m_switch.setMinimumHeight(m_nH);
						}
						if (m_nW > 0)
						{
							m_switch.setMinimumWidth(m_nW);
						}

						// Define callback for state changes
						m_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
						{
							// Same guard as for the checkbox: it suppresses the listener while the
							// widget is set back after a refusal or cancel. A change to the state
							// already held is enableMainControl showing m_bOn, not a tap.
							boolean m_bReentrant = false;
							@Override
							public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked)
							{
								if (!m_bReentrant && (isChecked != m_bOn))
								{
									// Notify parent page that a switch is tapped
									// (Prevents timer to refresh the list before loading result of this switch request)
									if (null != m_itemControlListener)
									{
										m_itemControlListener.onTap();
									}

									if (!m_bConfirmAction)
									{
										// Apply new state
										m_bOn = isChecked;
										// Disable reactivity on the switch
										enableMainControl(false);
										// Send HTTP request to device
										sendRequest();
									}
									else
									{
										// Present a confirmation pop-up to the user
										AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
										builder.setTitle(m_context.getString(R.string.dialog_confirm));
										String szFormat = m_context.getString(R.string.dialog_confirm_state_change_relay)
												.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)));
										if ( (null != m_szExternalName) && (m_szExternalName.length() > 0) )
										{
											szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_relay)
													.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)))
													.replace("%s", m_szExternalName);
										}
										builder.setMessage(szFormat);
										builder.setCancelable(true);
										builder.setPositiveButton(m_context.getString(R.string.yes),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														// Close the dialog
														dialog.dismiss();
														// Apply new state
														m_bOn = isChecked;
														// Disable reactivity on the switch
														enableMainControl(false);
														// Send HTTP request to device
														sendRequest();
													}
												});
										builder.setNegativeButton(m_context.getString(R.string.no),
												new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														dialog.dismiss();
														m_bOn = !isChecked;	// Restore previous state
														m_bReentrant = true;
														m_switch.setChecked(m_bOn);
														m_bReentrant = false;
														// Enable reactivity on the switch
														enableMainControl(true);
													}
												});
										builder.setOnCancelListener(new DialogInterface.OnCancelListener()
										{
											@Override
											public void onCancel(DialogInterface dialog)
											{
												dialog.dismiss();
												m_bOn = !isChecked;	// Restore previous state
												m_bReentrant = true;
												m_switch.setChecked(m_bOn);
												m_bReentrant = false;
												// Enable reactivity on the switch
												enableMainControl(true);
											}
										});
										AlertDialog alert = builder.create();
										// Close the dialog box if the user touch elsewhere on the screen
										alert.setCanceledOnTouchOutside(true);
										// Activate it
										alert.show();
									}

								}
							}
						});

						// Add stand alone control to View
						v.addView(m_switch, layoutParams);
					}

					break;
				}
				case UItem.s_nLIST_ITEM_10001:	// Momentary
				{
					// Create a new toggle button (and apply control ID)
					m_toggleButton = new ToggleButton(context);
					m_toggleButton.setId(nID);

					// Ensure control will be clickable
					m_toggleButton.setClickable(true);
					m_toggleButton.setFocusable(true);

					// Defaut state
					m_bOn = ((m_szValue.equalsIgnoreCase("dn")) || (m_szValue.equalsIgnoreCase("1")));
					m_toggleButton.setChecked(m_bOn);

					// Ensure control will be enabled on initial state
					m_toggleButton.setEnabled(!m_szUrl0.isEmpty() && !m_szUrl1.isEmpty());

					// Default label text
					m_toggleButton.setText( m_context.getString( (m_bOn ? R.string.toggle_button_on : R.string.toggle_button_off) ));
					m_toggleButton.setTextOn(m_context.getString(R.string.toggle_button_on));
					m_toggleButton.setTextOff(m_context.getString(R.string.toggle_button_off));

					// Minimum dimensions to consider (if defined)
					if (m_nH > 0)
					{
						m_toggleButton.setMinimumHeight(m_nH);
					}
					if (m_nW > 0)
					{
						m_toggleButton.setMinimumWidth(m_nW);
					}

					// Define callback for state changes
					m_toggleButton.setOnClickListener(new View.OnClickListener()
					{
						boolean m_bReentrant = false;
						@Override
						public void onClick(View v)
						{
							if (!m_bReentrant)
							{
								// Notify parent page that a switch is tapped
								// (Prevents timer to refresh the list before loading result of this switch request)
								if (null != m_itemControlListener)
								{
									m_itemControlListener.onTap();
								}

								if (!m_bConfirmAction)
								{
									// Apply new state
									m_bOn = !m_bOn;
									// Disable reactivity on the switch
									enableMainControl(false);
									// Send HTTP get request asynchronously
									sendRequest();
								}
								else
								{
									// Present a confirmation pop-up to the user
									AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
									builder.setTitle(m_context.getString(R.string.dialog_confirm));
									String szFormat = m_context.getString(R.string.dialog_confirm_state_change_relay)
											.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)));
									if ( (null != m_szExternalName) && (m_szExternalName.length() > 0) )
									{
										szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_relay)
												.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_deactivate) : m_context.getString(R.string.dialog_confirm_activate)))
												.replace("%s", m_szExternalName);
									}
									builder.setMessage(szFormat);
									builder.setCancelable(true);
									builder.setPositiveButton(m_context.getString(R.string.yes),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// Close the dialog
													dialog.dismiss();
													// Apply new state
													m_bOn = !m_bOn;
													// Disable reactivity on the switch
													enableMainControl(false);
													// Send HTTP get request asynchronously
													sendRequest();
												}
											});
									builder.setNegativeButton(m_context.getString(R.string.no),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
													// In the confirm path, m_bOn has not been flipped
													// yet, so setting the widget to m_bOn undoes the
													// visual toggle caused by the click. The guard stops
													// that setChecked from acting as a tap.
													m_bReentrant = true;
													m_toggleButton.setChecked(m_bOn);	// Restore previous state
													m_bReentrant = false;
													// Enable reactivity on the switch
													enableMainControl(true);
												}
											});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											dialog.dismiss();
											m_bReentrant = true;
											m_toggleButton.setChecked(m_bOn);	// Restore previous state
											m_bReentrant = false;
											// Enable reactivity on the switch
											enableMainControl(true);
										}
									});
									AlertDialog alert = builder.create();
									// Close the dialog box if the user touch elsewhere on the screen
									alert.setCanceledOnTouchOutside(true);
									// Activate it
									alert.show();
								}

							}
						}
					});

					// Add stand alone control to View
					v.addView(m_toggleButton, layoutParams);

					break;
				}
				case UItem.s_nLIST_ITEM_10002:	// Momentary with image (& image changes depending on state)
				{
					// Create a new image button (and apply control ID)
					m_imageButton = new ImageButton(context);
					m_imageButton.setId(nID);
					// Clearing the background resource leaves only the picture drawn, with no
					// button frame.
					m_imageButton.setBackgroundResource(0);

					// Ensure control will be clickable
					m_imageButton.setClickable(true);
					m_imageButton.setFocusable(true);

					// Defaut state
					m_bOn = ((m_szValue.equalsIgnoreCase("dn")));

					// Default button image this control state
					int nResID_Custom_0 = 0;
					int nResID_Custom_1 = 0;
					if ((null != m_szPicto0) && !(m_szPicto0.isEmpty()))
					{
						nResID_Custom_0 = context.getResources().getIdentifier(m_szPicto0, "drawable", context.getPackageName());
					}
					if ((null != m_szPicto1) && !(m_szPicto1.isEmpty()))
					{
						nResID_Custom_1 = context.getResources().getIdentifier(m_szPicto1,"drawable", context.getPackageName());
					}
					Drawable drawableIcon;
					// Custom pictures are used only when both names resolve to drawables;
					// getIdentifier returns 0 for an unknown name. If either is missing, both
					// built-in pictures are used, so the two states never mix custom and built-in
					// images.
					if ((nResID_Custom_0 > 0) && (nResID_Custom_1 > 0))
					{
						drawableIcon = context.getResources().getDrawable( ((m_bOn) ? nResID_Custom_1 : nResID_Custom_0) );
					}
					else
					{
						drawableIcon = context.getResources().getDrawable(
								(m_bOn ?
										R.drawable.ic_picto_1 : // ON
										R.drawable.ic_picto_0)); // OFF
					}
					m_imageButton.setImageDrawable(drawableIcon);

					// Ensure control will be enabled on initial state
					m_imageButton.setEnabled(!m_szUrl0.isEmpty() && !m_szUrl1.isEmpty());

					// Minimum dimensions to consider (if defined)
					if (m_nH > 0)
					{
						m_imageButton.setMinimumHeight(m_nH);
					}
					if (m_nW > 0)
					{
						m_imageButton.setMinimumWidth(m_nW);
					}

					// Define callback for state changes
					m_imageButton.setOnClickListener(new View.OnClickListener()
					{
						boolean m_bReentrant = false;
						@Override
						public void onClick(View v)
						{
							if (!m_bReentrant)
							{
								// Notify parent page that a switch is tapped
								// (Prevents timer to refresh the list before loading result of this switch request)
								if (null != m_itemControlListener)
								{
									m_itemControlListener.onTap();
								}

								if (!m_bConfirmAction)
								{
									// Apply new state
									m_bOn = !m_bOn;
									// Disable reactivity on the switch
									enableMainControl(false);
									// Send HTTP get request asynchronously
									sendRequest();
								}
								else
								{
									// Present a confirmation pop-up to the user
									AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
									builder.setTitle(m_context.getString(R.string.dialog_confirm));
									String szFormat = m_context.getString(R.string.dialog_confirm_state_change_input)
											.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_activate) : m_context.getString(R.string.dialog_confirm_deactivate)));
									if ( (null != m_szExternalName) && (m_szExternalName.length() > 0) )
									{
										szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_input)
												.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_activate) : m_context.getString(R.string.dialog_confirm_deactivate)))
												.replace("%s", m_szExternalName);
									}
									builder.setMessage(szFormat);
									builder.setCancelable(true);
									builder.setPositiveButton(m_context.getString(R.string.yes),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// Close the dialog
													dialog.dismiss();
													// Apply new state
													m_bOn = !m_bOn;
													// Disable reactivity on the switch
													enableMainControl(false);
													// Send HTTP get request asynchronously
													sendRequest();
												}
											});
									builder.setNegativeButton(m_context.getString(R.string.no),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
													// Image buttons are restored through the selected
													// state; the drawable itself is redrawn by
													// enableMainControl(true).
													m_bReentrant = true;
													m_imageButton.setSelected(m_bOn);	// Restore previous state
													m_bReentrant = false;
													// Enable reactivity on the switch
													enableMainControl(true);
												}
											});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											dialog.dismiss();
											m_bReentrant = true;
											m_imageButton.setSelected(m_bOn);	// Restore previous state
											m_bReentrant = false;
											// Enable reactivity on the switch
											enableMainControl(true);
										}
									});
									AlertDialog alert = builder.create();
									// Close the dialog box if the user touch elsewhere on the screen
									alert.setCanceledOnTouchOutside(true);
									// Activate it
									alert.show();
								}

							}
						}
					});

					// Add stand alone control to View
					v.addView(m_imageButton, layoutParams);

					break;
				}
				case UItem.s_nLIST_ITEM_10004:	// Slider
				{
					// Create a new slider (and apply control ID)
					m_seekBar = new SeekBar(context);
					m_seekBar.setId(nID);

					// Max value for a slider will always be 100
					m_seekBar.setMax(100);

					// Defaut state
					m_bOn = true;
					// If the text does not parse, m_fValue keeps what it held before: 0 on a fresh
					// object, or the last value when the control is inflated again.
					try
					{
						m_fValue = Float.parseFloat(m_szValue); // Result is a percentage
					}
					catch (Exception e)
					{
						// Not handled
					}
					// The stored value is a fraction shown as a 0..100 percentage: "0.42" gives
					// progress 42, and the cast truncates, so 0.999 gives 99. The listener is
					// attached afterwards, so this initial setProgress does not overwrite
					// m_fValue.
					m_seekBar.setProgress((int)(m_fValue * 100));

					// Minimum dimensions to consider (if defined)
					if (m_nH > 0)
					{
						m_seekBar.setMinimumHeight(m_nH);
					}
					if (m_nW > 0)
					{
						m_seekBar.setMinimumWidth(m_nW);
					}

					// Define callback for state changes
					m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onStopTrackingTouch(SeekBar seekBar)
						{
							// Disable reactivity on the seek bar
							enableMainControl(false);
							// Send HTTP request to device
							sendRequest();
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar)
						{
							// Notify parent page that a switch is tapped
							// (Prevents timer to refresh the list before loading result of this switch request)
							if (null != m_itemControlListener)
							{
								m_itemControlListener.onTap();
							}
						}

						// Fires for every progress change, user drags and setProgress calls alike,
						// so m_fValue always follows the bar at 1/100 resolution. A reply of 0.425
						// gives progress 42, and this callback then stores 0.42.
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							// Apply new value in percentage
							m_fValue = progress / 100.0F;
						}
					});

					// For slider, layout is different on size
					layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Sliders take the full parent width, unlike the other controls, which wrap
					// their content.
					layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

					// Add stand alone control to View
					v.addView(m_seekBar, layoutParams);

					break;
				}
				case UItem.s_nLIST_ITEM_10005:	// Picture
				{
					// Create a new image button (and apply control ID)
					m_imageButton = new ImageButton(context);
					m_imageButton.setId(nID);
					m_imageButton.setBackgroundResource(0);
					m_imageButton.setPadding(0, 0, 0, 0);

					// Ensure control will be clickable
					m_imageButton.setClickable(true);
					m_imageButton.setFocusable(true);

					m_imageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

					// Defaut state
					m_bOn = true;

					// Download and display the picture if an image loader is available
					if (null != imageLoader)
					{
						imageLoader.displayImage(m_szPictureURL, m_imageButton, false, null);
					}

					// Ensure control will be enabled on initial state
					m_imageButton.setEnabled(!m_szUrl0.isEmpty() || !m_szUrl1.isEmpty());

					// Minimum dimensions to consider (if defined)
					if (m_nH > 0)
					{
						m_imageButton.setMinimumHeight(m_nH);
					}
					if (m_nW > 0)
					{
						m_imageButton.setMinimumWidth(m_nW);
					}

					// Define callback for state changes
					m_imageButton.setOnClickListener(new View.OnClickListener()
					{
						boolean m_bReentrant = false;
						@Override
						public void onClick(View v)
						{
							if (!m_bReentrant)
							{
								// Notify parent page that a switch is tapped
								// (Prevents timer to refresh the list before loading result of this switch request)
								if (null != m_itemControlListener)
								{
									m_itemControlListener.onTap();
								}

								// Picture controls always report 'on', so they always send the
								// 'on' URL. In the confirm path the dialog therefore always uses
								// the 'activate' wording.
								if (!m_bConfirmAction)
								{
									// Apply new state
									m_bOn = true;
									// Disable reactivity on the switch
									enableMainControl(false);
									// Send HTTP get request asynchronously
									sendRequest();
								}
								else
								{
									// Present a confirmation pop-up to the user
									AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
									builder.setTitle(m_context.getString(R.string.dialog_confirm));
									String szFormat = m_context.getString(R.string.dialog_confirm_state_change_input)
											.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_activate) : m_context.getString(R.string.dialog_confirm_deactivate)));
									if ( (null != m_szExternalName) && (m_szExternalName.length() > 0) )
									{
										szFormat = m_context.getString(R.string.dialog_confirm_state_change_param_input)
												.replace("%v", (m_bOn ? m_context.getString(R.string.dialog_confirm_activate) : m_context.getString(R.string.dialog_confirm_deactivate)))
												.replace("%s", m_szExternalName);
									}
									builder.setMessage(szFormat);
									builder.setCancelable(true);
									builder.setPositiveButton(m_context.getString(R.string.yes),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													// Close the dialog
													dialog.dismiss();
													// Apply new state
													m_bOn = true;
													// Disable reactivity on the switch
													enableMainControl(false);
													// Send HTTP get request asynchronously
													sendRequest();
												}
											});
									builder.setNegativeButton(m_context.getString(R.string.no),
											new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int id)
												{
													dialog.dismiss();
													m_bReentrant = true;
													m_imageButton.setSelected(m_bOn);	// Restore previous state
													m_bReentrant = false;
													// Enable reactivity on the switch
													enableMainControl(true);
												}
											});
									builder.setOnCancelListener(new DialogInterface.OnCancelListener()
									{
										@Override
										public void onCancel(DialogInterface dialog)
										{
											dialog.dismiss();
											m_bReentrant = true;
											m_imageButton.setSelected(m_bOn);	// Restore previous state
											m_bReentrant = false;
											// Enable reactivity on the switch
											enableMainControl(true);
										}
									});
									AlertDialog alert = builder.create();
									// Close the dialog box if the user touch elsewhere on the screen
									alert.setCanceledOnTouchOutside(true);
									// Activate it
									alert.show();
								}

							}
						}
					});

					// Add stand alone control to View
					v.addView(m_imageButton, layoutParams);

					break;
				}
				default:
				{
					// Create a new title text (and apply control ID)
					m_valueText = new TextView(context);
					m_valueText.setId(nID);

					// Default label text
					if ((null != m_szValue) && (m_szValue.length() > 0))
					{
						// Unescape doubled percent signs
						m_szValue = m_szValue.replace("%%", "%");

						// Label may be multi-line: size it to its number of lines
						String[] aszLines = m_szValue.split("\n");
						// split drops trailing empty parts, so "Temp\n21 °C\n" sizes the label to
						// 2 lines with "Temp" in bold.
						int nLen = aszLines.length;
						m_valueText.setMinLines(nLen);
						m_valueText.setMaxLines(nLen);

						// First line is displayed in bold
						int nPos = aszLines[0].length();
						// When the value starts with a newline, the first line is empty and no
						// bold span is added.
						if (nPos > 0)
						{
							SpannableString spanString = new SpannableString(m_szValue);
							spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, nPos, 0);
							m_valueText.setText(spanString);
						}
						else
						{
							m_valueText.setText(m_szValue);
						}
					}

					// Default label position in parent container
					m_valueText.setGravity(Gravity.RIGHT);

					// Apply specified style if available
					if (null != uItemControlStyle)
					{
						// Styles are applied to label controls only; the other control types
						// ignore the style name.
						m_valueText.setBackgroundColor(uItemControlStyle.getBackColor());
						m_valueText.setTextColor(uItemControlStyle.getFontColor());
						// typeFace is null here, so only the style flags returned by getTypeface
						// are applied, on the default family.
						m_valueText.setTypeface(typeFace, uItemControlStyle.getTypeface());
						m_valueText.setTextSize(uItemControlStyle.getFontSize() * fFontDisplayRatio);
					}

					// Minimum dimensions to consider (if defined)
					if (m_nH > 0)
					{
						m_valueText.setMinimumHeight(m_nH);
					}
					if (m_nW > 0)
					{
						m_valueText.setMinimumWidth(m_nW);
					}

					// Small right padding
					m_valueText.setPadding(0, 0, 10, 0);

					// Add stand alone control to View
					v.addView(m_valueText, layoutParams);

					break;
				}
			}
		}
	}

	// ===========================================================================
	// 
	// Name: enableMainControlThreadSafe
	// 
	// Description: Call enableMainControl in the parent activity thread safe (do run)
	// 
	// Parameters: boolean bEnable : Value to apply to the control state
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void enableMainControlThreadSafe(final boolean bEnable)
	{
		// Does nothing unless a request thread is recorded and the context was an Activity.
		// Otherwise onComplete is never called and the control stays in whatever enabled state it
		// had.
		if (null != m_thread)
		{
			// Define treament to process in the UI thread
			final Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					// Notify parent page for complete
					if (null != m_onCompleteListener) {
						m_onCompleteListener.onComplete();
					}
					// Calls UI content change
					enableMainControl(bEnable);
				}
			};

			// The runnable calls onComplete first and then enableMainControl, which fires onEnd,
			// so listeners always see onComplete before onEnd.
			if (null != m_activity)
			{
				// Call treatment on main UI thread
				m_activity.runOnUiThread(runnable);
			}
		}
	}

	// ===========================================================================
	// 
	// Name: enableMainControl
	// 
	// Description: Update the match between internal and external state of the control (bOn) in the
	//				loaded UI main control (if any)
	// 
	// Parameters: boolean bEnabled : Value to apply to the control active state
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void enableMainControl(boolean bEnabled)
	{
		if (null != m_switch)
		{
			m_switch.setChecked(m_bOn);
			m_switch.setEnabled(bEnabled);
		}
		if (null != m_toggleButton)
		{
			m_toggleButton.setChecked(m_bOn);
			// Even when enabling, push controls stay disabled unless both the 'off' and 'on' URLs
			// are set, matching their state at inflation.
			m_toggleButton.setEnabled(bEnabled && !m_szUrl0.isEmpty() && !m_szUrl1.isEmpty());
		}
		// Only image controls (10002) are redrawn and enabled here; picture controls share
		// m_imageButton but are neither disabled nor re-enabled by this method.
		if ((null != m_imageButton) && (null != m_context))
		{
			// Method used for image controls only
			if (UItem.s_nLIST_ITEM_10002 == m_nType)
			{
				// Default button image for this control state
				int nResID_Custom_0 = 0;
				int nResID_Custom_1 = 0;
				if ((null != m_szPicto0) && !(m_szPicto0.isEmpty()))
				{
					nResID_Custom_0 = m_context.getResources().getIdentifier(m_szPicto0,"drawable", m_context.getPackageName());
				}
				if ((null != m_szPicto1) && !(m_szPicto1.isEmpty()))
				{
					nResID_Custom_1 = m_context.getResources().getIdentifier(m_szPicto1,"drawable", m_context.getPackageName());
				}
				Drawable drawableIcon;
				if ((nResID_Custom_0 > 0) && (nResID_Custom_1 > 0))
				{
					drawableIcon = m_context.getResources().getDrawable( ((m_bOn) ? nResID_Custom_1 : nResID_Custom_0) );
				}
				else
				{
					drawableIcon = m_context.getResources().getDrawable(
							(m_bOn ?
									R.drawable.ic_picto_1 : // ON
									R.drawable.ic_picto_0)); // OFF
				}
				// Apply a grey color on the image if inactive
				if (!bEnabled)
				{
					// mutate() gives this drawable its own state, so the grey filter does not tint
					// other users of the same resource.
					drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}
				m_imageButton.setImageDrawable(drawableIcon);
				m_imageButton.setEnabled(bEnabled && !m_szUrl0.isEmpty() && !m_szUrl1.isEmpty());
			}
		}
		if (null != m_seekBar)
		{
			m_seekBar.setEnabled(bEnabled);
		}

		// Warn the main thread that user has released this control (or it must be updated)
		if (bEnabled)
		{
			// onEnd is sent only when re-enabling, which closes the onTap that started the
			// interaction.
			if (null != m_itemControlListener)
			{
				m_itemControlListener.onEnd();
			}
		}
	}

	// ===========================================================================
	// 
	// Name: handleResultString
	// 
	// Description: Process request result string analyse and action
	// 
	// Parameters: String szDone: Request result string
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void handleResultString(String szDone)
	{
		// Null or empty replies are ignored, leaving m_bOn and the slider as they were.
		if ((null != szDone) && (szDone.length() != 0))
		{	
			// Clean the string from any quotes
			String szEnhanced = szDone.replaceAll("\"", "");
			
			// Search if there is a beginning JSON marker
			if ('{' == szEnhanced.charAt(0))
			{
				// Quotes are removed first, so {"result":"0"} becomes {result:0}, and after the
				// braces go, "result:0".
				szEnhanced = szEnhanced.substring(1);
			}

			// Search if there is an ending JSON marker
			if ('}' == szEnhanced.charAt(szEnhanced.length()-1))
			{
				szEnhanced = szEnhanced.substring(0, szEnhanced.length()-1);
			}
				
			// All names values are separated by commas
			String[] aszNameValue = szEnhanced.split(",");
			// Pairs are split on commas and then on colons. Values that contain either character
			// are therefore cut at that character.
			for (int i = 0; i < aszNameValue.length; i++)
			{
				String szNameValue = aszNameValue[i];
				if (!szNameValue.isEmpty())
				{
					// Each name-value pair must be extracted
					String[] aszEachNV = szNameValue.split(":");
					// Only the first pair named "result" is considered (case-insensitive); the
					// loop stops there.
					if (aszEachNV[0].equalsIgnoreCase("result"))
					{
						// A result of "1" means success: nothing to change
						if (!aszEachNV[1].equalsIgnoreCase("1"))
						{
							// A result other than "1" is read as a new slider fraction when a seek
							// bar exists; for any other control it undoes the flip made before the
							// request.
							if (null != m_seekBar)
							{
								// This returned value can only be a percentage
								try
								{
									m_fValue = Float.parseFloat(aszEachNV[1]);		// Result is a percentage
									// The same fraction to percentage rule as at inflation: 0.75
									// gives progress 75.
									m_seekBar.setProgress((int)(m_fValue * 100));
								}
								catch (Exception e)
								{
									// Not handled
								}
							}
							else
							{
								// Change back button value
								m_bOn = (m_bOn ? false : true);
							}
						}
						break;
					}
				}
			}
		}
	}

	// ===========================================================================
	// 
	// Name: sendRequest
	// 
	// Description: Send an HTTP request asynchronously
	// 
	// Parameters: None
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void sendRequest()
	{
		final Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// Notify parent page for start
				if (null != m_onCompleteListener) {
					// Called from the request runnable before the URL is built, so it fires even
					// when no request ends up being sent.
					m_onCompleteListener.onStarting();
				}

				String szUrl;
				// A slider always sends its 'on' URL.
				if (m_bOn || (null != m_seekBar))
				{
					szUrl = m_szUrl1;
				}
				else
				{
					szUrl = m_szUrl0;
				}

				// Apply cookie if available
				String szCookie = "";
				if (null != m_context)
				{
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
					if (null != prefs)
					{
						// Search if there is a known cookie to assign
						String szCookieKey = "##SESSION_COOKIE##";
						// The cookie is read from the default shared preferences. When none is
						// stored it stays "", and no Cookie header is added to the request.
						szCookie = prefs.getString(szCookieKey, szCookie);

						// Search if there is a known token to assign
						String szTokenKey = "##TOKEN##";
						// The placeholder is replaced by the stored token, or removed entirely
						// when no token is stored.
						if (szUrl.contains(szTokenKey))
						{
							String szToken = prefs.getString(szTokenKey, "");
							szUrl = szUrl.replace(szTokenKey, szToken);
						}
					}
				}

				// Decode HTML entities before applying the custom replacements,
				// so that replaced values may contain HTML elements
				String szCleanURL = szUrl.replace("%23","#");
				// The "%23" to "#" step must come first so that an encoded hash is not left in the
				// URL when entities such as "&amp;" are decoded to "&".
				szUrl = android.text.Html.fromHtml(szCleanURL).toString();

				// Apply custom entity replacements
				if (null != m_aszURLEntities)
				{
					for (String entityPair : m_aszURLEntities)
					{
						if ((null != entityPair) && (entityPair.length() > 0))
						{
							// Each entry is "find;replace", and both parts must be non-empty for
							// the replacement to apply. Entries run in array order, so a later
							// entry sees the output of earlier ones.
							String[] pair = entityPair.split(";", -1);
							if ( (pair.length > 1) && (null != pair[0]) && (pair[0].length() > 0) &&
									(null != pair[1]) && (pair[1].length() > 0) )
							{
								// First item of the couple is replaced by the second item of the couple
								szUrl = szUrl.replace(pair[0], pair[1]);
							}
						}
					}
				}

				// Apply rules on this URL for execution on current device
				szUrl = UApplication.checkURL(m_context, szUrl);

				// checkURL may return null or an empty string to block the request for the current
				// device; the control is then restored and re-enabled without any network access.
				if ((null == szUrl) || (szUrl.length() == 0))
				{
					// Nothing to send: restore previous state
					switch (m_nType)
					{
						// Switch, push, image and picture controls flip m_bOn before the request
						// is sent, so every path that sends nothing, or fails, flips it back.
						// Slider and label types keep their value untouched.
						case UItem.s_nLIST_ITEM_10000:
						case UItem.s_nLIST_ITEM_10001:
						case UItem.s_nLIST_ITEM_10002:
						case UItem.s_nLIST_ITEM_10005:
						case UItem.s_nLIST_ITEM_10300:
						{
							// Change back button value
							m_bOn = !m_bOn;
							break;
						}
						default:
						{
							break;
						}
					}
					enableMainControlThreadSafe(true);
					return;
				}
				else if ( szUrl.startsWith("error") )
				{
					// Show the error to the user if details are available ("error;title;label")
					String[] szFields = szUrl.split(";");
					// Only an "error;title;label" string with exactly three fields shows a toast,
					// with the title as a heading. Any other "error…" string just rolls back
					// silently.
					if ( (3 == szFields.length) && (null != m_activity) )
					{
						// Create a new Runnable to call on UI thread
						final String f_szTitle = szFields[1];
						final String f_szLabel = szFields[2];
						Runnable runnable = new Runnable()
						{
							@Override
							public void run()
							{
								String szError = "<html><body>"
										+ "<p><H3>" + f_szTitle + "</H3></p>"
										+ "<p>" + f_szLabel + "</p>"
										+ "</body></html>";
								Toast.makeText(m_context, Html.fromHtml(szError), Toast.LENGTH_LONG).show();
							}
						};
						// Call on UI thread
						m_activity.runOnUiThread(runnable);
					}
					switch (m_nType)
					{
						case UItem.s_nLIST_ITEM_10000:
						case UItem.s_nLIST_ITEM_10001:
						case UItem.s_nLIST_ITEM_10002:
						case UItem.s_nLIST_ITEM_10005:
						case UItem.s_nLIST_ITEM_10300:
						{
							// Change back button value
							m_bOn = !m_bOn;
							break;
						}
						default:
						{
							break;
						}
					}
					enableMainControlThreadSafe(true);
					return;
				}

				// Case of this item is a slider: value is appended to the 'on' URL
				if (null != m_seekBar)
				{
					// For a slider, the URL actually sent is the 'on' URL, once through the token,
					// entity and checkURL steps above, followed by the float value: m_szUrl1
					// "…?level=" with m_fValue 0.42 gives "…?level=0.42".
					szUrl = szUrl + m_fValue;
				}

				if (szUrl.isEmpty())
				{
					switch (m_nType)
					{
						case UItem.s_nLIST_ITEM_10000:
						case UItem.s_nLIST_ITEM_10001:
						case UItem.s_nLIST_ITEM_10002:
						case UItem.s_nLIST_ITEM_10005:
						case UItem.s_nLIST_ITEM_10300:
						{
							m_bOn = !m_bOn;	// Change back button value
							break;
						}
						default:
						{
							break;
						}
					}
					enableMainControlThreadSafe(true);
				}
				else if ( (null != m_szAction) && (!m_szAction.isEmpty()) && m_szAction.equals("web"))
				{
					// The link is opened in a web page: restore button state
					switch (m_nType)
					{
						case UItem.s_nLIST_ITEM_10000:
						case UItem.s_nLIST_ITEM_10001:
						case UItem.s_nLIST_ITEM_10002:
						case UItem.s_nLIST_ITEM_10005:
						case UItem.s_nLIST_ITEM_10300:
						{
							// Change back button value
							m_bOn = !m_bOn;
							break;
						}
						default:
						{
							break;
						}
					}
					enableMainControlThreadSafe(true);

					final String f_szURL = szUrl;
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							if (null != m_activity)
							{
								Bundle bundle = new Bundle();
								bundle.putString("Link", f_szURL);

								Intent myIntent = new Intent(m_activity, ActivityWeb.class);
								myIntent.putExtras(bundle);
								// Request code 2 is what the hosting activity receives in
								// onActivityResult for this link.
								m_activity.startActivityForResult(myIntent, UApplication.s_nWEB_ACTIVITY_ID);
							}
						}
					};
					// Call on UI thread
					if (null != m_activity)
					{
						m_activity.runOnUiThread(runnable);
					}
				}
				else
				{
					// Init HTTP connexion
					HttpURLConnection connexion = null;
					BufferedReader inStream = null;
					OutputStream outStream = null;
					String szReturn = "";
					String charSet = "UTF-8";

					try
					{
						// Open HTTP connexion
						connexion = (HttpURLConnection) new URL(szUrl).openConnection();

						// 25 seconds timeout
						connexion.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
						connexion.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);

						// Forwards utf-8 to OK parsing accented characters
						connexion.setRequestProperty("Accept-Charset", charSet);

						// Must send the cookie
						if ((null != szCookie) && !(szCookie.isEmpty()))
						{
							connexion.setRequestProperty("Cookie", szCookie);
						}

						// Read the result string coming from the connection
						inStream = new BufferedReader(new InputStreamReader(connexion.getInputStream()));
						StringBuffer strRet = new StringBuffer();
						String szRet;

						// Lines are joined without separators and blank lines are dropped, so a
						// reply of "{\"result\":\n\"1\"}" becomes "{\"result\":\"1\"}" before
						// parsing.
						while ((szRet = inStream.readLine()) != null)
						{
							if (szRet.length() > 0)
							{
								strRet.append(szRet);
							}
						}

						// If the thread has been released or interrupted, escape
						if ( (null == m_thread) || m_thread.isInterrupted() ) {
							// Checked only after the whole reply has been read. If m_thread was
							// cleared or interrupted in the meantime, the reply is discarded and
							// the state rolled back; the finally block below still runs.
							switch (m_nType)
							{
								case UItem.s_nLIST_ITEM_10000:
								case UItem.s_nLIST_ITEM_10001:
								case UItem.s_nLIST_ITEM_10002:
								case UItem.s_nLIST_ITEM_10005:
								case UItem.s_nLIST_ITEM_10300:
								{
									m_bOn = !m_bOn;	// Change back button value
									break;
								}
								default:
								{
									break;
								}
							}
							enableMainControlThreadSafe(true);
							return;
						}

						szReturn = strRet.toString();

						if ((null == szReturn) || szReturn.length() == 0)
						{
							// No answer: restore previous state
							switch (m_nType)
							{
								case UItem.s_nLIST_ITEM_10000:
								case UItem.s_nLIST_ITEM_10001:
								case UItem.s_nLIST_ITEM_10002:
								case UItem.s_nLIST_ITEM_10005:
								case UItem.s_nLIST_ITEM_10300:
								{
									// Change back button value
									m_bOn = !m_bOn;
									break;
								}
								default:
								{
									break;
								}
							}
							enableMainControlThreadSafe(true);
							return;
						}

						// Runs on the request thread; it may flip m_bOn or move the seek bar
						// before the re-enable is posted to the UI thread.
						handleResultString(szReturn);
					}
					catch (Exception e)
					{
						// Error handling
						e.printStackTrace();

						// Request failed: restore previous state
						switch (m_nType)
						{
							// No re-enable here: the finally block posts it for the success path
							// and the failure path alike.
							case UItem.s_nLIST_ITEM_10000:
							case UItem.s_nLIST_ITEM_10001:
							case UItem.s_nLIST_ITEM_10002:
							case UItem.s_nLIST_ITEM_10005:
							case UItem.s_nLIST_ITEM_10300:
							{
								m_bOn = !m_bOn;	// Change back button value
								break;
							}
							default:
							{
								break;
							}
						}
					}
					finally
					{
						// No more need to continue
						if(outStream != null)
						{
							try { outStream.close(); } catch (Exception e) {/* Nothing particular to do */}
						}
						// Cleanup order matters: the streams and connection are closed first, then
						// the re-enable is posted while m_thread is still set, and only then is
						// the reference dropped. enableMainControlThreadSafe does nothing once
						// m_thread is null, so clearing it earlier would leave the control
						// disabled and skip onComplete.
						if (inStream != null)
						{
							try { inStream.close(); } catch (Exception e) {/* Nothing particular to do */}
						}

						if ( connexion != null )
						{
							connexion.disconnect();
						}

						// Restore edition
						enableMainControlThreadSafe(true);

						// Release current thread reference
						m_thread = null;
					}
				}
			}
		};

		// Start the thread
		m_thread = new UPausableThread(null, runnable);
		// Each call replaces m_thread, so only the most recent request is seen by the interruption
		// check and by enableMainControlThreadSafe.
		m_thread.start();
	}

	// ===========================================================================
	// 
	// Name: setItemControlListener
	// 
	// Description: Set the main activity events listener
	// 
	// Parameters: IItemControlListener itemControlListener: Listener to parent activity
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setItemControlListener(IItemControlListener itemControlListener)
	{
		this.m_itemControlListener = itemControlListener;
	}

	// ===========================================================================
	// 
	// Interface : IItemControlListener
	// 
	// Description: Interface to allow listening to specific events
	// 
	// ===========================================================================
	public interface IItemControlListener
	{
		/**
		 * Called when the user starts interacting with a control, before any state change or
		 * request.
		 */
		public void onTap();
		/**
		 * Called whenever the control is re-enabled, after a request, a refusal or a cancelled
		 * dialog.
		 */
		public void onEnd();
	}

	// ===========================================================================
	// 
	// Name: setOnCompleteListener
	// 
	// Description: Set the notify parent activity on complete
	// 
	// Parameters: IOnCompleteListener onCompleteListener: Listener to parent activity
	// 
	// Return value: None
	// 
	// ===========================================================================
	public void setOnCompleteListener(IOnCompleteListener onCompleteListener)
	{
		this.m_onCompleteListener = onCompleteListener;
	}
}	//-- UItemControl
