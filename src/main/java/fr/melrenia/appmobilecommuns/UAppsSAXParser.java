/*
 * Turns an XML list of applications into a list of UItem objects using SAX: the handler callbacks
 * fill fields, and parse returns the list they built. Each appli element starts a new item, marked
 * as Android, with its title from nom_appli and its picture from icone. A version element sets the
 * date of the current item from its date attribute and its content link from its text, and the
 * item is added to the list when appli closes. Element names are compared ignoring case.
 * startDocument replaces the list, so each parse returns a new list, while the current item
 * carries over from one call to the next.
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

public class UAppsSAXParser extends DefaultHandler
{
	static final String s_szMVS = "MVS - UAppsSAXParser";
	
	/**
	 * Result of the latest parse; null until one has run.
	 */
	private ArrayList < UItem > m_arItems;

	/**
	 * Item filled between the appli start and end tags; version data goes to whichever item this
	 * field holds.
	 */
	private UItem m_uItem;
	
	/**
	 * Text collected since the last start tag. It is cleared at each start tag, so only an
	 * element's own text is kept.
	 */
	private StringBuilder m_strBuilder;

  public UAppsSAXParser()
  {
    m_arItems = null;
  }
	
	/**
	 * Parses at once and stores the result; any parse error propagates out of the constructor.
	 */
	public UAppsSAXParser( InputStream rawXMLStream ) throws Exception
	{
    m_arItems = parse( rawXMLStream );
    
  }   
 
	/**
	 * Returns null for a null stream without parsing; otherwise returns the list built by the
	 * handler callbacks during this call.
	 */
	public ArrayList < UItem > parse( InputStream rawXMLStream ) throws Exception
  {
    ArrayList < UItem >  returnValue;
 
    if ( rawXMLStream == null )
    {
    	returnValue = null;
    }
    else
    {
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // The handlers read localName, which only a namespace-aware parser fills.
      saxParserFactory.setNamespaceAware( true );
      SAXParser saxParser = saxParserFactory.newSAXParser();
   
      saxParser.parse( rawXMLStream, this );
      
      returnValue = m_arItems;
    }
    
    return( returnValue );
  }
 
	/**
	 * Same as the stream version, but takes an InputSource, such as one wrapping a StringReader.
	 */
	public ArrayList < UItem > parse( InputSource inputSource ) throws Exception
  {
    ArrayList < UItem >  returnValue;
 
    if ( inputSource == null )
    {
    	returnValue = null;
    }
    else
    {
      SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
      // The handlers read localName, which only a namespace-aware parser fills.
      saxParserFactory.setNamespaceAware( true );
      
      SAXParser saxParser = saxParserFactory.newSAXParser();
   
      saxParser.parse( inputSource, this );
      
      returnValue = m_arItems;
    }

    return( returnValue );
  }

  // External entities are never resolved: they are replaced by empty content.
  @Override
  public InputSource resolveEntity( String publicId, String systemId ) throws SAXException
  {
    return( new InputSource( new StringReader( "" ) ) );
  }
  
  @Override
  public void startDocument() throws SAXException
  {
    super.startDocument();
    // A new list and buffer for each document, so items from an earlier parse are not mixed in.
    m_arItems = new ArrayList < UItem >();
  	m_strBuilder = new StringBuilder();
  }

  @Override
	public void startElement( String uri, String localName, String qName, Attributes attributes ) throws SAXException
  {
    super.startElement( uri, localName, qName, attributes );
    
    m_strBuilder.setLength( 0 );
    
    if ( localName.equalsIgnoreCase( s_szAPPLI ) != false )
    {

      m_uItem = new UItem();
      
      m_uItem.setAndroid( true );

      String szAppli = attributes.getValue( s_szNOM_APPLI );
      
      m_uItem.setListTitle( szAppli );

      String szIcon = attributes.getValue( s_szICONE_APPLI );
      
      m_uItem.setPictureString( szIcon );
    }
    else
    {
      if ( localName.equalsIgnoreCase( s_szVERSION ) != false ) 
      {
        
  		  String szDate = attributes.getValue( s_szDATE );
  		  
   		  m_uItem.setDateString( szDate );     
      }
    }
  }

  @Override
  public void characters( char[] ch, int start, int length ) throws SAXException
  {
    super.characters( ch, start, length );
    
    // SAX may deliver one text node in several chunks, so each piece is appended rather than
    // assigned.
    m_strBuilder.append( ch, start, length ); 
  }
  
  @Override
  public void endElement( String uri, String localName, String qName ) throws SAXException
  {
    super.endElement( uri, localName, qName );
 
    String szString = m_strBuilder.toString();
    
    // Before the first appli there is no item, so the text is not used and the buffer is left as
    // it is.
    if ( m_uItem != null )
    {
      if ( localName.equalsIgnoreCase( s_szROOT ) != false ) 
      {
      }
      else
      {
        if ( localName.equalsIgnoreCase( s_szAPPLI ) != false ) 
        {

          // The finished item is added once, at its end tag; the next appli start tag creates a
          // new object.
          m_arItems.add( m_uItem );
        }
        else
        {
          if ( localName.equalsIgnoreCase( s_szVERSION ) != false ) 
          {
            
            // The element's text becomes the link: <version date="d">link</version> gives the
            // content link "link".
            m_uItem.setContentLink( szString );
          }
        } 
      }
    
      m_strBuilder.setLength( 0 );
    }
  }
   
	static final String s_szAPPLI       = "appli";
	static final String s_szROOT        = "root";
	static final String s_szICONE_APPLI = "icone";
	static final String s_szNOM_APPLI   = "nom_appli";
	static final String s_szDATE        = "date";
	static final String s_szVERSION     = "version";
	static final String s_szERREUR     = "erreur";
}
