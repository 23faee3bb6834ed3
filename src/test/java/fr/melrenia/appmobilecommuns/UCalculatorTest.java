/*
 * Tests UCalculator's evaluation and its syntax errors. eval builds a calculator over the
 * application context, which also supplies the error message, and assertPosition expects a
 * USyntaxException at a given character index.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UCalculatorTest
{
	@Test
	public void evaluatesItsRulesAndPointsAtTheFaultyCharacter() throws Exception
	{
		// 2^3^2 is 2^9 = 512, so ^ groups to the right; -2^2 is -4, so ^ binds tighter than unary
		// minus; 8/2/4 is (8/2)/4 = 1.
		assertEquals(7, eval("1+2*3"), 0);
		assertEquals(9, eval(" (1 + 2) * 3 "), 0);
		assertEquals(1, eval("8/2/4"), 0);
		assertEquals(512, eval("2^3^2"), 0);
		assertEquals(-4, eval("-2^2"), 0);
		assertEquals(0.5, eval("2^-1"), 0);
		assertEquals(3, eval("7%4"), 0);
		assertEquals(2.5, eval("--2.5"), 0);

		// Positions are 0-based indices: in "1+" the missing operand is reported at 2, the end of
		// the text, and an empty equation fails at 0.
		assertPosition("1+", 2);
		assertPosition("(1+2", 4);
		assertPosition("2*/3", 3);
		assertPosition("1.2.3", 1);
		assertPosition("2 3", 3);
		assertPosition("2)", 2);
		assertPosition("", 0);
	}

	private static double eval(String szEquation) throws UCalculator.USyntaxException
	{
		return new UCalculator(RuntimeEnvironment.getApplication(), szEquation).evaluateEquation();
	}

	private static void assertPosition(String szEquation, int nPosition)
	{
		try
		{
			eval(szEquation);
			fail(szEquation);
		}
		catch (UCalculator.USyntaxException e)
		{
			assertEquals(szEquation, nPosition, e.getPosition());
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.equation_invalid), e.getMessage());
		}
	}
}
