/*
 * Reads a stylesheet XML document with SAX and builds one UStyleHolder per stylesheet element. A
 * stylesheets element opens a new list, and each stylesheet element inside it opens a holder named
 * by its "name" attribute. Each named style element becomes a UStyle whose colour and size come
 * from its attributes, placed in the holder slot that matches its name. The holder joins the list
 * when its stylesheet element closes, and parse returns that list. The handler instance keeps this
 * state across callbacks, so element order in the document matters.
 */
package fr.melrenia.appmobilecommuns;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UStyleSAXParser extends DefaultHandler
{
	final static String s_szSTYLESHEETS = "stylesheets";
	final static String s_szSTYLESHEET = "stylesheet";
	final static String s_szNAME = "name";

	final static String s_szSTYLE = "style";
	final static String s_szFONT = "font";
	final static String s_szCOLOR = "color";
	final static String s_szSIZE = "size";
	final static String s_szSTYLE_BASE = "base";
	final static String s_szSTYLE_LISTE_TITRE = "ListeTitre";
	final static String s_szSTYLE_LISTE_SOUS_TITRE = "ListeSousTitre";
	final static String s_szSTYLE_LISTE_DESCRIPTION = "ListeDescription";
	final static String s_szSTYLE_LISTE_DATE = "ListeDate";
	final static String s_szSTYLE_ENTETE = "Entete";
	final static String s_szALIGN = "align";
	final static String s_szADJUSTFONTSIZE = "adjustfontsize";

	final static String s_szLINEBREAK = "linebreak";

	private ArrayList<UStyleHolder> m_arStyleSheets = null;
	private UStyleHolder m_uStyleHolder = null;
	private StringBuilder m_strBuilder;

	public UStyleSAXParser()
	{
	}

    public UStyleSAXParser(InputStream is) throws Exception
    {
		m_arStyleSheets = parse(is);
    }

	/**
	 * Returns null for a null stream, and also when the document has no stylesheets element,
	 * because the list is only created there; with several such elements, only the last one's list
	 * is returned.
	 */
	public ArrayList<UStyleHolder> parse(InputStream is) throws Exception
	{
		if (null == is)
			return null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers read localName, which only a namespace-aware parser fills.
		factory.setNamespaceAware(true);
		SAXParser saxParser = factory.newSAXParser();
    	saxParser.parse(is, this);

		return m_arStyleSheets;
	}

	/**
	 * Works like the stream overload, but reads from an InputSource, such as one that wraps a
	 * StringReader.
	 */
	public ArrayList<UStyleHolder> parse(InputSource is) throws Exception
	{
		if (null == is)
			return null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handlers read localName, which only a namespace-aware parser fills.
		factory.setNamespaceAware(true);
		SAXParser saxParser = factory.newSAXParser();
    	saxParser.parse(is, this);

		return m_arStyleSheets;
	}

	// External entities are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId)
	{
		return new InputSource(new StringReader(""));
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();

		// The text buffer must exist before the first startElement, which clears it.
		m_strBuilder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException
	{
		super.startElement(uri, localName, name, attributes);

		m_strBuilder.setLength(0);

		if (localName.equalsIgnoreCase(s_szSTYLESHEETS))
		{
			m_arStyleSheets = new ArrayList<UStyleHolder>();
		}
		else if (localName.equalsIgnoreCase(s_szSTYLESHEET))
		{
			m_uStyleHolder = new UStyleHolder();
			String szName = attributes.getValue(s_szNAME);
			m_uStyleHolder.setName(szName);
		}
		else if (localName.equalsIgnoreCase(s_szSTYLE))
		{
			// Styles without a name are skipped. Each named style is built fresh, so a second
			// style with the same name replaces the first in the holder. A style outside a
			// stylesheet has no holder to receive it.
			String szName = attributes.getValue(s_szNAME);
					
			if ((szName != null) && (szName.length() > 0))
			{
    			UStyle uStyle = new UStyle();
    			uStyle.setName(szName);

				{
					String szFontColor = attributes.getValue(s_szCOLOR);
					uStyle.setFontColour(szFontColor);
					String szFontSize = attributes.getValue(s_szSIZE);
					uStyle.setFontSize(szFontSize);
				}
				
				// Names are matched ignoring case, so "listetitre" fills the title slot; a name
				// that matches none of the five is built and then dropped.
				if (0 == szName.compareToIgnoreCase(s_szSTYLE_LISTE_TITRE))
					m_uStyleHolder.setStyleListeTitre(uStyle);
				else if (0 == szName.compareToIgnoreCase(s_szSTYLE_LISTE_SOUS_TITRE))
					m_uStyleHolder.setStyleListeSousTitre(uStyle);
				else if (0 == szName.compareToIgnoreCase(s_szSTYLE_LISTE_DESCRIPTION))
					m_uStyleHolder.setStyleListeDescription(uStyle);
				else if (0 == szName.compareToIgnoreCase(s_szSTYLE_LISTE_DATE))
					m_uStyleHolder.setStyleListeDate(uStyle);
				else if (0 == szName.compareToIgnoreCase(s_szSTYLE_BASE))
					m_uStyleHolder.setStyleBase(uStyle);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		super.characters(ch, start, length);

		// Text is gathered between element boundaries and cleared at each start and end tag.
		m_strBuilder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		super.endElement(uri, localName, name);

		// The holder is added on close rather than on open, so it is listed only once all its
		// styles have been set.
		if (localName.equalsIgnoreCase(s_szSTYLESHEET))
		{
			m_arStyleSheets.add(m_uStyleHolder);
		}
		else if (localName.equalsIgnoreCase(s_szSTYLE))
		{
			
		}

		m_strBuilder.setLength(0);
	}
}
