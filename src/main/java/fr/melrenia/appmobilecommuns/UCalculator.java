package fr.melrenia.appmobilecommuns;

import android.content.Context;

/**
 * Evaluates an arithmetic equation: decimal numbers, + - * / % ^ (power, right-associative),
 * parentheses, unary minus and spaces. A syntax error throws USyntaxException with the 1-based
 * position of the faulty character (the last character when the text ends too early).
 */
public class UCalculator
{
	private Context m_context;
	private String m_szEquation;
	private int m_nPos = 0;

	public static class USyntaxException extends Exception
	{
		private int m_nPosition;

		public USyntaxException(String szMessage, int nPosition)
		{
			super(szMessage);
			m_nPosition = nPosition;
		}

		public int getPosition()
		{
			return m_nPosition;
		}
	}

	public UCalculator(Context context, String szEquation)
	{
		m_context = context;
		m_szEquation = (null == szEquation) ? "" : szEquation; //$NON-NLS-1$
	}

	public double evaluateEquation() throws USyntaxException
	{
		m_nPos = 0;
		double dResult = parseSum();
		skipSpaces();
		if (m_nPos < m_szEquation.length()) throw syntaxError();
		return dResult;
	}

	// sum := product (('+' | '-') product)*
	private double parseSum() throws USyntaxException
	{
		double dValue = parseProduct();
		while (true)
		{
			if (eat('+')) dValue += parseProduct();
			else if (eat('-')) dValue -= parseProduct();
			else return dValue;
		}
	}

	// product := unary (('*' | '/' | '%') unary)*
	private double parseProduct() throws USyntaxException
	{
		double dValue = parseUnary();
		while (true)
		{
			if (eat('*')) dValue *= parseUnary();
			else if (eat('/')) dValue /= parseUnary();
			else if (eat('%')) dValue %= parseUnary();
			else return dValue;
		}
	}

	// unary := ('-' | '+') unary | power ; so -2^2 = -(2^2)
	private double parseUnary() throws USyntaxException
	{
		if (eat('-')) return -parseUnary();
		if (eat('+')) return parseUnary();
		return parsePower();
	}

	// power := primary ('^' unary)? ; right-associative
	private double parsePower() throws USyntaxException
	{
		double dValue = parsePrimary();
		if (eat('^')) dValue = Math.pow(dValue, parseUnary());
		return dValue;
	}

	// primary := number | '(' sum ')'
	private double parsePrimary() throws USyntaxException
	{
		if (eat('('))
		{
			double dValue = parseSum();
			if (!eat(')')) throw syntaxError();
			return dValue;
		}
		int nStart = m_nPos;
		while ((m_nPos < m_szEquation.length()) && (Character.isDigit(m_szEquation.charAt(m_nPos)) || ('.' == m_szEquation.charAt(m_nPos)))) m_nPos++;
		try
		{
			if (m_nPos > nStart) return Double.parseDouble(m_szEquation.substring(nStart, m_nPos));
		}
		catch (NumberFormatException e)
		{
			// "1.2.3" or "."
			m_nPos = nStart;
		}
		throw syntaxError();
	}

	private void skipSpaces()
	{
		while ((m_nPos < m_szEquation.length()) && (' ' == m_szEquation.charAt(m_nPos))) m_nPos++;
	}

	// Skips spaces, then takes c if it comes next.
	private boolean eat(char c)
	{
		skipSpaces();
		if ((m_nPos < m_szEquation.length()) && (c == m_szEquation.charAt(m_nPos)))
		{
			m_nPos++;
			return true;
		}
		return false;
	}

	private USyntaxException syntaxError()
	{
		// The current character, or the last one when the text ended too early; 0 for no text.
		int nPosition = Math.min(m_nPos + 1, m_szEquation.length());
		String szMessage = (null == m_context) ? "Invalid equation" : m_context.getString(R.string.equation_invalid); //$NON-NLS-1$
		return new USyntaxException(szMessage, nPosition);
	}
}
