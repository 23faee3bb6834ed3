/*
 * Holds the settings of one mobile app: name, about text, icon, locate state, account URLs and
 * encryption value, ID, extra menu, banner picture, header style, style sheets, list styles and up
 * to five tabs. The name, about, menu and icon setters trim their text and turn null into an empty
 * string. The URL, encryption and ID setters store their argument as given. The two style lists
 * stay null until their first add, while the tab list starts empty with room for five. Every tab
 * accepted by addTab is linked back to this app, and the copy constructor rebuilds its tab list
 * through addTab.
 */
package fr.melrenia.appmobilecommuns;

import java.util.ArrayList;

/******************************************************************************/
public class
U1App
{
    //==========================================================================
    // CONSTANTES
    //==========================================================================
    static final int    s_nMAX_TABS                 = 5;

    static final String s_szMVS                     = "MVS - U1App";

    //==========================================================================
    // VARIABLES
    //==========================================================================
    private String        m_szName;
    private String        m_szAbout;
    /**
     * Holds at most s_nMAX_TABS tabs in insertion order; getTab positions index into it, so
     * position 0 is the first tab added.
     */
    private ArrayList<U1Tab>
                          m_arTabs;
    private UStyle        m_uStyleEntete;
    private String        m_szIcon;
    /**
     * Integer read from the locate attribute; the no-argument constructor leaves it at Java's
     * default 0, and the parser keeps that value when the attribute is not a number.
     */
    private int           m_nLocateState;
    /**
     * Null until addStyleSheet is first called, so getStyleSheets can return null; the parser adds
     * one entry each time a style element ends.
     */
    private ArrayList<UStyle>
                          m_arStyleSheets;            // Feuilles de styles
    /**
     * Null until addStyle is first called; the parser adds one holder each time a style_liste
     * element ends.
     */
    private ArrayList<UStyleHolder>
                          m_arStyles;                 // Styles des listes
    private String        m_szAuthUrl;                // URL d'authentification du compte
    /**
     * Starts as empty; the copy constructor copies it.
     */
    private String        m_szID = "";                // Identifiant
    private String        m_szExitUrl;                // URL de déconnexion
    /**
     * Like the authentication, logout and creation URLs, this starts empty, but its setter keeps
     * the argument unchanged, so it can become null after setChiffre(null).
     */
    private String        m_szChiffre;                // Chiffrement de l'authentification
    private String        m_szCreaUrl;                // URL de création du compte
    private String        m_szMenu;                   // Menu supplémentaire
    /**
     * Stays null when no pub element was parsed, which is what hasPub reports.
     */
    private UPicture      m_uPub;                     // Bannière

    //==========================================================================
    // METHODES
    //==========================================================================
    /**************************************************************************/
    public U1App()
    {
        // The copy constructor calls trim on the name and about text of its source, so both must
        // not be null; they start empty here.
        m_szName = "";
        m_arTabs = new ArrayList<>( s_nMAX_TABS );
        m_szAbout = "";
        m_uStyleEntete = null;
        m_arStyles = null;
        // The icon starts null, whereas setIcon never stores null.
        m_szIcon = null;

        m_szAuthUrl = ""; m_arStyleSheets = null;

        m_szChiffre = ""; m_szExitUrl = "";
        m_szCreaUrl = "";
        m_szMenu = "";
        m_uPub = null;
    }

    /**************************************************************************/
    public U1App( U1App u1App )
    {
        // A null source gives the same state as the no-argument constructor, with the ID left at
        // its empty initializer.
        if ( u1App == null )
        {
            m_szName = "";
            m_arTabs = new ArrayList<>( s_nMAX_TABS );
            m_szAbout = "";
            m_uStyleEntete = null;
            m_arStyles = null;
            m_szIcon = null;

            m_szAuthUrl = ""; m_arStyleSheets = null;

            m_szChiffre = ""; m_szExitUrl = "";
            m_szCreaUrl = "";
            m_szMenu = "";
            m_uPub = null;
        }
        else
        {
            // The style lists, header style and banner are the same objects as in the source.
            // Each tab is copied and points at this app.
            m_szName = u1App.getName().trim();
            m_szAbout = u1App.getAbout().trim();
            m_uStyleEntete = u1App.getStyleEntete();
            m_arStyles = u1App.getStyles();
            m_szIcon = u1App.getIcon();
            m_nLocateState = u1App.getLocateState();

            m_szAuthUrl = u1App.getAuthUrl(); m_arStyleSheets = u1App.getStyleSheets();

            m_szChiffre = u1App.getChiffre(); m_szExitUrl = u1App.getExitUrl();
            m_szCreaUrl = u1App.getCreaUrl();
            m_szMenu = u1App.getMenu();
            m_uPub = u1App.getPub();
            m_szID = u1App.getID();
            // Tabs are copied in source order. The source only gains tabs through the capped
            // addTab, so it holds at most five and none is dropped here. Its tabs are never null,
            // because the U1Tab overload of addTab skips null and the other overload creates each
            // tab.
            for ( int i = 0; i < u1App.getTabCount(); i++ ) addTab( new U1Tab( u1App.getTab( i ) ) );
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
        // Trims and maps null to an empty string, so " Home " becomes "Home"; no path in this
        // class leaves the name null.
        m_szName = ( szName == null ? "" : szName.trim() );
    }

    /**************************************************************************/
    public String
    getAbout()
    {
        return ( m_szAbout );
    }

    /**************************************************************************/
    public void
    setAbout( String szAbout )
    {
        m_szAbout = ( szAbout == null ? "" : szAbout.trim() );
    }

    /**************************************************************************/
    public boolean
    hasMenu()
    {
        // True only for a non-empty menu; because setMenu trims, a menu made only of spaces counts
        // as absent.
        return ( m_szMenu != null && !m_szMenu.isEmpty() );
    }

    /**************************************************************************/
    public String
    getMenu()
    {
        return ( m_szMenu );
    }

    /**************************************************************************/
    public void
    setMenu( String szMenu )
    {
        m_szMenu = ( szMenu == null ? "" : szMenu.trim() );
    }

    /**************************************************************************/
    public void
    setPub( UPicture uPub )
    {
        m_uPub = uPub;
    }

    /**************************************************************************/
    public boolean
    hasPub()
    {
        return ( m_uPub != null );
    }

    /**************************************************************************/
    public UPicture
    getPub()
    {
        return ( m_uPub );
    }

    /**************************************************************************/
    public void
    addTab( int nID, String szName, String szIcon, int nType )
    {
        if ( m_arTabs == null ) m_arTabs = new ArrayList<>( s_nMAX_TABS );

        // Caps the list at s_nMAX_TABS = 5, as the U1Tab overload does; later calls are ignored.
        if ( m_arTabs.size() < s_nMAX_TABS )
        {
            // The new tab has no bitmap and an empty link, and points at this app.
            U1Tab u1Tab = new U1Tab( nID, szName, szIcon, nType, this, null );
            m_arTabs.add( u1Tab );
        }
    }

    /**************************************************************************/
    public void
    addTab( U1Tab u1Tab )
    {
        // A null tab is ignored.
        if ( u1Tab != null )
        {
            if ( m_arTabs == null ) m_arTabs = new ArrayList<>( s_nMAX_TABS );

            int nSize = m_arTabs.size();
            if ( nSize < s_nMAX_TABS )
            {
                // The tab is linked to this app only when it is accepted; a tab rejected by the
                // cap keeps its previous app.
                u1Tab.set1App( this );
                m_arTabs.add( u1Tab );
            }
        }
    }

    /**************************************************************************/
    public int
    getTabCount()
    {
        return( m_arTabs != null ? m_arTabs.size() : 0 );
    }

    /**************************************************************************/
    public U1Tab
    getTab( int nPosition )
    {
        // Returns null for a negative position or one at or past the count. For example, with 3
        // tabs, getTab(3) and getTab(-1) give null and getTab(2) gives the last tab.
        U1Tab tab = null;

        if ( nPosition >= 0 && m_arTabs != null )
        {
            int nSize = m_arTabs.size();

            if ( nSize >= 0 && nPosition < nSize )
            {
                tab = m_arTabs.get( nPosition );
            }
        }

        return( tab );
    }

    /**************************************************************************/
    public UStyle
    getStyleEntete()
    {
        return ( m_uStyleEntete );
    }

    /**************************************************************************/
    public void setStyleEntete( UStyle uStyleEntete )
    {
        m_uStyleEntete = uStyleEntete;
    }

    /**************************************************************************/
    public String getIcon()
    {
        return ( m_szIcon );
    }

    /**************************************************************************/
    public void setIcon( String szIcon )
    {
        // Trims and maps null to an empty string, so after this call getIcon no longer returns
        // null.
        m_szIcon = ( szIcon == null ? "" : szIcon.trim() );
    }

    /**************************************************************************/
    public void
    addStyle( UStyleHolder uStyleHolder )
    {
        if ( m_arStyles == null ) m_arStyles = new ArrayList<>();

        // Null holders are stored as entries as well.
        m_arStyles.add( uStyleHolder );
    }

    /**************************************************************************/
    public ArrayList<UStyleHolder>
    getStyles()
    {
        // Returns the list held by this app, or null, so a caller that adds to it changes this
        // app; the copy constructor relies on this same list.
        return ( m_arStyles );
    }

    /**************************************************************************/
    public int
    getLocateState()
    {
        return ( m_nLocateState );
    }

    /**************************************************************************/
    public void
    setLocateState( int nLocateState )
    {
        m_nLocateState = nLocateState;
    }

    /**************************************************************************/
    public String
    getAuthUrl()
    {
        return ( m_szAuthUrl );
    }

    /**************************************************************************/
    public void
    setAuthUrl( String szAurl )
    {
        // Like setID, setExitUrl, setChiffre and setCreaUrl, this stores the value as given,
        // without the trimming and null replacement that the name, about, menu and icon setters
        // apply.
        m_szAuthUrl = szAurl;
    }

    /**************************************************************************/
    public String
    getID()
    {
        return ( m_szID );
    }

    /**************************************************************************/
    public void
    setID( String szID )
    {
        m_szID = szID;
    }

    /**************************************************************************/
    public String
    getExitUrl()
    {
        return ( m_szExitUrl );
    }

    /**************************************************************************/
    public void
    setExitUrl( String szExit )
    {
        m_szExitUrl = szExit;
    }

    /**************************************************************************/
    public void
    addStyleSheet( UStyle uStyle )
    {
        if ( m_arStyleSheets == null ) m_arStyleSheets = new ArrayList<>();

        // Null styles are kept as entries too.
        m_arStyleSheets.add( uStyle );
    }

    /**************************************************************************/
    public ArrayList<UStyle>
    getStyleSheets()
    {
        return ( m_arStyleSheets );
    }

    /**************************************************************************/
    public String
    getChiffre()
    {
        return ( m_szChiffre );
    }

    /**************************************************************************/
    public void
    setChiffre( String szChiffre )
    {
        m_szChiffre = szChiffre;
    }

    /**************************************************************************/
    public String
    getCreaUrl()
    {
        return ( m_szCreaUrl );
    }

    /**************************************************************************/
    public void
    setCreaUrl( String szCrea )
    {
        m_szCreaUrl = szCrea;
    }
}
