/*
 * Tests of the SAX parsers on small XML documents held in memory and read as UTF-8 byte streams.
 * The first checks how UAppsSAXParser turns each appli element into a UItem; the second reruns all
 * four parsers with the JDK's default factory in place of the one named by the
 * javax.xml.parsers.SAXParserFactory system property.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UAppsSAXParserTest
{
	@Test
	public void eachAppliGivesAnItemWithTitleIconDateAndLink() throws Exception
	{
		// The upper-case APPLI and VERSION, and the spaces around the second link, show that tags
		// match whatever their case and that the link is trimmed.
		String szXML = "<root>"
				+ "<appli nom_appli=\"Quillon\" icone=\"http://127.0.0.1/quillon.png\">"
				+ "<version date=\"2014-03-05\">http://127.0.0.1/quillon.apk</version></appli>"
				+ "<APPLI nom_appli=\"Almanac\" icone=\"http://127.0.0.1/almanac.png\">"
				+ "<VERSION date=\"2013-12-31\"> http://127.0.0.1/almanac.apk </VERSION></APPLI>"
				+ "</root>";

		ArrayList<UItem> arItems = new UAppsSAXParser().parse(new ByteArrayInputStream(szXML.getBytes("UTF-8")));

		assertEquals(2, arItems.size());
		UItem item = arItems.get(0);
		assertEquals("Quillon", item.getListTitle());
		assertEquals("http://127.0.0.1/quillon.png", item.getPictureString());
		// The year-month-day attribute becomes day/month/year: 2014-03-05 reads as 05/03/2014.
		assertEquals("05/03/2014", item.getDateString());
		assertEquals("http://127.0.0.1/quillon.apk", item.getContentLink());
		assertTrue(item.isAndroid());
		item = arItems.get(1);
		assertEquals("Almanac", item.getListTitle());
		assertEquals("31/12/2013", item.getDateString());
		assertEquals("http://127.0.0.1/almanac.apk", item.getContentLink());
	}

	@Test
	public void everyParserReadsTagsWithTheJdkDefaultFactoryToo() throws Exception
	{
		// The JDK's own factory, unlike a phone's, fills localName only when asked to be namespace-aware.
		String szFactory = System.clearProperty("javax.xml.parsers.SAXParserFactory");
		try
		{
			// Each parser gets a minimal document and must still find its tags and yield one
			// entry, although localName is empty under this factory.
			assertEquals(1, new UAppsSAXParser().parse(stream("<root><appli nom_appli=\"Quillon\"/></root>")).size());
			U1App u1App = new U1AppSAXParser().parse(stream("<appli nom=\"Ledger\"><onglet id=\"1\" nom=\"Accounts\" type=\"1\">"
				+ "http://127.0.0.1/list.xml</onglet></appli>"));
			assertEquals("Ledger", u1App.getName());
			assertEquals(1, u1App.getTabCount());
			assertEquals(1, new UStyleSAXParser().parse(stream("<stylesheets><stylesheet name=\"s\"/></stylesheets>")).size());
			assertEquals(1, new UItemSAXParser().parse(stream("<channel><item><id>1</id></item></channel>")).size());
		}
		finally
		{
			System.setProperty("javax.xml.parsers.SAXParserFactory", szFactory);
		}
	}

	private static ByteArrayInputStream stream(String szXML) throws Exception
	{
		return new ByteArrayInputStream(szXML.getBytes("UTF-8"));
	}
}
