/*
 * Builds a U1App from an XML app description with a SAX handler. parse creates a namespace-aware
 * parser, passes this object as the handler, and returns the app built during the run, or null for
 * null input. startElement empties the text buffer and, by element name compared ignoring case,
 * creates the current app, style, list-style holder, tab or banner from attributes. characters
 * collects text, and endElement uses that text and attaches the current object to the app. The
 * current style, holder, tab and banner live in fields shared across the callbacks, so nested
 * police, taille or couleur elements change whichever style was opened last.
 */
package fr.melrenia.appmobilecommuns;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import android.view.Gravity;

/******************************************************************************/
public class
U1AppSAXParser extends DefaultHandler
{
    //==========================================================================
    // CONSTANTES
    //==========================================================================
    static final String
        s_szMVS                                     = "MVS - U1AppSAXParser";

    /**
     * Element and attribute names looked up by the handler. Element names are compared ignoring
     * case, while attribute names go to Attributes.getValue exactly as written. Several constants
     * share a value: s_szNOM, s_szSTYLE_NAME and s_szONGLET_NOM are all nom, and s_szID and
     * s_szONGLET_ID are both id.
     */
    static final String
        s_szAPPLI                                   = "appli",
        s_szMENU                                    = "menu",
        s_szALIGN                                   = "align",

        s_szAUTHENTICATION                          = "authenticate",
        s_szAUTHENTICATION_CREATION                 = "authenticate_creation",
        s_szAUTHENTICATION_ENCRYPTION               = "authenticate_encrypt",
        s_szAUTHENTICATION_LOGOUT                   = "authenticate_logout",

        s_szPUB                                     = "pub",

        s_szCOLOR                                   = "color",
        s_szPOLICE                                  = "police",
        s_szFONT                                    = "font",
        s_szSIZE                                    = "size",
        s_szLOCATE                                  = "locate",
        s_szSS_TITRE                                = "ss_titre",
        s_szDATE                                    = "date",
        s_szA_PROPOS                                = "a_propos",
        s_szICONE                                   = "icone",
        s_szNOM                                     = "nom",
        s_szNAME                                    = "name",
        s_szTAILLE                                  = "taille",
        s_szCOULEUR                                 = "couleur",
        s_szCOULEUR_FOND                            = "couleur_fond",
        s_szITEM_COULEUR_FOND                       = "item_couleur_fond",

        s_szURL                                     = "url",
        s_szLINK                                    = "link",

        s_szTITRE                                   = "titre",
        s_szSTYLE                                   = "style",
        s_szSTYLE_NAME                              = "nom",
        s_szSTYLE_ENTETE                            = "style_entete",
        s_szSTYLE_LISTE                             = "style_liste",
        s_szSTYLESHEET                              = "stylesheet",

        s_szONGLET                                  = "onglet",
        s_szID                                      = "id",
        s_szONGLET_ID                                 = "id",
        s_szONGLET_NOM                                = "nom",
        s_szONGLET_TYPE                               = "type";

    //==========================================================================
    // VARIABLES
    //==========================================================================
    private U1App       m_u1App;
    /**
     * Style being filled. It is set when style, style_liste, style_entete, titre, ss_titre or date
     * starts, and set back to null when style_entete, titre, ss_titre or date ends, but not when
     * style or style_liste ends.
     */
    private UStyle      m_uStyle;
    /**
     * Tab opened by the latest onglet start; it is handed to the app when that element ends.
     */
    private U1Tab       m_u1Tab;
    /**
     * Holder from the latest style_liste start; the ends of titre, ss_titre and date store their
     * styles into it.
     */
    private UStyleHolder
                        m_uStyleHolder;
    /**
     * Text of the element being read; emptied at every element start, so it holds only the text
     * that follows the last tag.
     */
    private StringBuilder
                        m_strBuilder;
    private UPicture    m_uPub = null;

    //==========================================================================
    // METHODES
    //==========================================================================
    /**************************************************************************/
    public U1AppSAXParser()
    {
        // m_strBuilder stays null until startDocument runs, so the callbacks depend on a parse run
        // having started.
        m_u1App = null;
        m_u1Tab = null;
        m_uStyle = null;
        m_uStyleHolder = null;
        m_uPub = null;
    }

    /**************************************************************************/
    public U1AppSAXParser( InputStream inputStream ) throws Exception
    {
        // The built app stays in m_u1App; a null stream parses nothing, and any parser error
        // propagates out of the constructor.
        parse( inputStream );
    }

    /**************************************************************************/
    // Désactive la résolution des entités externes, si l'analyseur le permet
    private static void
    disableExternalEntities( SAXParserFactory spf )
    {
        // setFeature throws for a feature the parser does not support. A failure on the first call
        // skips the second, and parsing then goes on with the factory's defaults.
        try
        {
            spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        }
        catch ( Exception ignored ) {}
    }

    /**************************************************************************/
    public U1App
    parse( InputStream inputStream ) throws Exception
    {
        // Stays null for null input; otherwise it takes whatever app the handler holds once
        // parsing ends.
        U1App u1App = null;

        if ( inputStream != null )
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handlers read localName, which only a namespace-aware parser fills.
            spf.setNamespaceAware( true );
            disableExternalEntities( spf );
            // sp.parse calls startDocument first, which replaces any app left from an earlier run
            // on this handler.
            SAXParser sp = spf.newSAXParser();
            sp.parse( inputStream, this );
            u1App = m_u1App;
        }

        return ( u1App );
    }

    /**************************************************************************/
    public U1App
    parse( InputSource inputSource ) throws Exception
    {
        U1App u1App = null;

        if ( inputSource != null )
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handlers read localName, which only a namespace-aware parser fills.
            spf.setNamespaceAware( true );
            disableExternalEntities( spf );
            SAXParser sp = spf.newSAXParser();
            sp.parse( inputSource, this );
            u1App = m_u1App;
        }

        return ( u1App );
    }

    @Override
    /**************************************************************************/
    public void
    startDocument() throws SAXException
    {
        super.startDocument();

        // An app exists even without an appli element, so a parse of non-null input that completes
        // returns a non-null app.
        m_u1App = new U1App();
        m_strBuilder = new StringBuilder();
    }

    @Override
    /**************************************************************************/
    public void
    startElement( String uri, String localName, String name, Attributes attributes ) throws SAXException
    {
        super.startElement( uri, localName, name, attributes );

        // Text gathered before a child element, such as indentation, is dropped here.
        m_strBuilder.setLength( 0 );

        if ( localName.equalsIgnoreCase( s_szAPPLI )) {
            // Any later appli element replaces the app and discards everything gathered before it.
            m_u1App = new U1App();

            String szName = attributes.getValue( s_szNOM );
            m_u1App.setName( szName );

            String szIcon = attributes.getValue( s_szICONE );
            m_u1App.setIcon( szIcon );

            String szLocate = attributes.getValue( s_szLOCATE );
            // locate="2" sets state 2; a value such as "abc" is skipped and leaves the default 0.
            if ( szLocate != null && szLocate.length() > 0 )
            {
                try {
                    int nLocateState = Integer.parseInt( szLocate );
                    m_u1App.setLocateState(nLocateState);
                } catch (NumberFormatException ignored) {}
            }

            // Missing or empty attributes leave the constructor's empty strings, because these
            // setters would otherwise store null.
            String              szAuthen;
            szAuthen = attributes.getValue(s_szAUTHENTICATION);
            if (szAuthen != null && szAuthen.length() > 0) m_u1App.setAuthUrl(szAuthen);

            String szLogout;
            szLogout = attributes.getValue(s_szAUTHENTICATION_LOGOUT);
            if (szLogout != null && szLogout.length() > 0) m_u1App.setExitUrl(szLogout);

            String szCypher;
            szCypher = attributes.getValue(s_szAUTHENTICATION_ENCRYPTION);
            if (szCypher != null && szCypher.length() > 0) m_u1App.setChiffre(szCypher);

            String szCreate;
            szCreate = attributes.getValue(s_szAUTHENTICATION_CREATION);
            if (szCreate != null && szCreate.length() > 0) m_u1App.setCreaUrl(szCreate);

            String szID;
            szID = attributes.getValue(s_szID);
            if (szID != null && szID.length() > 0) m_u1App.setID(szID);
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLESHEET ))
        {
            // Style pré-défini
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE ))
        {
            // Style
            m_uStyle = new UStyle();

            String szName = attributes.getValue( s_szNAME );
            m_uStyle.setName( szName );

            String szCouleur = attributes.getValue( s_szCOLOR );
            m_uStyle.setFontColour( szCouleur );

            String szTaille = attributes.getValue( s_szSIZE );
            if ( szTaille != null && szTaille.length() > 0 )
            {
                try
                {
                    // A size that is not a float, such as "12px", is skipped.
                    m_uStyle.setFontSize( Float.parseFloat( szTaille ));
                }
                catch ( Exception ignored ) {}
            }

            String szAlign = attributes.getValue( s_szALIGN );
            if ( szAlign != null && szAlign.length() > 0 )
            {
                // Values other than left, center and right, such as "justify", fall back to left;
                // a missing align leaves the style untouched.
                int nAlignment = Gravity.LEFT;

                if ( szAlign.equalsIgnoreCase( "left" ))
                    nAlignment = Gravity.LEFT;
                else
                if ( szAlign.equalsIgnoreCase( "center" ))
                    nAlignment = Gravity.CENTER;
                else
                if ( szAlign.equalsIgnoreCase( "right" ))
                    nAlignment = Gravity.RIGHT;

                m_uStyle.setAlignment( nAlignment );
            }
        }
        else
        if ( localName.equalsIgnoreCase( s_szONGLET ))
        {
            String  szID, szIcon, szName, szType;

            // The tab points at the current app from the start; addTab sets the same link again
            // when the element ends.
            m_u1Tab = new U1Tab( m_u1App );

            // Numéro d'onglet
            szID = attributes.getValue( s_szONGLET_ID );
            // A missing or non-numeric id becomes -1 inside setID.
            m_u1Tab.setID(szID);

            // Nom de l'icône
            szIcon = attributes.getValue( s_szICONE );
            m_u1Tab.setIconString(szIcon);

            // Nom de l'onglet
            szName = attributes.getValue( s_szONGLET_NOM );
            m_u1Tab.setName(szName);

            // Type d'onglet
            szType = attributes.getValue(s_szONGLET_TYPE);
            m_u1Tab.setType(szType);
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE_LISTE ))
        {
            // A style_liste reads its name from the nom attribute, whereas style reads it from
            // name.
            m_uStyleHolder = new UStyleHolder();

            String szName = attributes.getValue( s_szSTYLE_NAME );
            m_uStyleHolder.setName( szName );

            String szCouleur = attributes.getValue( s_szCOULEUR_FOND );
            if ( szCouleur != null && szCouleur.length() > 0 )
            {
                // m_uStyle is reused for these background styles. After this start it points at
                // the item background style if one was given, otherwise at the list background
                // style; if neither was given, it keeps whatever style it held before.
                m_uStyle = new UStyle();
                m_uStyle.setName( s_szCOULEUR_FOND );
                m_uStyle.setBackColour( szCouleur );
                m_uStyleHolder.setStyleFond( m_uStyle );
            }

            szCouleur = attributes.getValue( s_szITEM_COULEUR_FOND );
            if ( szCouleur != null && szCouleur.length() > 0 )
            {
                m_uStyle = new UStyle();
                m_uStyle.setName( s_szITEM_COULEUR_FOND );
                m_uStyle.setBackColour( szCouleur );
                m_uStyleHolder.setStyleFondItem( m_uStyle );
            }
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE_ENTETE ))
        {
            // titre, ss_titre and date likewise start a blank style: their children fill it, and
            // the end tag decides where it goes.
            m_uStyle = new UStyle();
        }
        else
        if ( localName.equalsIgnoreCase( s_szTITRE ))
        {
            m_uStyle = new UStyle();
        }
        else
        if ( localName.equalsIgnoreCase( s_szSS_TITRE ))
        {
            m_uStyle = new UStyle();
        }
        else
        if ( localName.equalsIgnoreCase( s_szDATE ))
        {
            m_uStyle = new UStyle();
        }
        else
        if ( localName.equalsIgnoreCase( s_szPUB ))
        {
            // Préparation de la publicité
            m_uPub = new UPicture();
        }
    }

    @Override
    /**************************************************************************/
    public void
    characters( char ch[], int start, int length ) throws SAXException
    {
        super.characters( ch, start, length );

        // SAX may deliver one text node across several calls, so text is appended rather than
        // assigned.
        m_strBuilder.append( ch, start, length );
    }

    @Override
    /**************************************************************************/
    public void
    endElement( String uri, String localName, String name ) throws SAXException
    {
        super.endElement( uri, localName, name );

        // Read before the name checks so each branch sees the full text of the element that just
        // closed.
        String szString = m_strBuilder.toString();

        // Returns before the buffer is cleared when no app exists.
        if ( m_u1App == null ) return;

        if ( localName.equalsIgnoreCase( s_szAPPLI )) {
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLESHEET ))
        {
            // Style pré-défini
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE ))
        {
            // Style
            m_u1App.addStyleSheet( m_uStyle );
        }
        else
        if ( localName.equalsIgnoreCase( s_szONGLET ))
        {
            // Lien à afficher
            m_u1Tab.setLink( szString );
            m_u1App.addTab( m_u1Tab );
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE_LISTE ))
        {
            m_u1App.addStyle( m_uStyleHolder );
        }
        else
        if ( localName.equalsIgnoreCase( s_szSTYLE_ENTETE ))
        {
            m_u1App.setStyleEntete( m_uStyle );
            m_uStyle = null;
        }
        else
        if ( localName.equalsIgnoreCase( s_szTITRE ))
        {
            // This needs an earlier style_liste, because it writes into m_uStyleHolder; ss_titre
            // and date below have the same need.
            m_uStyleHolder.setStyleListeTitre( m_uStyle );
            m_uStyle = null;
        }
        else
        if ( localName.equalsIgnoreCase( s_szSS_TITRE ))
        {
            m_uStyleHolder.setStyleListeSousTitre( m_uStyle );
            m_uStyle = null;
        }
        else
        if ( localName.equalsIgnoreCase( s_szDATE ))
        {
            m_uStyleHolder.setStyleListeDate( m_uStyle );
            m_uStyle = null;
        }
        else
        if ( localName.equalsIgnoreCase( s_szPOLICE ))
        {
            // Applies to the style currently open; police, taille and couleur are ignored when no
            // style is open.
            if ( m_uStyle != null ) m_uStyle.setFontName( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szTAILLE ))
        {
            // The raw element text is passed to UStyle's String overload of setFontSize, unlike
            // the float parsed from the size attribute.
            if ( m_uStyle != null ) m_uStyle.setFontSize( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szCOULEUR ))
        {
            if ( m_uStyle != null ) m_uStyle.setFontColour( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szA_PROPOS ))
        {
            // setAbout trims the text, so surrounding whitespace and newlines inside a_propos are
            // removed.
            m_u1App.setAbout( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szMENU ))
        {
            m_u1App.setMenu( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szLINK ))
        {
            // The text of link goes to the picture address and the text of url to the link
            // address; both are ignored until a pub element has started.
            if ( m_uPub != null ) m_uPub.setPictURL( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szURL ))
        {
            if ( m_uPub != null ) m_uPub.setLinkURL( szString );
        }
        else
        if ( localName.equalsIgnoreCase( s_szPUB ))
        {
            // m_uPub is not cleared here, so a later link or url element still writes into the
            // banner already given to the app.
            m_u1App.setPub( m_uPub );
        }

        // Clearing after each end keeps the text from a closed child out of the text its parent
        // reads next.
        m_strBuilder.setLength( 0 );
    }
}
