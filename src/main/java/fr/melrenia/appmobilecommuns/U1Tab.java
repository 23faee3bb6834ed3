/*
 * Describes one tab of an app: numeric ID, name, icon name and optional bitmap, type, link text,
 * style name, owning app and an exception recorded against it. The name, icon-name and link
 * setters trim their text and turn null into an empty string. The ID and type setters parse
 * integers and fall back to -1 on bad input. The parser builds tabs with the app constructor and
 * these setters, and U1App copies them with the copy constructor.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Bitmap;

/******************************************************************************/
public class
U1Tab
{
    //==========================================================================
    // CONSTANTES
    //==========================================================================
    static final int    s_nTAB_TYPE_VOID                                = -1;
    /**
     * Type values; setType(String) stores any integer it parses, not only these, and falls back to
     * -1 on text that is not a number.
     */
    static final int    s_nTAB_TYPE_HTML                                = 0;
    static final int    s_nTAB_TYPE_LIST                                = 1;

    static final String
                        s_szMVS                                         = "MVS - U1Tab";

    //==========================================================================
    // VARIABLES
    //==========================================================================
    private U1App       m_u1App;
    private String      m_szName;
    private String      m_szIcon;
    private int         m_nType;
    private String      m_szLink;
    private Bitmap      m_bmIcon;
    private String      m_szStyle;
    /**
     * Set only through setException; hasException reports whether one is held, and the copy
     * constructor carries it over.
     */
    private Exception   m_exceptionThrown;
    /**
     * Set to -1 by setID when the text is not a number, which is indistinguishable from an
     * explicit id of -1.
     */
    private int         m_nID;

    //==========================================================================
    // METHODES
    //==========================================================================
    /**************************************************************************/
    public
    U1Tab( int nID, String szName, String szIcon, int nType, U1App u1App, Bitmap bmIcon )
    {
        // Unlike setName and setIconString, this stores name and icon as given, with no trimming
        // or null replacement. The link starts empty and the style name stays null.
        m_nID = nID;
        m_szName = szName;
        m_szIcon = szIcon;
        m_nType = nType;
        m_szLink = "";
        m_u1App = u1App;
        m_bmIcon = bmIcon;
        m_exceptionThrown = null;
    }

    public
    U1Tab( U1App u1App )
    {
        // Defaults: ID 0, empty name, icon name and link, type s_nTAB_TYPE_VOID, no bitmap, style
        // or exception.
        m_nID = 0;
        m_szName = "";
        m_szIcon = "";
        m_nType = s_nTAB_TYPE_VOID;
        m_szLink = "";
        m_u1App = u1App;

        m_bmIcon = null;
        m_szStyle = null;
        m_exceptionThrown = null;
    }

    public
    U1Tab( U1Tab u1Tab )
    {
        // A null source gives the same defaults as the app constructor, but with no owning app.
        if ( u1Tab == null )
        {
            m_nID = 0;
            m_szName = "";
            m_szIcon = "";
            m_nType = s_nTAB_TYPE_VOID;
            m_szLink = "";
            m_u1App = null;

            m_bmIcon = null;
            m_szStyle = null;
            m_exceptionThrown = null;
        } else
        {
            // The bitmap, recorded exception and owning app are the same objects as in the source.
            m_nID = u1Tab.getID();
            // trim needs a non-null name and icon in the source; setName, setIconString and the
            // app constructor never leave them null.
            m_szName = u1Tab.getName().trim();
            m_szIcon = u1Tab.getIconString().trim();
            m_nType = u1Tab.getType();
            m_szLink = u1Tab.getLink();
            m_u1App = u1Tab.get1App();

            m_bmIcon = u1Tab.getIcon();
            m_szStyle = u1Tab.getStyleName();
            m_exceptionThrown = u1Tab.getException();
        }
    }

    /**************************************************************************/
    public boolean
    hasException()
    {
        return( m_exceptionThrown != null );
    }

    /**************************************************************************/
    public Exception
    getException()
    {
        return( m_exceptionThrown );
    }

    /**************************************************************************/
    public void
    setException( Exception exception )
    {
        m_exceptionThrown = exception;
    }

    /**************************************************************************/
    public int
    getID()
    {
        return( m_nID );
    }

    /**************************************************************************/
    public void
    setID( String szID )
    {
        // "12" gives 12, while " 12", "" and null all give -1, because Integer.parseInt neither
        // trims nor accepts null.
        try
        {
            m_nID = Integer.parseInt( szID );
        } catch ( NumberFormatException ignored ) {
            m_nID = -1;
        }
    }

    /**************************************************************************/
    public String
    getName()
    {
        return ( m_szName );
    }

    /**************************************************************************/
    public void
    setName( String szName )
    {
        m_szName = ( szName == null ? "" : szName.trim() );
    }

    /**************************************************************************/
    public String getIconString()
    {
        return ( m_szIcon );
    }

    /**************************************************************************/
    public void setIconString( String szIcon )
    {
        m_szIcon = ( szIcon == null ? "" : szIcon.trim() );
    }

    /**************************************************************************/
    public int
    getType()
    {
        return ( m_nType );
    }

    /**************************************************************************/
    public void setType( int nType )
    {
        m_nType = nType;
    }

    /**************************************************************************/
    public void setType( String szType )
    {
        try
        {
            // Same parsing rule as setID: "1" gives s_nTAB_TYPE_LIST, and text that is not a
            // number, empty or null gives s_nTAB_TYPE_VOID.
            m_nType = Integer.parseInt( szType );
        } catch ( NumberFormatException ignored ) { m_nType = s_nTAB_TYPE_VOID; }
    }

    public String
    getLink()
    {
        return ( m_szLink );
    }

    /**************************************************************************/
    public void
    setLink( String szLink )
    {
        // Trims and maps null to an empty string, so the link text from the XML loses its
        // surrounding whitespace.
        m_szLink = ( szLink == null ? "" : szLink.trim() );
    }

    /**************************************************************************/
    public U1App
    get1App()
    {
        return ( m_u1App );
    }

    /**************************************************************************/
    public void
    set1App( U1App u1App )
    {
        // U1App.addTab calls this when it accepts a tab, so a tab always points at the last app
        // that took it.
        m_u1App = u1App;
    }

    /**************************************************************************/
    public void
    setIcon( Bitmap bmIcon )
    {
        m_bmIcon = bmIcon;
    }

    /**************************************************************************/
    public Bitmap
    getIcon()
    {
        return ( m_bmIcon );
    }

    /**************************************************************************/
    public String
    getStyleName()
    {
        return ( m_szStyle );
    }

    /**************************************************************************/
    public void
    setStyleName( String szStyle )
    {
        m_szStyle = szStyle;
    }
}
