/*
 * Describes one picture: a name, an order number, three resolution strings, two bitmaps, and a
 * caption with three URLs. Every string setter trims its input and stores "" for null or empty
 * values, and setOrder stores -1 when its text is not a plain integer. The copy constructor takes
 * its fields from another instance, going through setName and the bitmap setters and reading the
 * rest directly.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Bitmap;

public class UPicture {
	static final String s_szMVS  = "MVS - UPicture";

	private String m_szName      = "";
	/**
	 * -1 marks an order that is unset or failed to parse.
	 */
	private int    m_nOrder      = -1;
	private String m_szHRes      = "";
	private String m_szLRes      = "";
	private String m_szVRes      = "";
	private Bitmap m_bmLPic      = null;
	private Bitmap m_bmVPic      = null;
	private String m_szCaption   = "";
	private String m_szPictURL   = "";
	private String m_szLinkURL   = "";
	private String m_szSocialURL = "";

	public UPicture() {
	}

	public UPicture(UPicture uPicture) {
		// A null source leaves the same defaults as the field initialisers.
		if (uPicture == null) {
			m_szName      = "";
			m_nOrder      = -1;
			m_szHRes      = "";
			m_szLRes      = "";
			m_szVRes      = "";
			m_bmLPic      = null;
			m_bmVPic      = null;
			m_szCaption   = "";
			m_szPictURL   = "";
			m_szLinkURL   = "";
			m_szSocialURL = "";
		}
		else {
			this.setName(uPicture.getName());
			m_nOrder      = uPicture.getOrder();
			// Plain trim relies on the getters never returning null, which holds because the
			// setters store "" in place of null.
			m_szHRes      = uPicture.getHRes().trim();
			m_szLRes      = uPicture.getLRes().trim();
			m_szVRes      = uPicture.getVRes().trim();
			this.setLPic(uPicture.getLPic());
			this.setVPic(uPicture.getVPic());
			// Caption and URLs are taken as stored, without a further trim; their setters already
			// trimmed them.
			m_szCaption   = uPicture.getCaption();
			m_szPictURL   = uPicture.getPictURL();
			m_szLinkURL   = uPicture.getLinkURL();
			m_szSocialURL = uPicture.getSocialURL();
		}
	}

	public String getName() {
		return m_szName;
	}

	public void setName(String szName) {
		if (szName != null && szName.length() > 0) {
			m_szName = szName.trim();
		}
		else {
			m_szName = "";
		}
	}

	public int getOrder() {
		return m_nOrder;
	}

	public void setOrder(String szOrder) {
		try {
			// parseInt does not trim, so "7" gives 7, but " 7", "7a" or null all end in the catch
			// as -1.
			m_nOrder = Integer.parseInt(szOrder);
		}
		catch (NumberFormatException e) {
			m_nOrder = -1;
		}
	}

	public String getHRes() {
		return m_szHRes;
	}

	public void setHRes(String szHRes) {
		if (szHRes != null && szHRes.length() > 0) {
			m_szHRes = szHRes.trim();
		}
		else {
			m_szHRes = "";
		}
	}

	public String getLRes() {
		return m_szLRes;
	}

	public void setLRes(String szLRes) {
		if (szLRes != null && szLRes.length() > 0) {
			m_szLRes = szLRes.trim();
		}
		else {
			m_szLRes = "";
		}
	}

	public String getVRes() {
		return m_szVRes;
	}

	public void setVRes(String szVRes) {
		if (szVRes != null && szVRes.length() > 0) {
			m_szVRes = szVRes.trim();
		}
		else {
			m_szVRes = "";
		}
	}

	public void setLPic(Bitmap bmLPic) {
		if (bmLPic != null) {
			// Null clears the bitmap; any other bitmap is stored through Bitmap.createBitmap
			// rather than kept as passed.
			m_bmLPic = Bitmap.createBitmap(bmLPic);
		}
		else {
			m_bmLPic = null;
		}
	}

	public Bitmap getLPic() {
		return m_bmLPic;
	}

	public void setVPic(Bitmap bmVPic) {
		if (bmVPic != null) {
			m_bmVPic = Bitmap.createBitmap(bmVPic);
		}
		else {
			m_bmVPic = null;
		}
	}

	public Bitmap getVPic() {
		return m_bmVPic;
	}

	public String getCaption() {
		return m_szCaption;
	}

	public void setCaption(String szCaption) {
		if (szCaption != null && szCaption.length() > 0) {
			m_szCaption = szCaption.trim();
		}
		else {
			m_szCaption = "";
		}
	}

	public String getPictURL() {
		return m_szPictURL;
	}

	public void setPictURL(String szPictURL) {
		if (szPictURL != null && szPictURL.length() > 0) {
			m_szPictURL = szPictURL.trim();
		}
		else {
			m_szPictURL = "";
		}
	}

	public String getLinkURL() {
		return m_szLinkURL;
	}

	public void setLinkURL(String szLinkURL) {
		if (szLinkURL != null && szLinkURL.length() > 0) {
			m_szLinkURL = szLinkURL.trim();
		}
		else {
			m_szLinkURL = "";
		}
	}

	public String getSocialURL() {
		return m_szSocialURL;
	}

	public void setSocialURL(String szSocialURL) {
		if (szSocialURL != null && szSocialURL.length() > 0) {
			m_szSocialURL = szSocialURL.trim();
		}
		else {
			m_szSocialURL = "";
		}
	}
}
