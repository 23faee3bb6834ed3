/*
 * Holds a sort key, one of the s_nSortBy constants, and a direction flag, both as public fields.
 */
package fr.melrenia.appmobilecommuns;

public class USorter {
	public final static int s_nSortByUndef = -1;
	public final static int s_nSortByName  = 0;
	public final static int s_nSortByDate  = 1;
	public final static int s_nSortByIndex = 2;
	public final static int s_nSortByOrder = 3;
	
	public boolean m_bAscent   = true;
	public int     m_nSortBy   = s_nSortByUndef;
	
	public USorter() {
	}

	public USorter(int nSorter, boolean bAscent) {
		m_nSortBy = nSorter;
		m_bAscent = bAscent;
	}
	
	public USorter(USorter uSorter) {
		if (uSorter != null) {
			m_nSortBy = uSorter.m_nSortBy;
			m_bAscent = uSorter.m_bAscent;
		}
		else {
			m_nSortBy = s_nSortByUndef;
			// A null source gives undefined and descending, unlike the no-argument constructor,
			// which keeps ascending.
			m_bAscent = false;
		}
	}
}
