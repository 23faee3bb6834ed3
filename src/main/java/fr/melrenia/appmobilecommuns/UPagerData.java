/*
 * Holds the layout and content of a pager: a name, a position and size, a list of pictures, an
 * auto-swipe delay and a UStyle. The text and back-colour accessors keep no state of their own;
 * each forwards to the style object, so they act on whatever UStyle is currently set. The copy
 * constructor copies the scalar fields but shares the picture list and the style object with its
 * source.
 */
package fr.melrenia.appmobilecommuns;

import java.util.ArrayList;

public class UPagerData {
	
	private String             m_szName          = "";
	private int                m_nX              = 0;
	private int                m_nY              = 0;
	private int                m_nW              = 0;
	private int                m_nH              = 0;
	private ArrayList<UPicture>m_arPictures      = null;
	/**
	 * Stored and returned unchanged; nothing here checks its range or gives meaning to other
	 * negative values.
	 */
	private int                m_nAutoSwipeDelay = -1; //no auto swipe
	private UStyle	           m_uStyle          = null;
	
	public UPagerData() {
		// Each constructor leaves a non-null style, which the forwarding text and colour accessors
		// rely on.
		m_uStyle = new UStyle();
	}
	
	public UPagerData(UPagerData uPagerData) {
		if (uPagerData == null) {
			m_uStyle = new UStyle();
		}
		else {
			// getName never returns null because setName stores "" for null or empty input, so
			// trim here always has a string to work on.
			m_szName          = uPagerData.getName().trim();
			m_nX              = uPagerData.getX();
			m_nY              = uPagerData.getY();
			m_nW              = uPagerData.getW();
			m_nH              = uPagerData.getH();
			// The list and the style are the same objects as the source's, so adding a picture or
			// changing a colour through either pager shows in the other.
			m_arPictures      = uPagerData.getPictures();
			m_nAutoSwipeDelay = uPagerData.getAutoSwipeDelay();
			m_uStyle          = uPagerData.getStyle();
		}
	}

	public int getX() {
		return m_nX;
	}
	
	public void setX(int nX) {
		m_nX = nX;
	}
	
	public int getY() {
		return m_nY;
	}

	public void setY(int nY) {
		m_nY = nY;
	}

	public int getW() {
		return m_nW;
	}

	public void setW(int nW) {
		m_nW = nW;
	}

	public int getH() {
		return m_nH;
	}

	public void setH(int nH) {
		m_nH = nH;
	}
	
	public UStyle getStyle() {
		return m_uStyle;
	}
	
	public void setStyle(UStyle uStyle) {
		m_uStyle = uStyle;
	}

	public String getName() {
		return m_szName;
	}
	
	public void setName(String szName) {
		// Null and "" both give ""; other input is trimmed, so "  Home " becomes "Home" and "   "
		// becomes "".
		if (szName != null && szName.length() > 0) {
			m_szName = szName.trim();
		}
		else {
			m_szName = "";
		}
	}
	
	public void setBackColor(final String szBackColor) {
		m_uStyle.setBackColour(szBackColor);
	}
	
	public int getBackColor() {
		return m_uStyle.getBackColor();
	}
	
	public void setBackColor(int nBackColor) {
		m_uStyle.setBackColor(nBackColor);
	}
	
	public float getTextSize() {
		return m_uStyle.getFontSize();
	}
	
	public void setTextSize(final String szTextSize) {
		m_uStyle.setFontSize(szTextSize);
	}
	
	public void setTextSize(float fTextSize) {
		m_uStyle.setFontSize(fTextSize);
	}
	
	public void setTextColor(final String szTextColor) {
		m_uStyle.setFontColour(szTextColor);
	}
	
	public int getTextColor() {
		return m_uStyle.getFontColor();
	}
	
	public void setTextColor(int nTextColor) {
		m_uStyle.setFontColor(nTextColor);
	}
	
	public void setTextAlign(final String szTextAlign) {
		m_uStyle.setAlignment(szTextAlign);
	}
	
	public int getTextAlign() {
		return m_uStyle.getAlignment();
	}
	
	public void setTextAlign(int nTextAlign) {
		m_uStyle.setAlignment(nTextAlign);
	}
	
	public void setTextStyle(final String szTextStyle) {
		m_uStyle.setTypeface(szTextStyle);
	}
	
	public int getTextStyle() {
		return m_uStyle.getTypeface();
	}
	
	public void setTextStyle(int nTextStyle) {
		m_uStyle.setTypeface(nTextStyle);
	}
	
	public ArrayList<UPicture> getPictures() {
		return m_arPictures;
	}
	
	public void setPictures(ArrayList<UPicture> arPictures) {
		m_arPictures = arPictures;
	}
	
	public void addPicture(UPicture uPicture) {
		// The list is created on first add, so getPictures returns null until a picture is added
		// or a list is set.
		if (m_arPictures == null) {
			m_arPictures = new ArrayList<UPicture>();
		}
		m_arPictures.add(uPicture);
	}
	
	public int getAutoSwipeDelay() {
		return m_nAutoSwipeDelay;
	}
	
	public void setAutoSwipeDelay(int nAutoSwipeDelay) {
		m_nAutoSwipeDelay = nAutoSwipeDelay;
	}
	
}
