/*
 * Wraps a dotted version string and orders versions numerically, part by part, treating missing
 * parts as 0.
 */
package fr.melrenia.appmobilecommuns;

public class UVersion implements Comparable<UVersion>
{
	public final String get()
	{
		return m_szVersion;
	}

	private String m_szVersion;

	public UVersion(String szVersion)
	{
		m_szVersion = szVersion;
	}

	@Override
	public int compareTo(UVersion that)
	{
		// Null sorts below any version. "1.10" is above "1.9" because 10 > 9, and "1.0" equals
		// "1". A part that is not a decimal integer makes Integer.parseInt throw
		// NumberFormatException.
		if (that == null)
			return 1;

		String[] thisParts = get().split("\\.");
		String[] thatParts = that.get().split("\\.");

		int length = Math.max(thisParts.length, thatParts.length);

		for (int i = 0; i < length; i++)
		{
			int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
			int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

			if (thisPart < thatPart)
				return -1;
			if (thisPart > thatPart)
				return 1;
		}
		
		return 0;
	}

	@Override
	public boolean equals(Object that)
	{
		if (this == that)
			return true;

		if (that == null)
			return false;

		if (this.getClass() != that.getClass())
			return false;

		return this.compareTo((UVersion) that) == 0;
	}

	@Override
	public int hashCode()
	{
		// Equal versions hash alike: each part is weighted by its place, so trailing zero parts add
		// nothing, as in compareTo.
		int nHash = 0;
		int nWeight = 1;
		for (String szPart : get().split("\\."))
		{
			nHash += nWeight * Integer.parseInt(szPart);
			nWeight *= 31;
		}
		return nHash;
	}
}
