// Stand-in for the phone's namespace-aware SAX parser under Robolectric: fills localName as a phone does.
package stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class UNamespaceAwareSAXParserFactory extends SAXParserFactory
{
	private final SAXParserFactory m_factory = SAXParserFactory.newDefaultInstance();

	public UNamespaceAwareSAXParserFactory()
	{
		m_factory.setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		// Always namespace-aware: setNamespaceAware or setValidating called on this factory are
		// ignored, whereas the JDK factory honours them.
		return m_factory.newSAXParser();
	}

	@Override
	public void setFeature(String szName, boolean bValue) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		m_factory.setFeature(szName, bValue);
	}

	@Override
	public boolean getFeature(String szName) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return m_factory.getFeature(szName);
	}
}
