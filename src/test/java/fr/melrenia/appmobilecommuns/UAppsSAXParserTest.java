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
		assertEquals("05/03/2014", item.getDateString());
		assertEquals("http://127.0.0.1/quillon.apk", item.getContentLink());
		assertTrue(item.isAndroid());
		item = arItems.get(1);
		assertEquals("Almanac", item.getListTitle());
		assertEquals("31/12/2013", item.getDateString());
		assertEquals("http://127.0.0.1/almanac.apk", item.getContentLink());
	}
}
