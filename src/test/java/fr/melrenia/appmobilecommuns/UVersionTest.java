/*
 * Checks that missing parts count as zero, so 1.2 equals 1.2.0, and that parts compare as numbers,
 * so 1.10 comes after 1.9.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UVersionTest
{
	@Test
	public void missingPartsCountAsZeroAndPartsCompareAsNumbers()
	{
		assertEquals(new UVersion("1.2"), new UVersion("1.2.0"));
		assertEquals(0, new UVersion("1.2.0").compareTo(new UVersion("1.2")));
		assertTrue(new UVersion("1.10").compareTo(new UVersion("1.9")) > 0);
		assertTrue(new UVersion("1.9").compareTo(new UVersion("1.10")) < 0);
	}
}
