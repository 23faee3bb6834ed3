/*
 * Builds a list of UItem objects from an XML feed with a SAX handler, and keeps the feed-level
 * settings found along the way. Two layouts are handled. One is a channel of sections, items,
 * headings, folders and panels with their child elements. The other is a response element whose
 * children, matched by name prefix, each become an item holding one control. startElement creates
 * the object an element describes and reads its attributes. characters collects text into one
 * shared buffer. endElement stores that text on the current item, picture or control, and appends
 * finished items to the list. Call parse, or the stream constructor, first; then read the reload,
 * locate, auto-refresh, pagination, pager and version values through the getters.
 */
package fr.melrenia.appmobilecommuns;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UItemSAXParser extends DefaultHandler
{
    /**
     * Element and attribute names expected in the XML. Element names are compared with
     * equalsIgnoreCase, except the response-child prefixes, which use the case-sensitive
     * startsWith. Attribute lookups through Attributes.getValue use these names exactly.
     */
    static final String s_szPANEL = "panel";
    static final String s_szCHANNEL = "channel";
    static final String s_szSECTION = "section";
    static final String s_szFOLDER = "folder";
    static final String s_szITEM = "item";
    static final String s_szHEADING = "heading";
    static final String s_szTITLE = "title";
    static final String s_szPOSITION = "position";
    static final String s_szTOP = "top";
    static final String s_szSTYLESHEET = "stylesheet";
    static final String s_szNAME = "name";
    static final String s_szORDER = "order";
    static final String s_szID = "id";
    static final String s_szADAPT = "adapt";
    static final String s_szTL = "tL";
    static final String s_szTC = "tC";
    static final String s_szLOCATE = "locate";
    static final String s_szLATITUDE = "latitude";
    static final String s_szLONGITUDE = "longitude";
    static final String s_szMTITLE = "mTitle";
    static final String s_szMSTITLE = "mSTitle";
    static final String s_szLISTTITLE = "listTitle";
    static final String s_szLISTSTITLE = "listSTitle";
    static final String s_szLISTDESCRIPTION = "listDescription";
    static final String s_szDATE = "date";
    static final String s_szPICTURE = "picture";
    static final String s_szPICTO = "picto";
    static final String s_szCONTENTTITLE = "contentTitle";
    static final String s_szCONTENTLINK = "contentLink";
    static final String s_szCONTENT2TITLE = "content2Title";
    static final String s_szCONTENT2LINK = "content2Link";
    static final String s_szSOCIAL_URL = "social_url";
    static final String s_szCONTROLS = "controls";
    static final String s_szCONTROL = "control";
    static final String s_szTYP = "typ";
    static final String s_szVALUE = "value";
    static final String s_szX = "x";
    static final String s_szY = "y";
    static final String s_szH = "h";
    static final String s_szW = "w";
    static final String s_szPICTON = "pict_on";
    static final String s_szPICTOFF = "pict_off";
    static final String s_szPICTURE_URL = "picture_url";
    static final String s_szPICTURE_2X_URL = "picture_2x_url";
    static final String s_szACTION = "action";
    static final String s_szSETSTATEURL = "setStateURL";
    static final String s_szON = "on";
    static final String s_szOFF = "off";
    static final String s_szHPATH = "h_path";
    static final String s_szLPATH = "l_path";
    static final String s_szHRES = "h_res";
    static final String s_szLRES = "l_res";
    static final String s_szVRES = "v_res";
    static final String s_szVPATH = "v_path";
    static final String s_szRESPONSE = "response";
    static final String s_szLAST_BUILD_DATE = "lastBuildDate";
    static final String s_szRELOAD = "reload";
    static final String s_szAUTOREFRESH = "autorefresh";
    static final String s_szLED = "led";
    static final String s_szANA = "analog";
    static final String s_szANS = "anselect";
    static final String s_szAN_ = "an";
    static final String s_szBTN = "btn";
    static final String s_szCNT = "count";
    static final String s_szTIME0 = "time0";
    static final String s_szMVS = "MVS - UItemSAXParser";
    static final String s_szDAY = "day";
    static final String s_szTINFO = "tinfo";
    static final String s_szPAGINATION = "pagination";
    static final String s_szPAGER = "pager";
    static final String s_szPAGES = "pages";
    static final String s_szPAGE = "page";
    static final String s_szVERSION = "version";
    static final String s_szFIRMWARE_VERSION = "firmware_version";
    static final String s_szCAPTION = "caption";
    static final String s_szTEXTSIZE = "textsize";
    static final String s_szTEXTCOLOR = "textcolor";
    static final String s_szTEXTALIGN = "textalign";
    static final String s_szTEXTSTYLE = "textstyle";
    static final String s_szBACKCOLOR = "backcolor";
    static final String s_szAUTOSWIPE = "autoswipe";


    /**
     * Result list, created anew in startDocument. An item is appended when its closing tag is
     * reached, so list order follows closing tags; a panel closing after later items still lands
     * after them.
     */
    private ArrayList<UItem> m_arItems;
    /**
     * Item currently being filled. It is replaced whenever an item, heading, folder, panel or
     * response child opens, and it is never cleared on close, so child text arriving later still
     * goes to the last item opened.
     */
    private UItem m_uItem;
    /**
     * Text of the element now open; cleared at every start and end tag so each element sees only
     * its own text.
     */
    private StringBuilder m_strBuilder;
    /**
     * These flags route child elements whose names are shared: title goes to a section or a
     * channel, name goes to a folder picture or an item, and picture is read as an object or as
     * text.
     */
    private boolean m_bChannel = false;
    private boolean m_bSection = false;
    private boolean m_bFolder = false;
    private boolean m_bPicture = false;
    private UPicture m_uPicture = null;
    private String m_szSectionName = "";
    private String m_szSectionTitle = "";
    /**
     * Channel attribute values keep the last value that parsed. They stay 0 when the attribute is
     * absent or not a number.
     */
    private int m_nReloadState = 0;
    private int m_nLocateState = 0;
    private UItemControl m_uItemControl = null;
    /**
     * Suffixes taken from the off and on attributes of setStateURL, appended to its text when it
     * closes.
     */
    private String m_szUrl0End = "";
    private String m_szUrl1End = "";
    /**
     * Auto-refresh delay in milliseconds, converted from the seconds given in the autorefresh
     * attribute.
     */
    private int m_nAutoRefresh = 0;
    /**
     * True between the start and end of a response element; while set, unknown element names are
     * tested against the response-child prefixes.
     */
    private boolean m_bIPX800 = false;
    /**
     * Both counters start at -1, so the first response child gets ID and order "0". They are
     * always incremented together, so they stay equal. startDocument does not reset them, and
     * neither do the other fields here.
     */
    private int m_nIPXIndex = -1;
    private int m_nIPXOrder = -1;
    /**
     * Stays null for a channel feed; becomes "0.0" when a response opens and is replaced by any
     * version or firmware_version text.
     */
    private UVersion m_version = null;
    private boolean m_bPagination = false;
    /**
     * Created by a pager element; pages found later are added to it. It stays null when the
     * document has no pager.
     */
    private UPagerData m_pagerData = null;

    /**
     * Leaves the list null until parse is called.
     */
    public UItemSAXParser()
    {
        m_arItems = null;
    }

    /**
     * Parses at once; parser and I/O exceptions propagate to the caller. A null stream leaves the
     * list null.
     */
    public UItemSAXParser(InputStream is) throws Exception
    {
        m_arItems = parse(is);
    }

    /**
     * Returns null for a null stream without parsing. Otherwise it returns the list built by the
     * callbacks, which is the same object the field holds.
     */
    public ArrayList<UItem> parse(InputStream is) throws Exception
    {
        if (is == null)
        {
            return null;
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers read localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        // Features apply to parsers created after they are set, so this must run before
        // newSAXParser.
        disableExternalEntities(factory);
        SAXParser parser = factory.newSAXParser();

        // Drives the callbacks below in document order and returns only after endDocument, so the
        // list is complete when returned.
        parser.parse(is, this);

        return m_arItems;
    }

    /**
     * Same as the stream overload, for callers that already have an InputSource.
     */
    public ArrayList<UItem> parse(InputSource is) throws Exception
    {
        if (is == null)
        {
            return null;
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // The handlers read localName, which only a namespace-aware parser fills.
        factory.setNamespaceAware(true);
        disableExternalEntities(factory);
        SAXParser parser = factory.newSAXParser();

        parser.parse(is, this);

        return m_arItems;
    }

    // Refuse les entités externes quand le parseur le permet
    private static void disableExternalEntities(SAXParserFactory factory)
    {
        // Each feature sits in its own try, so a factory that rejects one still gets the others. A
        // rejected feature keeps the factory's default.
        try
        {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            // This feature name belongs to the Apache parser family; a factory that does not
            // recognise it throws, and the catch absorbs that.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Runs once per document before any element. A fresh list and buffer here mean a repeated
     * parse does not return items from the previous document.
     */
    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();

        m_arItems = new ArrayList<>();
        m_strBuilder = new StringBuilder();
    }

    /**
     * Dispatches on the element's local name, using the first branch that matches. Elements such
     * as item or folder create the object their children fill. Channel, section and response set
     * the flags that route later elements. Attribute-only data (coordinates, styles, URLs) is read
     * here, because endElement sees only text. The response branch comes before pager, pages and
     * page, so those three are not handled inside a response.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, name, attributes);

        // Discards whitespace left between the previous tag and this one.
        m_strBuilder.setLength(0);
        // m_bPicture stays true until the folder picture closes, so its name child names it.

        if (localName.equalsIgnoreCase(s_szITEM) || localName.equalsIgnoreCase(s_szHEADING)
                || localName.equalsIgnoreCase(s_szFOLDER))
        {
            // Item, heading and folder share the same object; only the folder flag differs, and
            // endElement uses it to tell folder pictures from picture text.
            m_uItem = new UItem();
            m_bFolder = localName.equalsIgnoreCase(s_szFOLDER);
            // Passes false for item and heading and true for folder.
            m_uItem.hasPicture(m_bFolder);
            if (m_bFolder)
            {
                // A tC child of the folder closes after this, so its text replaces this starting
                // value.
                m_uItem.setTC(9);
                String szHPath = attributes.getValue(s_szHPATH);
                m_uItem.setHPath(szHPath);
                String szLPath = attributes.getValue(s_szLPATH);
                m_uItem.setLPath(szLPath);
                String szVPath = attributes.getValue(s_szVPATH);
                m_uItem.setVPath(szVPath);
            }
        }
        else if (localName.equalsIgnoreCase(s_szCHANNEL))
        {
            // Stays true until the channel closes, so title elements in between go to the channel
            // title, unless a section is open.
            m_bChannel = true;
            String szReload = attributes.getValue(s_szRELOAD);
            if ((szReload != null) && (szReload.length() > 0))
            {
                try
                {
                    // A non-numeric value throws; the catch keeps the earlier value, which is 0 at
                    // first.
                    m_nReloadState = Integer.parseInt(szReload);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szReload NaN
                }
            }
            String szLocate = attributes.getValue(s_szLOCATE);
            if ((szLocate != null) && (szLocate.length() > 0))
            {
                try
                {
                    m_nLocateState = Integer.parseInt(szLocate);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szLocate NaN
                }
            }
            String szRescan = attributes.getValue(s_szAUTOREFRESH);
            if ((szRescan != null) && (szRescan.length() > 0))
            {
                try
                {
                    // Seconds to milliseconds: autorefresh="30" gives 30000.
                    m_nAutoRefresh = Integer.parseInt(szRescan) * 1000; // En ms
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szRescan NaN
                }
            }
            String szPagine = attributes.getValue(s_szPAGINATION);
            if ((szPagine != null) && (szPagine.length() > 0))
            {
                try
                {
                    // Only the exact strings "1", "true" and "TRUE" enable pagination; "True" or
                    // "yes" disable it. The value is only assigned when the attribute is present
                    // and non-empty.
                    m_bPagination = (szPagine.equals("1") || szPagine.equals("true") || szPagine.equals("TRUE"));
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szPagine NaN
                }
            }
        }
        else if (localName.equalsIgnoreCase(s_szPANEL))
        {
            // A panel is an item flagged as a panel. It takes its section name, position and style
            // from attributes, and it is appended when the panel closes.
            m_uItem = new UItem();
            m_uItem.setPanel(true);
            m_uItem.setSectionName(attributes.getValue(s_szNAME));
            String szPos = attributes.getValue(s_szPOSITION);
            // "top" in any case gives 0. Any other value, or none, gives 1.
            m_uItem.setPanelPos((s_szTOP.equalsIgnoreCase(szPos)) ? UItem.s_nPANEL_TOP : UItem.s_nPANEL_BOT);
            String szStyle = attributes.getValue(s_szSTYLESHEET);
            m_uItem.setStyleName(szStyle);
        }
        else if (localName.equalsIgnoreCase(s_szSECTION))
        {
            // Section name and title are saved here and copied onto each item that closes while
            // the section is open. Headings and folders do not get them.
            m_bSection = true;
            m_szSectionName = attributes.getValue(s_szNAME);
            m_szSectionTitle = attributes.getValue(s_szTITLE);
        }
        else if (localName.equalsIgnoreCase(s_szPICTURE))
        {
            if (m_bFolder)
            {
                // Inside a folder the picture becomes its own object. Its attributes are set here,
                // and endElement adds it to the folder. A name child may later replace the name
                // attribute.
                m_bPicture = true;
                m_uPicture = new UPicture();
                String szName = attributes.getValue(s_szNAME);
                m_uPicture.setName(szName);
                String szHRes = attributes.getValue(s_szHRES);
                m_uPicture.setHRes(szHRes);
                String szLRes = attributes.getValue(s_szLRES);
                m_uPicture.setLRes(szLRes);
                String szVRes = attributes.getValue(s_szVRES);
                m_uPicture.setVRes(szVRes);
            }
            else
            {
                // Outside a folder only the adapt attribute is read here; the picture's text is
                // stored when it closes.
                String szAdapt = attributes.getValue(s_szADAPT);
                m_uItem.setPictureAdapt(szAdapt);
            }
        }
        else if (localName.equalsIgnoreCase(s_szCONTROLS))
        {
        }
        else if (localName.equalsIgnoreCase(s_szCONTROL))
        {
            // The control is attached to the current item when it closes. A setStateURL child can
            // complete its URLs before then.
            m_uItemControl = new UItemControl();
            String szName = attributes.getValue(s_szNAME);
            m_uItemControl.setInternalName(szName);
            String szType = attributes.getValue(s_szTYP);
            m_uItemControl.setType(szType);
            String szValue = attributes.getValue(s_szVALUE);
            // For a panel, the value attribute fills the panel's list subtitle instead of the
            // control's value.
            if (m_uItem.isPanel())
            {
                m_uItem.setListSTitle(szValue);
            }
            else
            {
                m_uItemControl.setValue(szValue);
            }
            String szX = attributes.getValue(s_szX);
            try
            {
                // A missing attribute makes parseInt(null) throw NumberFormatException, so a
                // missing or non-numeric x leaves the control's default; y, h and w follow the
                // same rule.
                int nX = Integer.parseInt(szX);
                m_uItemControl.setX(nX);
            }
            catch (NumberFormatException  ignored)
            {
                // Cas où szX NaN
            }
            String szY = attributes.getValue(s_szY);
            try
            {
                int nY = Integer.parseInt(szY);
                m_uItemControl.setY(nY);
            }
            catch (NumberFormatException  ignored)
            {
                // Cas où szY NaN
            }
            String szH = attributes.getValue(s_szH);
            try
            {
                int nH = Integer.parseInt(szH);
                m_uItemControl.setH(nH);
            }
            catch (NumberFormatException  ignored)
            {
                // Cas où szH NaN
            }
            String szW = attributes.getValue(s_szW);
            try
            {
                int nW = Integer.parseInt(szW);
                m_uItemControl.setW(nW);
            }
            catch (NumberFormatException  ignored)
            {
                // Cas où szW NaN
            }
            String szPicto0 = attributes.getValue(s_szPICTOFF);
            m_uItemControl.setPicto0(szPicto0);
            String szPicto1 = attributes.getValue(s_szPICTON);
            m_uItemControl.setPicto1(szPicto1);
            String szStyle = attributes.getValue(s_szSTYLESHEET);
            if ((szStyle != null) && (szStyle.length() > 0))
            {
                m_uItemControl.setStyleName(szStyle);
            }
            else
            {
                // A control without a stylesheet attribute, or with an empty one, uses the style
                // named "base".
                m_uItemControl.setStyleName("base");
            }
            // The 2x picture URL takes precedence; picture_url is read only when picture_2x_url is
            // absent or empty.
            String szPictureURL = attributes.getValue(s_szPICTURE_2X_URL);
            if ((szPictureURL == null) || szPictureURL.isEmpty())
            {
                szPictureURL = attributes.getValue(s_szPICTURE_URL);
            }
            m_uItemControl.setPictureURL(szPictureURL);
        }
        else if (localName.equalsIgnoreCase(s_szSETSTATEURL))
        {
            // Only the suffixes and the action are known at the start tag; the URL base is the
            // element's text, read at its end.
            m_szUrl0End = attributes.getValue(s_szOFF);
            m_szUrl1End = attributes.getValue(s_szON);
            m_uItemControl.setAction(attributes.getValue(s_szACTION));
        }
        else if (localName.equalsIgnoreCase(s_szRESPONSE))
        {
            // Sets the default version for a response document; the version is replaced only if a
            // version or firmware_version element follows.
            m_bIPX800 = true;
            m_version = new UVersion("0.0");
        }
        else if (m_bIPX800)
        {
            // Prefixes are tested in this order on purpose. Names like "analog…" and "anselect…"
            // also start with "an", so they must be matched before the plain "an" prefix, or
            // anselect would create items too.
            if (localName.startsWith(s_szLED))
            {
                m_uItem = new UItem();
                m_uItem.setTL(UItem.s_nLIST_ITEM_10001);
                m_uItem.setListSTitle(localName);
                // Pre-increment: the first match gets ID "0" and order "0", the second "1", and so
                // on across all the prefixes.
                m_uItem.setID("" + (++m_nIPXIndex));
                m_uItem.setOrder("" + (++m_nIPXOrder));
            }
            else if (localName.startsWith(s_szBTN))
            {
                m_uItem = new UItem();
                m_uItem.setTL(UItem.s_nLIST_ITEM_10002);
                m_uItem.setListSTitle(localName);
                m_uItem.setID("" + (++m_nIPXIndex));
                m_uItem.setOrder("" + (++m_nIPXOrder));
            }
            else if (localName.startsWith(s_szANA))
            {
                m_uItem = new UItem();
                m_uItem.setTL(UItem.s_nLIST_ITEM_10003);
                m_uItem.setListSTitle(localName);
                m_uItem.setID("" + (++m_nIPXIndex));
                m_uItem.setOrder("" + (++m_nIPXOrder));
            }
            else if (localName.startsWith(s_szANS))
            {
                // On fait rien !
            }
            else if (localName.startsWith(s_szAN_))
            {
                // Names starting with "an" that passed the analog and anselect tests become the
                // same list type as analog inputs.
                m_uItem = new UItem();
                m_uItem.setTL(UItem.s_nLIST_ITEM_10003);
                m_uItem.setListSTitle(localName);
                m_uItem.setID("" + (++m_nIPXIndex));
                m_uItem.setOrder("" + (++m_nIPXOrder));
            }
            else if (localName.startsWith(s_szCNT))
            {
                m_uItem = new UItem();
                m_uItem.setTL(UItem.s_nLIST_ITEM_10003);
                m_uItem.setListSTitle(localName);
                m_uItem.setID("" + (++m_nIPXIndex));
                m_uItem.setOrder("" + (++m_nIPXOrder));
            }
            else if (localName.equalsIgnoreCase(s_szVERSION))
            {
                // On ignore
            }
        }
        else if (localName.equalsIgnoreCase(s_szPAGER))
        {
            // Numeric attributes are applied only when present and numeric. Text and colour
            // attributes are applied only when non-empty, so the pager keeps its own defaults
            // otherwise.
            m_pagerData = new UPagerData();

            String szX = attributes.getValue(s_szX);
            if ((szX != null) && (szX.length() >0))
            {
                try
                {
                    int nX = Integer.parseInt(szX);
                    m_pagerData.setX(nX);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szX NaN
                }
            }
            String szY = attributes.getValue(s_szY);
            if ((szY != null) && (szY.length() >0))
            {
                try
                {
                    int nY = Integer.parseInt(szY);
                    m_pagerData.setY(nY);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szY NaN
                }
            }
            String szW = attributes.getValue(s_szW);
            if ((szW != null) && (szW.length() >0))
            {
                try
                {
                    int nW = Integer.parseInt(szW);
                    m_pagerData.setW(nW);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szW NaN
                }
            }
            String szH = attributes.getValue(s_szH);
            if ((szH != null) && (szH.length() >0))
            {
                try
                {
                    int nH = Integer.parseInt(szH);
                    m_pagerData.setH(nH);
                }
                catch (NumberFormatException  ignored)
                {
                    // Cas où szH NaN
                }
            }

            String szTextSize = attributes.getValue((s_szTEXTSIZE));
            if ((szTextSize != null) && !szTextSize.isEmpty())
            {
                m_pagerData.setTextSize(szTextSize);
            }

            String szTextColor = attributes.getValue((s_szTEXTCOLOR));
            if ((szTextColor != null) && !szTextColor.isEmpty())
            {
                m_pagerData.setTextColor(szTextColor);
            }

            String szTextAlign = attributes.getValue((s_szTEXTALIGN));
            if ((szTextAlign != null) && !szTextAlign.isEmpty())
            {
                m_pagerData.setTextAlign(szTextAlign);
            }

            String szTextStyle = attributes.getValue((s_szTEXTSTYLE));
            if ((szTextStyle != null) && !szTextStyle.isEmpty())
            {
                m_pagerData.setTextStyle(szTextStyle);
            }

            String szBackColor = attributes.getValue((s_szBACKCOLOR));
            if ((szBackColor != null) && !szBackColor.isEmpty())
            {
                m_pagerData.setBackColor(szBackColor);
            }

            String szAutoSwipe = attributes.getValue((s_szAUTOSWIPE));
            try
            {
                // Seconds to milliseconds: autoswipe="5" gives 5000. A missing attribute makes
                // parseInt(null) throw, so no delay is set.
                int nAutoSwipeDelay = Integer.parseInt(szAutoSwipe) * 1000; // En ms
                m_pagerData.setAutoSwipeDelay(nAutoSwipeDelay);
            }
            catch (NumberFormatException  ignored)
            {
                // Cas où szAutoSwipe NaN
            }
        }
        else if (localName.equalsIgnoreCase(s_szPAGES))
        {

        }
        else if (localName.equalsIgnoreCase(s_szPAGE))
        {
            // A page reuses the picture field shared with folder pictures. Its link URL comes from
            // its text at the close tag.
            m_uPicture = new UPicture();
            m_uPicture.setOrder(attributes.getValue(s_szID));
            String szPictURL = attributes.getValue(s_szPICTURE_URL);
            m_uPicture.setPictURL(szPictURL);
            String szCaption = attributes.getValue((s_szCAPTION));
            m_uPicture.setCaption(szCaption);
            String szSocialURL = attributes.getValue(s_szSOCIAL_URL);
            m_uPicture.setSocialURL(szSocialURL);
        }
    }

    /**
     * SAX may deliver one text node in several chunks, so each chunk is appended rather than
     * assigned.
     */
    @Override
    public void characters(char ch[], int start, int length) throws SAXException
    {
        super.characters(ch, start, length);

        m_strBuilder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException
    {
        super.endElement(uri, localName, name);

        // Snapshot of the text since the last start or end tag, which is this element's own text
        // when it has no children.
        String szString = m_strBuilder.toString();

        // Page, pages and pager are handled before the current-item check, so pages are recorded
        // even when no item exists.
        if (localName.equalsIgnoreCase(s_szPAGE))
        {
            if (m_uPicture != null)
            {
                m_uPicture.setLinkURL(szString);
            }
            if (m_pagerData != null)
            {
                // A page closing with no pager opened is dropped.
                m_pagerData.addPicture(m_uPicture);
            }
        }
        else if (localName.equalsIgnoreCase(s_szPAGES)){}
        else if (localName.equalsIgnoreCase(s_szPAGER)){}
        else
        {
            // Every branch below needs an item to exist. Until the first item, heading, folder,
            // panel or response child opens, these tags, including channel and section closes and
            // titles, change nothing.
            if (m_uItem != null)
            {
                // Clears the flag so later title elements are no longer taken as the channel
                // title.
                if (localName.equalsIgnoreCase(s_szCHANNEL))
                {
                    m_bChannel = false;
                }
                else if (localName.equalsIgnoreCase(s_szLAST_BUILD_DATE)){
                    // Ne pas ajouter à un UItem
                }
                else if (localName.equalsIgnoreCase(s_szPANEL))
                {
                    // A panel is appended only here, at its close, after its controls have been
                    // attached.
                    m_arItems.add(m_uItem);
                }
                else if (localName.equalsIgnoreCase(s_szSECTION))
                {
                    m_bSection = false;
                }
                else if (localName.equalsIgnoreCase(s_szTITLE))
                {
                    // The title text goes to the item current at this moment. A section title
                    // element therefore marks whichever item was opened last. Items closing inside
                    // the section then get the section title attribute instead.
                    if (m_bSection)
                    {
                        m_uItem.setSectionTitle(szString);
                    }
                    else if (m_bChannel)
                    {
                        m_uItem.setChannelTitle(szString);
                    }
                }
                else if (localName.equalsIgnoreCase(s_szNAME))
                {
                    // A name element inside a folder picture names the picture; anywhere else it
                    // sets the current item's section name.
                    if (m_bPicture)
                    {
                        m_uPicture.setName(szString);
                    }
                    else
                    {
                        m_uItem.setSectionName(szString);
                    }
                }
                else if (localName.equalsIgnoreCase(s_szITEM))
                {
                    // Inside a section this overwrites any section name or title set by child
                    // elements with the values saved from the section's attributes.
                    if (m_bSection)
                    {
                        m_uItem.setSectionName(m_szSectionName);
                        m_uItem.setSectionTitle(m_szSectionTitle);
                    }
                    m_arItems.add(m_uItem);
                }
                else if (localName.equalsIgnoreCase(s_szHEADING))
                {
                    // Headings are appended like items, but are not given section information.
                    m_uItem.setHeading(true);
                    m_arItems.add(m_uItem);
                }
                else if (localName.equalsIgnoreCase(s_szORDER))
                {
                    m_uItem.setOrder(szString);
                }
                else if (localName.equalsIgnoreCase(s_szID))
                {
                    m_uItem.setID(szString);
                }
                else if (localName.equalsIgnoreCase(s_szTL))
                {
                    m_uItem.setTL(szString);
                    // setTL takes text, so the number is read back to compare. For the three
                    // listed types, the style name becomes the decimal text of that number.
                    int nTL = m_uItem.getTL();
                    // Ces types portent un style du même numéro
                    if ((UItem.s_nLIST_ITEM_110 == nTL) ||
                            (UItem.s_nLIST_ITEM_111 == nTL) ||
                            (UItem.s_nLIST_ITEM_112 == nTL))
                    {
                        m_uItem.setStyleName(""+nTL);
                    }
                }
                else if (localName.equalsIgnoreCase(s_szTC))
                {
                    m_uItem.setTC(szString);
                }
                else if (localName.equalsIgnoreCase(s_szLISTTITLE))
                {
                    m_uItem.setListTitle(szString);
                }
                else if (localName.equalsIgnoreCase(s_szLISTSTITLE))
                {
                    m_uItem.setListSTitle(szString);
                }
                else if (localName.equalsIgnoreCase(s_szLISTDESCRIPTION))
                {
                    m_uItem.setListDescription(szString);
                }
                else if (localName.equalsIgnoreCase(s_szPICTURE))
                {
                    if (m_bFolder)
                    {
                        // Hands the folder picture to the item and clears the flag, so a later
                        // name element goes to the item again.
                        m_uItem.addPicture(m_uPicture);
                        m_bPicture = false;
                    }
                    else
                    {
                        m_uItem.setPictureString(szString);
                    }
                }
                else if (localName.equalsIgnoreCase(s_szPICTO))
                {
                    m_uItem.setPictoString(szString);
                }
                else if (localName.equalsIgnoreCase(s_szCONTENTTITLE))
                {
                    m_uItem.setContentTitle(szString);
                }
                else if (localName.equalsIgnoreCase(s_szCONTENTLINK))
                {
                    m_uItem.setContentLink(szString);
                }
                else if (localName.equalsIgnoreCase(s_szCONTENT2TITLE))
                {
                    m_uItem.setContent2Title(szString);
                }
                else if (localName.equalsIgnoreCase(s_szCONTENT2LINK))
                {
                    m_uItem.setContent2Link(szString);
                }
                else if (localName.equalsIgnoreCase(s_szDATE))
                {
                    m_uItem.setDateString(szString);
                }
                else if (localName.equalsIgnoreCase(s_szLATITUDE))
                {
                    double d;
                    try
                    {
                        // Text that does not parse as a double leaves the coordinate unchanged;
                        // longitude below follows the same rule.
                        d = Double.parseDouble(szString);
                        m_uItem.setLatitude(d);
                    }
                    catch (Exception ignore)
                    {}
                }
                else if (localName.equalsIgnoreCase(s_szLONGITUDE))
                {
                    double d;
                    try
                    {
                        d = Double.parseDouble(szString);
                        m_uItem.setLongitude(d);
                    }
                    catch (Exception ignore)
                    {}
                }
                else if (localName.equalsIgnoreCase(s_szMTITLE))
                {
                    m_uItem.setMapsTitle(szString);
                }
                else if (localName.equalsIgnoreCase(s_szMSTITLE))
                {
                    m_uItem.setMapsSTitle(szString);
                }
                else if (localName.equalsIgnoreCase(s_szFOLDER))
                {
                    m_bFolder = false;
                    // Resets the flag so pictures in later items are read as text again.
                    m_arItems.add(m_uItem);
                }
                else if (localName.equalsIgnoreCase(s_szCONTROLS))
                {

                }
                else if (localName.equalsIgnoreCase(s_szCONTROL))
                {
                    // Attaches the control built since the control start tag; the same object may
                    // already carry URLs set by setStateURL.
                    m_uItem.addControl(m_uItemControl);
                }
                else if (localName.equalsIgnoreCase(s_szSETSTATEURL))
                {
                    // Base de l'URL suivie du suffixe off / on
                    m_uItemControl.setUrl0(szString + m_szUrl0End);
                    // For example, text "cmd?r=" with off="0" and on="1" gives URLs "cmd?r=0" and
                    // "cmd?r=1".
                    m_uItemControl.setUrl1(szString + m_szUrl1End);
                }
                else if (localName.equalsIgnoreCase(s_szRESPONSE))
                {
                    // After this, element names are no longer tested against the response-child
                    // prefixes.
                    m_bIPX800 = false;
                }
                else if (m_bIPX800)
                {
                    // Each response child gets one control named from its prefix and element name.
                    // Its value is the element text, and the item is appended, so <led0>1</led0>
                    // yields item ID "0" with control "push_led0" of value "1". The prefix order
                    // matches startElement, so every item made there is completed here.
                    if (localName.startsWith(s_szLED))
                    {
                        m_uItemControl = new UItemControl();
                        m_uItemControl.setInternalName("push_" + localName);
                        m_uItemControl.setType(UItemControl.s_szCONTROL_TYPE_PUSH);
                        m_uItemControl.setValue(szString);
                        m_uItem.addControl(m_uItemControl);
                        m_arItems.add(m_uItem);
                    }
                    else if (localName.startsWith(s_szBTN))
                    {
                        m_uItemControl = new UItemControl();
                        m_uItemControl.setInternalName("image_" + localName);
                        m_uItemControl.setType(UItemControl.s_szCONTROL_TYPE_IMAGE);
                        m_uItemControl.setValue(szString);
                        m_uItem.addControl(m_uItemControl);
                        m_arItems.add(m_uItem);
                    }
                    else if (localName.startsWith(s_szANA))
                    {
                        m_uItemControl = new UItemControl();
                        m_uItemControl.setInternalName("label_" + localName);
                        m_uItemControl.setType(UItemControl.s_szCONTROL_TYPE_LABEL);
                        m_uItemControl.setValue(szString);
                        m_uItem.addControl(m_uItemControl);
                        m_arItems.add(m_uItem);
                    }
                    else if (localName.startsWith(s_szANS))
                    {
                        // On ne fait rien
                    }
                    else if (localName.startsWith(s_szAN_))
                    {
                        m_uItemControl = new UItemControl();
                        m_uItemControl.setInternalName("label_" + localName);
                        m_uItemControl.setType(UItemControl.s_szCONTROL_TYPE_LABEL);
                        m_uItemControl.setValue(szString);
                        m_uItem.addControl(m_uItemControl);
                        m_arItems.add(m_uItem);
                    }
                    else if (localName.startsWith(s_szCNT))
                    {
                        m_uItemControl = new UItemControl();
                        m_uItemControl.setInternalName("label_" + localName);
                        m_uItemControl.setType(UItemControl.s_szCONTROL_TYPE_LABEL);
                        m_uItemControl.setValue(szString);
                        m_uItem.addControl(m_uItemControl);
                        m_arItems.add(m_uItem);
                    }
                    else if (localName.equalsIgnoreCase(s_szVERSION))
                    {
                        // Either element replaces the version. If both appear, the one closing
                        // last wins.
                        m_version = new UVersion(szString);
                    }
                    else if (localName.equalsIgnoreCase(s_szFIRMWARE_VERSION))
                    {
                        m_version = new UVersion(szString);
                    }
                }
                else if (localName.equalsIgnoreCase(s_szSOCIAL_URL))
                {
                    // Sets the social URL on the current item wherever the element appears, as
                    // long as it is not inside a response.
                    m_uItem.setSocialURL(szString);
                }
            }
        }
        // Clears the buffer so text between this tag and the parent's close is not mixed with this
        // element's text.
        m_strBuilder.setLength(0);
    }

    /**
     * Value of the channel reload attribute, or 0.
     */
    public int getReloadState()
    {
        return m_nReloadState;
    }
    /**
     * Value of the channel locate attribute, or 0.
     */
    public int getLocateState()
    {
        return m_nLocateState;
    }
    /**
     * Delay in milliseconds, or 0 when the channel had no numeric autorefresh.
     */
    public int getAutoRefresh()
    {
        return m_nAutoRefresh;
    }
    /**
     * Null unless the document contained a response element.
     */
    public UVersion getVersion()
    {
        return m_version;
    }
    /**
     * False unless the channel's pagination attribute was "1", "true" or "TRUE".
     */
    public boolean getPagination() { return m_bPagination; }
    /**
     * Null when the document had no pager element.
     */
    public UPagerData getPagerData(){ return m_pagerData; }
}
