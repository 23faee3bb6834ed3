/*
 * Holds the display settings of one drawer entry: texts, icon, counter, colours, text sizes, links
 * and flags, plus references to a UItem and a View supplied by the caller. The class only stores
 * and returns these values. The one exception is setBackgroundColor, which also turns on the flag
 * read by mustUseBackgroundColor; that flag stays false until the call, whatever colour is stored.
 */
package fr.melrenia.appmobilecommuns;

import android.graphics.Color;
import android.view.View;

public class UDrawerItem {

    private String m_szTitle = "";
    private String m_szHint = "";
    private String m_szTag = "";
    private int m_nIcon = -1;
    /**
     * The counter text is a String, so any label can be shown; it is hidden by default.
     */
    private String m_szCount = "0";
    private boolean m_bCounterVisible = false;
    private boolean m_bEnabled = true;
    private int m_nBackResId = 0;
    /**
     * Colours are packed ARGB ints; 0xFFA0A0A0 and 0xFF808080 are opaque greys.
     */
    private int m_nTitleColor = Color.WHITE;
    private int m_nHintColor = 0xFFA0A0A0;
    private int m_nTagColor = 0xFF808080;
    private int m_nCounterColor = Color.WHITE;
    /**
     * All four text sizes start at 0 and are stored exactly as given.
     */
    private float m_fTitleTextSize = 0;
    private float m_fHintTextSize = 0;
    private float m_fTagTextSize = 0;
    private float m_fCounterTextSize = 0;
    /**
     * -1 is the default here and for m_nIcon, set both by the field initialiser and by the
     * no-argument constructor.
     */
    private int m_nDeco = -1;
    /**
     * Left null by the constructors that take arguments; only the no-argument constructor sets it,
     * and m_szIcon, to an empty string.
     */
    private String m_szLink;
    private String m_szIcon;
    private UItem m_uItem = null;
    private boolean m_bUseBackgroundColor = false;
    private int m_nBackgroundColor = Color.BLACK;
    private int m_nHeadColor = 0;
    private View m_layoutView = null;
    private boolean m_bHeader = false;
    private boolean m_bColour = false;

    /**
     * Re-assigns the field defaults and also sets both link strings to empty.
     */
    public UDrawerItem() {
      m_szTitle = "";
      m_szHint = "";
      m_szTag = "";
      m_nIcon = -1;
      m_szCount = "0";
      m_fTitleTextSize = 0;
      m_fHintTextSize = 0;
      m_fTagTextSize = 0;
      m_fCounterTextSize = 0;
      m_nDeco = -1;
      m_szLink = "";
      m_szIcon = "";
    }

    /**
     * The counter stays hidden with the text "0", and both link strings stay null.
     */
    public UDrawerItem(String szTitle, String szHint, String szTag, int nIcon) {
       this.m_szTitle = szTitle;
       this.m_szHint = szHint;
       this.m_szTag = szTag;
       this.m_nIcon = nIcon;
    }

    /**
     * Same as the four-argument form, but also sets the counter visibility and text; szCount is
     * stored as given, even when null.
     */
    public UDrawerItem(String szTitle, String szHint, String szTag, int nIcon, boolean bCounterVisible, String szCount) {
        this.m_szTitle = szTitle;
        this.m_szHint = szHint;
        this.m_szTag = szTag;
        this.m_nIcon = nIcon;
        this.m_bCounterVisible = bCounterVisible;
        this.m_szCount = szCount;
    }

    public int getTitleColor() {
        return m_nTitleColor;
    }

    public void setTitleColor(int nTitleColor) {
        this.m_nTitleColor = nTitleColor;
    }

    public int getHintColor() {
        return m_nHintColor;
    }

    public void setHintColor(int nHintColor) {
        this.m_nHintColor = nHintColor;
    }

    public int getTagColor() {
        return m_nTagColor;
    }

    public void setTagColor(int nTagColor) {
        this.m_nTagColor = nTagColor;
    }

    public int getCounterColor() {
        return m_nCounterColor;
    }

    public void setCounterColor(int nCounterColor) {
        this.m_nCounterColor = nCounterColor;
    }

    public String getTitle() {
        return this.m_szTitle;
    }

    public String getHint() {
        return this.m_szHint;
    }

    public String getTag() {
        return this.m_szTag;
    }

    public int getIcon() {
        return this.m_nIcon;
    }

    public String getCount() {
        return this.m_szCount;
    }

    public boolean getCounterVisibility() {
        return this.m_bCounterVisible;
    }

    public int getDeco(){ return this.m_nDeco; }

    public void setTitle(String szTitle) {
        this.m_szTitle = szTitle;
    }

    public void setHint(String szHint) {
        this.m_szHint = szHint;
    }

    public void setTag(String szTag) {
        this.m_szTag = szTag;
    }

    public void setIcon(int nIcon) {
        this.m_nIcon = nIcon;
    }

    public void setCount(String szCount) {
        this.m_szCount = szCount;
    }

    public void setCounterVisibility(boolean bCounterVisible) {
        this.m_bCounterVisible = bCounterVisible;
    }

    public void setDeco(int nDeco) {
        this.m_nDeco = nDeco;
    }

    public boolean isEnabled() {
        return m_bEnabled;
    }

    public void setEnabled(boolean bEnabled) {
        this.m_bEnabled = bEnabled;
    }

    public int getBackResId() {
        return m_nBackResId;
    }

    public void setBackResId(int resId) {
        this.m_nBackResId = resId;
    }

    public float getTitleTextSize() {
        return m_fTitleTextSize;
    }

    public void setTitleTextSize(float fTitleTextSize) {
        this.m_fTitleTextSize = fTitleTextSize;
    }

    public float getHintTextSize() {
        return m_fHintTextSize;
    }

    public void setHintTextSize(float fHintTextSize) {
        this.m_fHintTextSize = fHintTextSize;
    }

    public float getTagTextSize() {
        return m_fTagTextSize;
    }

    public void setTagTextSize(float fTagTextSize) {
        this.m_fTagTextSize = fTagTextSize;
    }

    public float getCounterTextSize() {
        return m_fCounterTextSize;
    }

    public void setCounterTextSize(float fCounterTextSize) {
        this.m_fCounterTextSize = fCounterTextSize;
    }

    public String getLink() {
        return m_szLink;
    }

    public void setLink(String szLink) {
        this.m_szLink = szLink;
    }

    /**
     * The icon link is a separate string from the numeric icon set by setIcon, and the item can
     * hold both at once.
     */
    public String getIconLink() {
        return m_szIcon;
    }

    public void setIconLink(String szIconLink) {
        this.m_szIcon = szIconLink;
    }

    public UItem getItem() {
        return m_uItem;
    }

    public void setItem(UItem uItem) {
        this.m_uItem = uItem;
    }

    public boolean mustUseBackgroundColor() {
        return m_bUseBackgroundColor;
    }

    public int getBackgroundColor() {
        return m_nBackgroundColor;
    }

    /**
     * Any colour, including black, turns the background-colour flag on, and no method here turns
     * it off again.
     */
    public void setBackgroundColor(int nColor) {
        m_bUseBackgroundColor = true;
        m_nBackgroundColor = nColor;
    }

    public int getHeadColor() {
        return m_nHeadColor;
    }

    public void setHeadColor(int nColor) {
        m_nHeadColor = nColor;
    }

    public View getView() {
        return m_layoutView;
    }

    /**
     * Only keeps the reference; the item never reads or changes the View itself.
     */
    public void setView(View view) {
        m_layoutView = view;
    }

    public boolean isHeader() {
        return m_bHeader;
    }

    public void setHeader(boolean bHeader) {
        m_bHeader = bHeader;
    }

    public boolean isColour() {
        return m_bColour;
    }

    public void setColour(boolean bColour) {
        this.m_bColour = bColour;
    }
}
