/*
 * Loads an application description as XML and shows it as one screen of swipeable tabs, with an
 * optional navigation drawer. The XML comes from the launching intent or from a download.
 * Downloads run on a UPausableThread that shares m_thread, m_connection and m_u1App with the UI
 * thread, and the UI thread takes over again through runOnUiThread. The usual path is setURL, then
 * getApp, then download1App, then getAppReturnRun. From there the pub screen or checkAuth runs,
 * then the login screen or setTab. Menu, location, back and drawer actions go to the fragment
 * under the pager's current item, and onActivityResult handles child screens by request code.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xml.sax.InputSource;

/**
 * Activity that listens to its own action-bar tabs and acts as the IOnCompleteListener whose
 * onStarting and onComplete switch the loading state shown by the reload item.
 */
public class ActivitySubTab
	extends
		FragmentActivity
	implements
		android.app.ActionBar.TabListener,
		IOnCompleteListener
{
	private ActionBar m_actionBar = null;
	private View m_tabView = null;
	/**
	 * URL last given to setURL, with system=android appended. The worker thread reads it in
	 * getApp, download1App takes an id= value from it, and the refresh and home actions reuse it.
	 */
	private String m_szURL = null;
	/**
	 * Worker thread of the current load. Its runnable clears the field when done, cancelLoad
	 * interrupts it, and getIcons calls checkMe on it between downloads. Only one is tracked, so a
	 * new load replaces the reference.
	 */
	private UPausableThread m_thread = null;
	/**
	 * Parsed application description. It stays null until setXML or download1App parses one, and
	 * setTab then shows a single error tab instead of the app's tabs.
	 */
	private U1App m_u1App = null;
	/**
	 * Icon key from the intent. It is used as a key into UApplication.s_arAppIcons and as the
	 * fallback whenever the parsed app has no icon of its own.
	 */
	private String m_szIcon = null;
	private String m_szName = null;
	private String m_szSubT = null;
	/**
	 * Application id from the intent. When the intent gives none, it is the text between "id=" and
	 * the next "&" of the link.
	 */
	private String m_szID = "";
	private LocationManager m_locationManager = null;
	private LocationListener m_locationListener = null;
	private ProgressDialog m_progressDialog = null;
	/**
	 * True when the parsed app reports a non-zero locate state. It gates the locate item and every
	 * geolocation path.
	 */
	private boolean m_bLocatable = false;
	/**
	 * Set once the user refuses or cancels location. From then on geolocationGet only clears the
	 * location, until the user picks Yes or the network button in the location dialog.
	 */
	private boolean m_bUserCancelledLocation = false;
	private SharedPreferences m_sharedPreferences = null;
	private Runnable m_runnable;
	private Location m_location = null;
	/**
	 * Settings and headers XML resource ids from the intent. Either one above zero enables the
	 * settings entry in the menu or the drawer.
	 */
	private int m_nSettings = 0;
	private int m_nHeaders = 0;
	private boolean m_bLoading = false;
	private MenuItem m_reloadItem = null;
	private MenuItem m_locateItem = null;
	/**
	 * Connection open on the worker thread. It is kept in a field so that cancelLoad, on the UI
	 * thread, can disconnect it and end a blocked read.
	 */
	private HttpURLConnection m_connection = null;
	private MenuItem m_jsexecItem = null;
	private MenuItem m_nodataItem = null;
	private boolean m_bUseAppTitle = true;
	/**
	 * Substitutions written as "from;to". Each one replaces every "from" in a URL with "to" before
	 * loading, e.g. the entity "{x};42" turns "a.php?v={x}" into "a.php?v=42".
	 */
	private String[] m_aszURLEntities = null;
	/**
	 * Local receiver for "MVSURLEntitiesBroadcast". It is registered in onCreate only when extras
	 * exist and unregistered in onDestroy.
	 */
	private BroadcastReceiver m_urlEntitiesBroadcastReceiver = null;
	/**
	 * Style-sheet XML id passed to every list fragment the adapter or the drawer creates.
	 */
	private int m_nStyleSheetsXmlID = -1;
	private boolean m_bChangeSubListTitle = false;
	/**
	 * Current action-bar colour as a string Color.parseColor accepts, such as "#ff3366cc". It is
	 * passed to child screens and fragments.
	 */
	private String m_szActionBarColor = "";
	/**
	 * Colour saved before a drawer item changed the bar colour, so that the earlier one can be put
	 * back afterwards.
	 */
	private String m_szPreviousActionBarColor = "";
	/**
	 * Prefix added in front of every title and subtitle this activity sets on the action bar.
	 */
	private String m_szTitleFrontPadding = "";
	private String m_szVers = null;
	private boolean m_bExportSettingsMenuItem = false;
	private boolean m_bImportSettingsMenuItem = false;
	private boolean m_bResetSettingsMenuItem = false;
	private String m_szExportDefaultFileName = "";
	/**
	 * When true every tab shows its text. When false a tab shows text only if it has no icon.
	 */
	private boolean m_bIconAndTextInTab = true;
	/**
	 * Uses the current tab's text as the action-bar title instead of the screen name.
	 */
	private boolean m_bTextInTabAsTitle = false;
	private DrawerLayout m_drawerLayout = null;
	private ListView m_drawerList = null;
	private String[] m_aszDrawerLabels = null;
	private ActionBarDrawerToggle m_drawerToggle = null;
	private ArrayList<UDrawerItem> m_arDrawerItems = null;
	private UDrawerListAdapter m_drawerAdapter = null;
	/**
	 * Set in onPostCreate. A drawer toggle built after that point must call syncState itself,
	 * because the onPostCreate sync has already run.
	 */
	private boolean m_bAlreadyCreated = false;
	private MenuItem m_searchItem = null;
	private MenuItem m_authenItem = null;
	private MenuItem m_prefsItem = null;
	private MenuItem m_aboutItem = null;
	/**
	 * Position of the checked drawer entry and of each fixed entry (disconnect, settings, rate,
	 * about). A value of -1 means the entry was not added. onDrawerItemSelected compares the
	 * clicked position against these.
	 */
	private int m_nDrawerCheckedID = -1;
	private int m_nAuthDrawerID = -1;
	private int m_nPrefDrawerID = -1;
	private int m_nRateDrawerID = -1;
	private int m_nAbotDrawerID = -1;
	/**
	 * Drawer flags from the intent. Any of them being true selects the drawer layout. download1App
	 * also sets m_bDynaDrawer when the downloaded app has a menu.
	 */
	private boolean m_bAuthDrawer = false;
	private boolean m_bPrefDrawer = false;
	private boolean m_bRateDrawer = false;
	private boolean m_bAbotDrawer = false;
	private boolean m_bDynaDrawer = false;
	/**
	 * Menu items from downloadMenu, with heading items inserted by createHeadings. setTab turns
	 * them into drawer entries.
	 */
	private ArrayList<UItem> m_arMenus = null;
	private boolean m_bEnableNavigation = false;
	private boolean m_bEnableShare = false;
	private String m_szHead = "";
	/**
	 * Set by toggleFullScreen. While set, action items are hidden, navigation stays in standard
	 * mode and paging is off.
	 */
	private boolean m_bFullScreenMode = false;
	private boolean m_bSocialize = false;
	/**
	 * True while the pager shows tabs, false while a swapped-in fragment replaces the first page.
	 * The kept check position, title and subtitle are restored on the way back to tabs.
	 */
	private boolean m_bTabMode = true;
	private int m_nKeptDrawerCheckedID = -1;
	private String m_szKeptTitle = "";
	private String m_szKeptSubTitle = "";
	
	/**
	 * Turns on the fragment-swap paths in drawer and back handling. When false, drawer items open
	 * separate activities through loadItem.
	 */
	private boolean m_bTestFragmentSwap = false;
	/**
	 * When true, the downloaded app XML is stored in preferences under "1app" and read back when a
	 * later download fails.
	 */
	private boolean m_bKeepXML = true;
	
	/**
	 * Adapter and pager are created anew by every setTab. They stay null until the first setTab,
	 * so every caller checks both before use.
	 */
	private SectionsPagerAdapter m_sectionsPagerAdapter;
	private UPageableViewPager m_viewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The plain layout goes first and is replaced below when any drawer flag is set. m_tabView
		// keeps the layout finally chosen, for onConfigurationChanged.
		m_tabView = View.inflate(this, R.layout.activity_sub_tab, null);
		setContentView(m_tabView);
		// Disables HTTP keep-alive for the whole process, so each HttpURLConnection opened here
		// uses a fresh socket.
		System.setProperty("http.keepAlive", "false");
		m_actionBar = getActionBar();
		m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		m_actionBar.setDisplayHomeAsUpEnabled(false);
		// Nothing changes yet, since the menu items are only created later in onCreateOptionsMenu
		// and updateMenuItems skips null items.
		setLoading(false);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras nothing is loaded and the screen stays empty.
		if (bundle != null)
		{
			m_bAuthDrawer = bundle.getBoolean("Auth", m_bAuthDrawer);
			m_bPrefDrawer = bundle.getBoolean("Pref", m_bPrefDrawer);
			m_bRateDrawer = bundle.getBoolean("Rate", m_bRateDrawer);
			m_bAbotDrawer = bundle.getBoolean("Abot", m_bAbotDrawer);
			m_bDynaDrawer = bundle.getBoolean("Dynd", m_bDynaDrawer);
			if (m_bDynaDrawer || m_bAuthDrawer || m_bPrefDrawer || m_bRateDrawer || m_bAbotDrawer)
			{
				m_tabView = View.inflate(this, R.layout.activity_sub_tab_drawer, null);
				setContentView(m_tabView);
			}
			m_bEnableNavigation = bundle.getBoolean("Navi", m_bEnableNavigation);
			m_bEnableShare = bundle.getBoolean("Send", m_bEnableShare);
			m_bSocialize = bundle.getBoolean("Ksoc", m_bSocialize);
			m_bKeepXML = bundle.getBoolean("KXML", m_bKeepXML);
			String szURL = bundle.getString("Link");
			m_szID = bundle.getString("Apid");
			m_szIcon = bundle.getString("Icon");
			// The intent icon is only a key. The bitmap must already be in the shared icon cache,
			// otherwise the default icon stays.
			if (m_szIcon != null && m_szIcon.length() > 0 && UApplication.s_arAppIcons != null)
			{
				Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
				if (bmBitmap != null)
				{
					Drawable drawable = new BitmapDrawable(getResources(), bmBitmap);
					if (drawable != null)
					{
						m_actionBar.setIcon(drawable);
					}
				}
			}
			m_szName = bundle.getString("Name");
			m_szTitleFrontPadding = bundle.getString("TitleFrontPadding", m_szTitleFrontPadding);
			// The subtitle is read only when a name exists, so a subtitle on its own is ignored.
			if (m_szName != null && m_szName.length() > 0)
			{
				m_actionBar.setTitle(m_szTitleFrontPadding + m_szName);
				m_szSubT = bundle.getString("SubT");
				if (m_szSubT != null && m_szSubT.length() > 0)
				{
					m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);
				}
			}
			m_szActionBarColor = bundle.getString("ActionBarColor", m_szActionBarColor);
			if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
			{
				// Color.parseColor throws IllegalArgumentException on an unknown colour string.
				// The error is printed and the default bar colour stays.
				try
				{
					int nColor = Color.parseColor(m_szActionBarColor);
					m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// getInt without a default returns 0 when a key is missing, and 0 means no settings
			// XML here.
			m_nSettings = bundle.getInt("Rxml");
			m_nHeaders = bundle.getInt("Hxml");
			m_bUseAppTitle = bundle.getBoolean("AppT", m_bUseAppTitle);
			m_nStyleSheetsXmlID = bundle.getInt("StyleSheets");
			m_bChangeSubListTitle = bundle.getBoolean("ChangeSubListTitle", m_bChangeSubListTitle);
			m_szVers = bundle.getString("Vers");
			m_bExportSettingsMenuItem = bundle.getBoolean("ExportSettingsMenuItem");
			m_bImportSettingsMenuItem = bundle.getBoolean("ImportSettingsMenuItem");
			m_bResetSettingsMenuItem = bundle.getBoolean("ResetSettingsMenuItem");
			m_szExportDefaultFileName = bundle.getString("ExportSettingsFileName");
			m_bIconAndTextInTab = bundle.getBoolean("IconAndTextInTab", m_bIconAndTextInTab);
			m_bTextInTabAsTitle = bundle.getBoolean("TextInTabAsTitle", m_bTextInTabAsTitle);
			// Entities travel as "URLEntities_count" plus keys "URLEntity0", "URLEntity1" and so
			// on. A count of 0 leaves the array null.
			int nCount = bundle.getInt("URLEntities_count", 0);
			if (nCount > 0)
			{
				m_aszURLEntities = new String[nCount];
				int nIndex;
				for (nIndex = 0; nIndex < nCount; nIndex++)
				{
					m_aszURLEntities[nIndex] = bundle.getString("URLEntity" + nIndex);
				}
			}
			// Refreshes this screen on a local broadcast. A new Name and SubT replace the titles.
			// A new entity list is pushed into every fragment, but only the visible tab reloads at
			// once, while list tabs elsewhere are flagged to reload when checked later. A
			// broadcast with no extras ends the screen with the restart result.
			m_urlEntitiesBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent)
				{
					Bundle urlEntitiesBundle = intent.getExtras();
					if (urlEntitiesBundle != null)
					{
						m_szName = urlEntitiesBundle.getString("Name", m_szName);
						if (m_szName != null && m_szName.length() > 0)
						{
							m_actionBar.setTitle(m_szTitleFrontPadding + m_szName);
							// SubT is read without a default, so a broadcast without it gives null
							// and the old subtitle stays on the bar.
							m_szSubT = urlEntitiesBundle.getString("SubT");
							if (m_szSubT != null && m_szSubT.length() > 0)
							{
								m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);
							}
						}
						int nCount = urlEntitiesBundle.getInt("URLEntities_count", 0);
						if (nCount > 0)
						{
							m_aszURLEntities = new String[nCount];
							int nIndex;
							for (nIndex = 0; nIndex < nCount; nIndex++)
							{
								m_aszURLEntities[nIndex] = urlEntitiesBundle.getString("URLEntity" + nIndex);
							}
							// The fragments hold their own entity array, so each must be told.
							// Reloading every tab at once is avoided by flagging list tabs and
							// reloading only the current page.
							if (m_viewPager != null && m_sectionsPagerAdapter != null)
							{
								int nTab = m_viewPager.getCurrentItem();
								int nTabs = m_sectionsPagerAdapter.getCount();
								Fragment fragment = null;
								int nIndex1;
								for (nIndex1 = 0; nIndex1 < nTabs; ++nIndex1)
								{
									fragment = m_sectionsPagerAdapter.getFragment(nIndex1);
									if (fragment != null)
									{
										if (fragment instanceof FragmentHtmlTab)
										{
											FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
											htmlTabFragment.setURLEntities(m_aszURLEntities);
											if (nTab == nIndex1)
											{
												htmlTabFragment.reloadMe();
											}
										}
										else if (fragment instanceof FragmentListTab)
										{
											FragmentListTab listTabFragment = (FragmentListTab) fragment;
											listTabFragment.setURLEntities(m_aszURLEntities);
											listTabFragment.setCheckForReload(true);
											if (nTab == nIndex1)
											{
												listTabFragment.checkForReload();
											}
										}
									}
								}
							}
						}
						else
						{
							// No new entities. The fragments keep the list they have, but the
							// current tab still reloads and every list tab is flagged.
							if (m_viewPager != null && m_sectionsPagerAdapter != null)
							{
								int nTab = m_viewPager.getCurrentItem();
								int nTabs = m_sectionsPagerAdapter.getCount();
								Fragment fragment = null;
								int nIndex;
								for (nIndex = 0; nIndex < nTabs; ++nIndex)
								{
									fragment = m_sectionsPagerAdapter.getFragment(nIndex);
									if (fragment != null)
									{
										if (fragment instanceof FragmentHtmlTab)
										{
											FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
											if (nTab == nIndex)
											{
												htmlTabFragment.reloadMe();
											}
										}
										else if (fragment instanceof FragmentListTab)
										{
											FragmentListTab listTabFragment = (FragmentListTab) fragment;
											listTabFragment.setCheckForReload(true);
											if (nTab == nIndex)
											{
												listTabFragment.checkForReload();
											}
										}
									}
								}
							}
						}
					}
					else
					{
						finishToRestart();
					}
				}
			};
			LocalBroadcastManager.getInstance(this).registerReceiver(m_urlEntitiesBroadcastReceiver,
				new IntentFilter("MVSURLEntitiesBroadcast"));
			// "XmlR" carries the app XML inline. setXML then parses it and only fetches icons,
			// with no download of the app.
			String szXMLR = bundle.getString("XmlR");
			if (szXMLR != null && szXMLR.length() > 0)
			{
				setXML(szXMLR);
			}
			else
			{
				// Example: a link "x.php?id=42&t=1" gives nPos at "id=", nRef at the following
				// "&", and m_szID "42". An id given as the last parameter, with no "&" after it,
				// is not taken.
				if (m_szID == null || m_szID.isEmpty())
				{
					String szSearch = "id=";
					int nLen = szSearch.length();
					int nPos = szURL.indexOf(szSearch);
					if (-1 < nPos)
					{
						int nRef = szURL.indexOf("&", nPos + nLen);
						if (-1 < nRef)
						{
							m_szID = szURL.substring(nPos + nLen, nRef);
						}
					}
				}
				// download1App and downloadMenu use these preferences for their cached copies, so
				// they must exist before setURL starts the worker.
				if (m_sharedPreferences == null)
				{
					m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				}
				if (m_sharedPreferences != null)
				{
				}
				setURL(szURL);
			}
		}
	}
	
	/**
	 * Rebuilt for the current tab on each page change. The reload item has the id
	 * UApplication.s_nID_MENU_REFRESH (0), which onOptionsItemSelected handles. Disconnect,
	 * settings and about are left out when the drawer already offers them.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Settings are offered when either the settings XML or the headers XML id is positive.
		boolean bSettings = ((m_nSettings > 0 || m_nHeaders > 0) ? true : false);
		boolean bAbout = false;
		boolean bAuthen = false;
		if (m_u1App != null)
		{
			String szAbout = m_u1App.getAbout();
			if (szAbout != null && szAbout.length() > 0)
			{
				bAbout = true;
			}
			String szAuth = m_u1App.getAuthUrl();
			String szLout = m_u1App.getExitUrl();
			// Disconnect needs both a login URL and an exit URL in the app.
			if (szAuth != null && szAuth.length() > 0 && szLout != null && szLout.length() > 0)
			{
				bAuthen = true;
			}
		}
		boolean bHtml = false;
		boolean bSearch = false;
		// Search and locate depend on the type of the current page's fragment. The page-change
		// listener calls invalidateOptionsMenu so this method runs again on each swipe.
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof FragmentHtmlTab)
				{
					bHtml = true;
				}
				else if (fragment instanceof FragmentListTab)
				{
					FragmentListTab listTabFragment = (FragmentListTab) fragment;
					bSearch = listTabFragment.isSearchable();
				}
			}
		}
		if (m_bLocatable && !bHtml)
		{
			// Created hidden and disabled. updateMenuItems and onPrepareOptionsMenu later set its
			// visibility from the drawer and full-screen state.
			m_locateItem = menu.add(UApplication.s_nID_MENU_LIST, UApplication.s_nID_MENU_LOCATE, Menu.NONE,
				getString(R.string.menu_locate));
			m_locateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_locateItem.setIcon(R.drawable.ic_action_location_searching);
			m_locateItem.setVisible(false);
			m_locateItem.setEnabled(false);
		}
		if (bSearch)
		{
			m_searchItem = menu.add(UApplication.s_nID_MENU_LIST, UApplication.s_nID_MENU_SEARCH, Menu.NONE,
				getString(R.string.menu_search));
			m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			m_searchItem.setIcon(R.drawable.ic_action_search);
		}
		// The same item serves as refresh and as stop. Its title and icon follow m_bLoading here,
		// and updateMenuItems switches them later.
		m_reloadItem = menu.add(Menu.NONE, UApplication.s_nID_MENU_REFRESH, Menu.NONE,
			getString(m_bLoading ? R.string.menu_stop : R.string.menu_refresh));
		m_reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m_reloadItem.setIcon(m_bLoading ? R.drawable.ic_action_cancel : R.drawable.ic_action_refresh);
		if (bAuthen && !m_bAuthDrawer)
		{
			m_authenItem = menu.add(Menu.NONE, UApplication.s_nID_MENU_DISCONNECT, Menu.NONE,
				getString(R.string.menu_disconnect));
			m_authenItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			m_authenItem.setIcon(R.drawable.ic_action_logout);
		}
		if (bSettings && !m_bPrefDrawer)
		{
			m_prefsItem = menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS, Menu.NONE,
				getString(R.string.menu_settings));
			m_prefsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			m_prefsItem.setIcon(R.drawable.ic_action_settings);
		}
		if (bAbout && !m_bAbotDrawer)
		{
			m_aboutItem = menu.add(Menu.NONE, UApplication.s_nID_MENU_COPYRIGHT, Menu.NONE,
				getString(R.string.menu_about));
			m_aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			m_aboutItem.setIcon(R.drawable.ic_action_about);
		}
		return true;
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Set before syncState so that a drawer toggle built later by setTab knows it must sync
		// itself.
		m_bAlreadyCreated = true;
		if (m_drawerToggle != null)
		{
			m_drawerToggle.syncState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Sets the layout kept in m_tabView again. This is the plain or drawer layout chosen in
		// onCreate or download1App.
		setContentView(m_tabView);
		// Full screen keeps standard navigation so that the tab bar stays hidden after the change.
		if (m_bFullScreenMode)
		{
			m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		}
		else
		{
			m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		if (m_drawerToggle != null)
		{
			// Pass any configuration change to the drawer toggles
			m_drawerToggle.onConfigurationChanged(newConfig);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bResult = true;
		// When a drawer exists its toggle consumes home presses. Every other id falls through to
		// the switch.
		if (m_drawerToggle == null || !m_drawerToggle.onOptionsItemSelected(item))
		{
			int nId = item.getItemId();
			switch (nId)
			{
			// With an app loaded, refresh goes to the current fragment. A locatable list tab first
			// needs a location, and one is requested when none is known. When setLocation returns
			// true no reloadMe is called. In every other case reloadMe runs.
			case UApplication.s_nID_MENU_REFRESH:
				if (m_u1App != null && m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentListTab)
						{
							FragmentListTab listTabFragment = (FragmentListTab) fragment;
							if (m_bLocatable)
							{
								if (m_location == null)
								{
									geolocationGet();
									return true;
								}
								if (listTabFragment.setLocation(m_location))
								{
									return true;
								}
							}
						}
						if (fragment instanceof ITabFragment)
						{
							ITabFragment iTabFragment = (ITabFragment) fragment;
							iTabFragment.reloadMe();
						}
					}
					return true;
				}
				// Before any app is loaded the item toggles between cancelling the running
				// download and starting it again from m_szURL.
				if (m_bLoading)
				{
					cancelLoad();
				}
				else
				{
					setURL(m_szURL);
				}
				break;
			case UApplication.s_nID_MENU_COPYRIGHT:
				displayAbout();
				break;
			// The cache, history, form-data and cookie actions each apply only when the current
			// page is an HTML tab.
			case UApplication.s_nID_MENU_CACHE:
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentHtmlTab)
						{
							FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
							htmlTabFragment.clearCache();
						}
					}
				}
				break;
			case UApplication.s_nID_MENU_HISTORY:
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentHtmlTab)
						{
							FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
							htmlTabFragment.clearHistory();
						}
					}
				}
				break;
			case UApplication.s_nID_MENU_FORM_DATA:
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentHtmlTab)
						{
							FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
							htmlTabFragment.clearFormData();
						}
					}
				}
				break;
			case UApplication.s_nID_MENU_COOKIES:
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentHtmlTab)
						{
							FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
							htmlTabFragment.clearCookies();
						}
					}
				}
				break;
			case UApplication.s_nID_MENU_DATA:
				clearBrowserData();
				break;
			// Returns at once, so super.onOptionsItemSelected is not called for search.
			case UApplication.s_nID_MENU_SEARCH:
				searchList();
				return true;
			// On a list tab, locate works as a toggle. If location was refused and the list has
			// none, the ask dialog runs again. If location was on, it is turned off, the list's
			// location is cleared and a toast is shown. If it was refused but the list is already
			// located, nothing happens.
			case UApplication.s_nID_MENU_LOCATE:
				if (m_bLocatable && m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof FragmentListTab)
						{
							FragmentListTab listTabFragment = (FragmentListTab) fragment;
							if (!listTabFragment.isLocated() && m_bUserCancelledLocation)
							{
								geolocationAsk();
								return true;
							}
							if (!m_bUserCancelledLocation)
							{
								m_bUserCancelledLocation = true;
								listTabFragment.setLocation(null);
								Toast.makeText(this, getString(R.string.toast_location_disabled),
									Toast.LENGTH_SHORT).show();
							}
							return true;
						}
					}
				}
				return true;
			case UApplication.s_nID_MENU_DISCONNECT:
				disconnect();
				break;
			case UApplication.s_nID_MENU_SETTINGS:
				displaySettings();
				break;
			// Home first cancels a loading tab, then steps back inside the tab. Only when neither
			// applies does the screen finish, returning its URL under "Link".
			case android.R.id.home:
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					int nTab = m_viewPager.getCurrentItem();
					Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
					if (fragment != null)
					{
						if (fragment instanceof ITabFragment)
						{
							ITabFragment iTabFragment = (ITabFragment) fragment;
							if (iTabFragment.isLoading())
							{
								iTabFragment.cancelMe();
								return true;
							}
							if (iTabFragment.canGoBack())
							{
								iTabFragment.goBack();
								// The tab may now be at its first page, so the title and
								// home-as-up state are refreshed for it.
								updateActionTabHomeButton(iTabFragment);
								return true;
							}
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putString("Link", m_szURL);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
				return true;
			default:
				break;
			}
			bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Updates resume only once geolocationRun has created a listener. Both providers are asked
		// with zero minimum time and distance, and the listener removes itself on the first
		// location.
		if (m_locationManager != null && m_locationListener != null)
		{
			m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_locationListener);
			m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_locationListener);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		if (m_locationManager != null && m_locationListener != null)
		{
			// Stops location updates while paused. onResume asks for them again.
			m_locationManager.removeUpdates(m_locationListener);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// cancelLoad disconnects any open connection and interrupts a live worker, so no download
		// keeps running after the activity is gone.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_urlEntitiesBroadcastReceiver);
		if (m_locationManager != null && m_locationListener != null)
		{
			m_locationManager.removeUpdates(m_locationListener);
		}
		cancelLoad();
		super.onDestroy();
	}
	
	public String getActionBarColor()
	{
		return m_szActionBarColor;
	}
	
	public String getTitleFrontPadding()
	{
		return m_szTitleFrontPadding;
	}
	
	/**
	 * Returns the parsed app's icon when it is non-empty, otherwise the intent icon, which can be
	 * null.
	 */
	public String getIcon()
	{
		String icon;
		if (m_u1App != null)
		{
			icon = m_u1App.getIcon();
			if (icon != null && icon.length() > 0)
			{
				return icon;
			}
		}
		icon = m_szIcon;
		return icon;
	}
	
	/**
	 * Ends this screen with RESULT_OK and a "Loop" flag in the result extras for the launching
	 * activity. The URL-entities receiver calls it when a broadcast has no extras.
	 */
	public void finishToRestart()
	{
		Bundle bundle = new Bundle();
		bundle.putBoolean("Loop", true);
		Intent intent = new Intent();
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Without an app or an exit URL it goes straight to the login screen. Otherwise a worker
	 * requests the exit URL with the stored session cookie while a progress dialog shows. The body
	 * is read as an integer, and any reply other than 1, or any exception, shows a failure toast.
	 * In every case disconnectReturnRun then opens the login screen.
	 */
	public void disconnect()
	{
		if (m_u1App == null)
		{
			runOnUiThread(disconnectReturnRun);
		}
		else
		{
			String szConn = m_u1App.getExitUrl();
			if (szConn == null || szConn.length() == 0)
			{
				runOnUiThread(disconnectReturnRun);
			}
			else
			{
				Runnable runnable = new Runnable() {
					@Override
					public void run()
					{
						BufferedReader rd = null;
						OutputStream os = null;
						Integer nCode = -1;
						try
						{
							URL url = new URL(szConn);
							m_connection = (HttpURLConnection) url.openConnection();
							m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
							m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
							// The session cookie is the one saved from the login result in
							// onActivityResult. When none is stored, the request goes without a
							// Cookie header.
							String szCookie = PreferenceManager.getDefaultSharedPreferences(ActivitySubTab.this)
								.getString(UApplication.s_szSESSION_COOKIE, "");
							if (szCookie != null && !szCookie.isEmpty())
							{
								m_connection.setRequestProperty("Cookie", szCookie);
							}
							rd = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));
							String szLine = "";
							StringBuffer strRet = new StringBuffer();
							// Empty lines are dropped, so a body of "1" followed by blank lines
							// still parses as 1.
							while ((szLine = rd.readLine()) != null)
							{
								if (szLine.length() > 0)
								{
									strRet.append(szLine);
								}
							}
							String szRet = strRet.toString();
							try
							{
								// A non-numeric body throws here and nCode stays -1, which leads
								// to the failure toast below.
								nCode = Integer.valueOf(szRet);
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}
							switch (nCode)
							{
							case 1:
								break;
							default:
								runOnUiThread(new Runnable() {
									@Override
									public void run()
									{
										hideProgressBar();
										Toast.makeText(
											ActivitySubTab.this,
											getString(R.string.toast_disconnect_failure),
											Toast.LENGTH_SHORT).show();
									}
								});
								break;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							runOnUiThread(new Runnable() {
								@Override
								public void run()
								{
									hideProgressBar();
									Toast.makeText(
										ActivitySubTab.this,
										getString(R.string.toast_disconnect_failure),
										Toast.LENGTH_SHORT).show();
								}
							});
						}
						finally
						{
							if (os != null)
							{
								try
								{
									os.close();
								}
								catch (Exception e1)
								{
								}
							}
							if (rd != null)
							{
								try
								{
									rd.close();
								}
								catch (Exception e2)
								{
								}
							}
							if (m_connection != null)
							{
								m_connection.disconnect();
							}
							// The field is cleared in finally so that onBackPressed no longer
							// treats a finished worker as a running load.
							m_thread = null;
						}
						// Runs after success and after failure alike, so the login screen opens
						// even when the exit request failed.
						runOnUiThread(disconnectReturnRun);
					}
				};
				m_thread = new UPausableThread(null, runnable);
				m_thread.start();
				// The dialog is not cancelable. hideProgressBar in the failure runnable or in
				// disconnectReturnRun dismisses it.
				m_progressDialog = ProgressDialog.show(
					ActivitySubTab.this,
					"",
					getString(R.string.action_sign_out),
					true);
			}
		}
	}
	
	/**
	 * Starts ActivitySettings with the settings ids, the app id, an icon (the app's, else the
	 * intent's), the bar colour and the export, import and reset options. Keys are renamed for
	 * that screen, e.g. "ExportSettingsMenuItem" becomes "ExportMenuItem". Its result sends
	 * "MVSPrefsUpdateBroadcast" in onActivityResult.
	 */
	public void displaySettings()
	{
		Bundle bundle = new Bundle();
		bundle.putString("Name", m_szTitleFrontPadding + getString(R.string.title_activity_settings));
		bundle.putString("Pref", m_u1App != null ? m_u1App.getID() : m_szID);
		String icon;
		if (m_u1App != null)
		{
			icon = m_u1App.getIcon();
		}
		else
		{
			icon = "";
		}
		if (icon == null || icon.length() == 0)
		{
			icon = m_szIcon;
		}
		if (icon != null && icon.length() > 0)
		{
			bundle.putString("Icon", icon);
		}
		bundle.putInt("Rxml", m_nSettings);
		bundle.putInt("Hxml", m_nHeaders);
		if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
		{
			bundle.putString("ActionBarColor", m_szActionBarColor);
		}
		bundle.putBoolean("ExportMenuItem", m_bExportSettingsMenuItem);
		bundle.putBoolean("ImportMenuItem", m_bImportSettingsMenuItem);
		bundle.putBoolean("ResetMenuItem", m_bResetSettingsMenuItem);
		bundle.putString("ExportFileName", m_szExportDefaultFileName);
		Intent intent = new Intent(this, ActivitySettings.class);
		intent.putExtras(bundle);
		startActivityForResult(intent, UApplication.s_nPRF_ACTIVITY_ID);
	}
	
	/**
	 * Pauses every tab before opening the about page in ActivityWeb, and onActivityResult wakes
	 * the current tab again. The header is padding, then the about title, then the app name (or
	 * the intent name when m_bUseAppTitle is false), then m_szVers with no separator added.
	 * Example: title "About " with name "Demo" and version " 1.2" gives "About Demo 1.2".
	 */
	public void displayAbout()
	{
		if (m_u1App != null)
		{
			String szAbout = m_u1App.getAbout();
			if (szAbout != null && szAbout.length() > 0)
			{
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					Fragment fragment = null;
					int nTabs = m_sectionsPagerAdapter.getCount();
					int nIndex;
					for (nIndex = 0; nIndex < nTabs; ++nIndex)
					{
						fragment = m_sectionsPagerAdapter.getFragment(nIndex);
						if (fragment != null)
						{
							if (fragment instanceof ITabFragment)
							{
								ITabFragment iTabFragment = (ITabFragment) fragment;
								iTabFragment.pauseTab();
							}
						}
					}
				}
				Bundle bundle = new Bundle();
				bundle.putString("Link", szAbout);
				if (m_bUseAppTitle)
				{
					szAbout = m_szTitleFrontPadding + getString(R.string.about_title) + m_u1App.getName();
				}
				else
				{
					szAbout = m_szTitleFrontPadding + getString(R.string.about_title) + m_szName;
				}
				if (m_szVers != null && m_szVers.length() > 0)
				{
					szAbout = szAbout + m_szVers;
				}
				bundle.putString("Head", szAbout);
				String szIcon = m_u1App.getIcon();
				if (szIcon != null && szIcon.length() > 0)
				{
					bundle.putString("Icon", szIcon);
				}
				if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
				{
					bundle.putString("ActionBarColor", m_szActionBarColor);
				}
				Intent intent = new Intent(this, ActivityWeb.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, UApplication.s_nWEB_ACTIVITY_ID);
			}
		}
	}
	
	/**
	 * Returns true only when the pub picture URL is non-empty and ActivityPub was started.
	 * getAppReturnRun then skips checkAuth, which runs instead when ActivityPub returns.
	 */
	public boolean displayPub()
	{
		boolean bResult = false;
		if (m_u1App != null)
		{
			UPicture uPicture = m_u1App.getPub();
			if (uPicture != null)
			{
				String szPict = uPicture.getPictURL();
				if (szPict != null && !szPict.isEmpty())
				{
					if (m_viewPager != null && m_sectionsPagerAdapter != null)
					{
						Fragment fragment = null;
						int nTabs = m_sectionsPagerAdapter.getCount();
						int nIndex;
						for (nIndex = 0; nIndex < nTabs; ++nIndex)
						{
							fragment = m_sectionsPagerAdapter.getFragment(nIndex);
							if (fragment != null)
							{
								if (fragment instanceof ITabFragment)
								{
									ITabFragment iTabFragment = (ITabFragment) fragment;
									iTabFragment.pauseTab();
								}
							}
						}
					}
					String szLink = uPicture.getLinkURL();
					Bundle bundle = new Bundle();
					bundle.putString("Link", szLink);
					bundle.putString("Pict", szPict);
					Intent intent = new Intent(this, ActivityPub.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, UApplication.s_nPUB_ACTIVITY_ID);
					bResult = true;
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Shows four choices, all checked at first, and passes them in order to the current HTML tab's
	 * clearBrowserData. R.array.cache_array must hold exactly four labels to match checkedItems.
	 */
	public void clearBrowserData()
	{
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			final boolean[] checkedItems = { true, true, true, true };
			CharSequence[] aszCache = getResources().getStringArray(R.array.cache_array);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_clear_data));
			builder.setCancelable(true);
			builder.setMultiChoiceItems(aszCache, checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						// The array is shared with the OK handler through the closure. OK is
						// disabled while no choice is checked, so it always clears at least one
						// kind of data.
						checkedItems[which] = isChecked;
						((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(
							checkedItems[0] || checkedItems[1] || checkedItems[2] || checkedItems[3]);
					}
				});
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
					if (m_viewPager != null && m_sectionsPagerAdapter != null)
					{
						int nTab = m_viewPager.getCurrentItem();
						Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
						if (fragment != null)
						{
							if (fragment instanceof FragmentHtmlTab)
							{
								FragmentHtmlTab htmlTabFragment = (FragmentHtmlTab) fragment;
								htmlTabFragment.clearBrowserData(
									checkedItems[0],
									checkedItems[1],
									checkedItems[2],
									checkedItems[3]);
							}
						}
					}
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.setCanceledOnTouchOutside(true);
			alert.show();
		}
	}
	
	/**
	 * True when no location manager exists yet or when both GPS and network providers are off.
	 * geolocationGet uses it to choose between asking and listening.
	 */
	public boolean isLocationDisabled()
	{
		return m_locationManager == null
			|| (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
				!m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}
	
	/**
	 * When GPS is off the user is asked. Yes opens the system location settings, with the result
	 * coming back as s_nGPS_ACTIVITY_ID. The network button, offered only when that provider is
	 * on, locates with it. No, Cancel or dismissing marks location as refused and clears it. When
	 * GPS is on, listening starts at once.
	 */
	public void geolocationAsk()
	{
		if (m_bLocatable)
		{
			if (m_locationManager == null)
			{
				m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			boolean bNetworkAvailable = m_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.dialog_location));
				String szMessage = getString(R.string.dialog_location_gps_activate);
				String szNetwork = getString(R.string.dialog_location_network);
				if (bNetworkAvailable)
				{
					// The "%s" in the use-network text is replaced by the network button's label,
					// so the message names that button.
					String szReplace = getString(R.string.dialog_location_use_network)
						.replaceFirst("%s", szNetwork);
					szMessage += szReplace;
				}
				builder.setMessage(szMessage);
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						m_bUserCancelledLocation = false;
						Intent intent = new Intent(
							android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						startActivityForResult(intent, UApplication.s_nGPS_ACTIVITY_ID);
					}
				});
				// The negative button reads Cancel when the network choice exists and No
				// otherwise. Both stop updates and refuse location.
				builder.setNegativeButton(bNetworkAvailable ? getString(R.string.cancel)
					: getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							if (m_locationManager != null && m_locationListener != null)
							{
								m_locationManager.removeUpdates(m_locationListener);
							}
							if (!m_bUserCancelledLocation)
							{
								m_bUserCancelledLocation = true;
								setLocation(null);
							}
						}
					});
				if (bNetworkAvailable)
				{
					builder.setNeutralButton(szNetwork, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							m_bUserCancelledLocation = false;
							geolocationGet();
						}
					});
				}
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
						if (!m_bUserCancelledLocation)
						{
							m_bUserCancelledLocation = true;
							setLocation(null);
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.setCanceledOnTouchOutside(true);
				alert.show();
			}
			else
			{
				m_bUserCancelledLocation = false;
				geolocationRun();
				// The location is cleared right after listening starts, so the list has no stale
				// location until onLocationChanged delivers a new one.
				setLocation(null);
			}
		}
	}
	
	/**
	 * Clears the location when locating is off or refused. Otherwise it asks when both providers
	 * are off and listens when at least one is on.
	 */
	public void geolocationGet()
	{
		if (!m_bLocatable || m_bUserCancelledLocation)
		{
			setLocation(null);
		}
		else
		{
			if (isLocationDisabled() && !m_bUserCancelledLocation)
			{
				geolocationAsk();
			}
			else
			{
				geolocationRun();
			}
		}
	}
	
	/**
	 * Listens on both providers and shows a cancelable progress dialog. The first location removes
	 * the listener, dismisses the dialog and goes to setLocation. The cancel button and back both
	 * go through geolocationNot. m_locationManager is set on every path into here, because
	 * isLocationDisabled returns true for a null manager and geolocationAsk creates it first.
	 */
	public void geolocationRun()
	{
		if (m_locationListener == null)
		{
			// The listener is created once and reused, so onResume, onPause and onDestroy always
			// refer to the same object.
			m_locationListener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location)
				{
					if (m_locationManager != null)
					{
						m_locationManager.removeUpdates(m_locationListener);
					}
					hideProgressBar();
					setLocation(location);
				}
				
				@Override
				public void onStatusChanged(String provider, int status, Bundle extras)
				{
				}
				
				@Override
				public void onProviderEnabled(String provider)
				{
				}
				
				@Override
				public void onProviderDisabled(String provider)
				{
				}
			};
		}
		m_locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, m_locationListener);
		m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, m_locationListener);
		m_progressDialog = new ProgressDialog(this);
		m_progressDialog.setMessage(getString(R.string.dialog_location_progress));
		m_progressDialog.setCancelable(true);
		m_progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
			getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					geolocationNot();
				}
			});
		m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				geolocationNot();
			}
		});
		m_progressDialog.show();
	}
	
	/**
	 * Stops updates and drops the dialog reference without dismissing it, since the cancel that
	 * led here has already closed it. Then it clears the location.
	 */
	public void geolocationNot()
	{
		if (m_locationManager != null)
		{
			m_locationManager.removeUpdates(m_locationListener);
		}
		m_progressDialog = null;
		setLocation(null);
	}
	
	/**
	 * Null-aware equality: two null providers count as the same.
	 */
	public boolean isSameProvider(String provider1, String provider2)
	{
		return provider1 == null ? provider2 == null : provider1.equals(provider2);
	}
	
	/**
	 * Accepts a location when there is no current one or when it is more than s_nTWO_MINUTES
	 * newer, and rejects one more than that older. Within that window it accepts a more accurate
	 * location, a newer one that is not less accurate, or a newer one from the same provider at
	 * most 200 metres less accurate. Example: newer, same provider, 250 m against 100 m gives a
	 * delta of 150 and is accepted. At 350 m the delta is 300 and it is rejected.
	 */
	public boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		boolean bResult;
		if (currentBestLocation == null)
		{
			bResult = true;
		}
		else
		{
			long lTimeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = lTimeDelta > UApplication.s_nTWO_MINUTES;
			boolean isSignificantlyOlder = lTimeDelta < -UApplication.s_nTWO_MINUTES;
			boolean isNewer = lTimeDelta > 0;
			if (isSignificantlyNewer)
			{
				bResult = true;
			}
			else if (isSignificantlyOlder)
			{
				bResult = false;
			}
			else
			{
				// Accuracy is a float radius in metres. The cast truncates the difference toward
				// zero, so a gap under one metre counts as equal.
				int nAccuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = nAccuracyDelta > 0;
				boolean isMoreAccurate = nAccuracyDelta < 0;
				boolean isSignificantlyLessAccurate = nAccuracyDelta > 200;
				boolean isFromSameProvider = isSameProvider(
					location.getProvider(),
					currentBestLocation.getProvider());
				if (isMoreAccurate)
				{
					bResult = true;
				}
				else if (isNewer && !isLessAccurate)
				{
					bResult = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				{
					bResult = true;
				}
				else
				{
					bResult = false;
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Keeps the location for tabs selected later and gives it to the current list tab. Null always
	 * passes through, to clear it. A location passes only when isBetterLocation prefers it over
	 * the one the list already has.
	 */
	public void setLocation(Location location)
	{
		m_location = location;
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof FragmentListTab)
				{
					FragmentListTab listTabFragment = (FragmentListTab) fragment;
					if (location == null || isBetterLocation(location, listTabFragment.getLocation()))
					{
						listTabFragment.setLocation(location);
					}
				}
			}
		}
	}
	
	/**
	 * Back resolves in this order: close an open drawer, cancel a running worker load, return from
	 * a swapped-in fragment to the tabs, cancel a loading tab, step back inside the tab, and only
	 * then leave the screen.
	 */
	@Override
	public void onBackPressed()
	{
		boolean bDrawerOpen = m_drawerLayout != null && m_drawerList != null && m_drawerLayout.isDrawerOpen(m_drawerList);
		if (bDrawerOpen)
		{
			m_drawerLayout.closeDrawer(m_drawerList);
		}
		else
		{
			if (m_thread != null && m_thread.isAlive())
			{
				cancelLoad();
			}
			else
			{
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					if (m_bTestFragmentSwap && !m_bTabMode)
					{
						m_bTabMode = true;
						if (m_actionBar != null)
						{
							m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
						}
						// Passing null removes the fragment placed over the first page, and the
						// title, subtitle, checked entry and colour saved before the swap come
						// back.
						m_sectionsPagerAdapter.replaceTab(0, null);
						m_viewPager.setPagingEnabled(true);
						m_nDrawerCheckedID = m_nKeptDrawerCheckedID;
						m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
						if (m_actionBar != null)
						{
							if (!m_szPreviousActionBarColor.isEmpty())
							{
								int nColor = Color.parseColor(m_szPreviousActionBarColor);
								m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
								m_szActionBarColor = m_szPreviousActionBarColor;
							}
							m_actionBar.setTitle(m_szKeptTitle);
							m_actionBar.setSubtitle(m_szKeptSubTitle);
						}
					}
					else
					{
						int nTab = m_viewPager.getCurrentItem();
						Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
						if (fragment != null)
						{
							if (fragment instanceof ITabFragment)
							{
								ITabFragment iTabFragment = (ITabFragment) fragment;
								if (iTabFragment.isLoading())
								{
									iTabFragment.cancelMe();
								}
								else if (iTabFragment.canGoBack())
								{
									iTabFragment.goBack();
									updateActionTabHomeButton(iTabFragment);
								}
								else
								{
									super.onBackPressed();
								}
							}
							else
							{
								super.onBackPressed();
							}
						}
						else
						{
							super.onBackPressed();
						}
					}
				}
				else
				{
					super.onBackPressed();
				}
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Hides every created item while the drawer is open. Items never created stay null and are
		// skipped.
		if (m_drawerLayout != null && m_drawerList != null)
		{
			boolean bDrawerOpen = m_drawerLayout.isDrawerOpen(m_drawerList);
			if (m_reloadItem != null)
			{
				m_reloadItem.setVisible(!bDrawerOpen);
			}
			if (m_locateItem != null)
			{
				m_locateItem.setVisible(!bDrawerOpen);
			}
			if (m_searchItem != null)
			{
				m_searchItem.setVisible(!bDrawerOpen);
			}
			if (m_authenItem != null)
			{
				m_authenItem.setVisible(!bDrawerOpen);
			}
			if (m_prefsItem != null)
			{
				m_prefsItem.setVisible(!bDrawerOpen);
			}
			if (m_aboutItem != null)
			{
				m_aboutItem.setVisible(bDrawerOpen ? false : true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Resets the loading state, disconnects any open connection so a blocked read fails, and
	 * interrupts a live worker. The worker's own catch and finally blocks then run on its thread.
	 */
	public void cancelLoad()
	{
		setLoading(false);
		if (m_connection != null)
		{
			m_connection.disconnect();
		}
		if (m_thread != null && m_thread.isAlive())
		{
			m_thread.interrupt();
			m_thread = null;
		}
	}
	
	public void searchList()
	{
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof FragmentListTab)
				{
					FragmentListTab listTabFragment = (FragmentListTab) fragment;
					listTabFragment.prepareSearch();
				}
			}
		}
	}
	
	/**
	 * Called with the text saved under "RESEARCH" after the find screen returns. Only a list tab
	 * under the pager receives it.
	 */
	public void searchString(String szSearch)
	{
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof FragmentListTab)
				{
					FragmentListTab listTabFragment = (FragmentListTab) fragment;
					listTabFragment.searchString(szSearch);
				}
			}
		}
	}
	
	/**
	 * Posts the refresh to the UI thread with no sender, so fragments can ask for it from a worker
	 * thread.
	 */
	public void updateActionTabHomeButtonThreadSafe()
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				updateActionTabHomeButton(null);
			}
		});
	}
	
	/**
	 * Refreshes the title and home-as-up state for the current tab. A sender other than the
	 * current tab is ignored, so a tab out of view cannot change the bar. With
	 * m_bChangeSubListTitle, a list tab that can go back shows its sub-list title. Otherwise the
	 * tab text or the screen name is used. Home-as-up follows canGoBack only when there is no
	 * drawer, since the drawer toggle owns the home button.
	 */
	public void updateActionTabHomeButton(ITabFragment iTabFragmentSender)
	{
		if (m_actionBar != null && m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof ITabFragment)
				{
					boolean bCanGoBack;
					ITabFragment iTabFragment = (ITabFragment) fragment;
					if (iTabFragmentSender != null && iTabFragmentSender != iTabFragment)
					{
						return;
					}
					bCanGoBack = iTabFragment.canGoBack();
					if (m_bChangeSubListTitle)
					{
						if (iTabFragment instanceof FragmentListTab)
						{
							FragmentListTab listTabFragment = (FragmentListTab) iTabFragment;
							String szName = listTabFragment.getSubListTitle();
							if (bCanGoBack && szName != null && szName.length() > 0)
							{
								m_actionBar.setTitle(m_szTitleFrontPadding + szName);
							}
							else
							{
								if (m_bTextInTabAsTitle)
								{
									String szText = m_szTitleFrontPadding
										+ m_sectionsPagerAdapter.getPageTitle(nTab);
									m_actionBar.setTitle(szText);
								}
								else
								{
									if (m_szName != null && m_szName.length() > 0)
									{
										m_actionBar.setTitle(m_szTitleFrontPadding + m_szName);
									}
								}
							}
						}
						else
						{
							if (m_bTextInTabAsTitle)
							{
								String szText = m_szTitleFrontPadding + m_sectionsPagerAdapter.getPageTitle(nTab);
								m_actionBar.setTitle(szText);
							}
							else
							{
								if (m_szName != null && m_szName.length() > 0)
								{
									m_actionBar.setTitle(m_szTitleFrontPadding + m_szName);
								}
							}
						}
					}
					else
					{
						if (m_bTextInTabAsTitle)
						{
							String szText = m_szTitleFrontPadding + m_sectionsPagerAdapter.getPageTitle(nTab);
							m_actionBar.setTitle(szText);
						}
					}
					if (m_drawerLayout == null && m_drawerToggle == null && m_drawerList == null)
					{
						m_actionBar.setDisplayHomeAsUpEnabled(bCanGoBack);
						m_actionBar.setHomeButtonEnabled(bCanGoBack);
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the pager in step with the tab bar. A list tab gets the shared location when locating
	 * is on, and a location is requested when none is known. When locating is off, the list
	 * instead checks whether it needs a reload.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
		int nTab = tab.getPosition();
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			m_viewPager.setCurrentItem(nTab);
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof ITabFragment)
				{
					ITabFragment iTabFragment = (ITabFragment) fragment;
					iTabFragment.canGoBack();
				}
				if (fragment instanceof FragmentListTab)
				{
					FragmentListTab listTabFragment = (FragmentListTab) fragment;
					if (m_bLocatable)
					{
						if (m_location == null)
						{
							geolocationGet();
						}
						else
						{
							listTabFragment.setLocation(m_location);
						}
					}
					else
					{
						listTabFragment.checkForReload();
					}
				}
			}
		}
		updateActionTabHomeButton(null);
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction)
	{
	}
	
	/**
	 * Loading code calls these around a load so that the reload item turns into stop and back
	 * again.
	 */
	@Override
	public void onStarting()
	{
		m_bLoading = true;
		updateMenuItems();
	}
	
	@Override
	public void onComplete()
	{
		m_bLoading = false;
		updateMenuItems();
	}
	
	public boolean isLoading()
	{
		return m_bLoading;
	}
	
	public void setLoading(boolean bLoading)
	{
		m_bLoading = bLoading;
		updateMenuItems();
	}
	
	/**
	 * Parses XML handed over by the intent on the UI thread, then fetches the menu and icons on a
	 * worker, and getAppReturnRun continues on the UI thread. A parse error is printed and leaves
	 * m_u1App null, so nothing further happens.
	 */
	public void setXML(String szXML)
	{
		if (szXML != null && szXML.length() != 0)
		{
			try
			{
				U1AppSAXParser u1AppSAXParser = new U1AppSAXParser();
				InputSource source = new InputSource();
				// SAX uses the encoding of an InputSource only for byte streams. A character
				// stream like this StringReader is read as it is.
				source.setEncoding("UTF-8");
				source.setCharacterStream(new StringReader(szXML));
				m_u1App = u1AppSAXParser.parse(source);
				m_bLocatable = m_u1App != null && m_u1App.getLocateState() != 0;
				if (m_u1App != null)
				{
					m_runnable = new Runnable() {
						@Override
						public void run()
						{
							getIcons();
							m_thread = null;
							runOnUiThread(getAppReturnRun);
						}
					};
					m_thread = new UPausableThread(null, m_runnable);
					m_thread.start();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Adds system=android, with "?" or "&" as needed, and stores the result in m_szURL. A decoded
	 * copy with entities substituted then goes through UApplication.checkURL. A reply of
	 * "error;title;label" shows a toast. Any other non-empty reply clears the tabs, sets the
	 * loading state and starts getApp on a worker. Example: "a.php?id=7" becomes
	 * "a.php?id=7&system=android".
	 */
	public void setURL(String szURL)
	{
		if (szURL == null || szURL.length() == 0)
		{
		}
		else
		{
			if (!szURL.contains("system=android"))
			{
				if (!szURL.contains("?"))
				{
					szURL += "?system=android";
				}
				else
				{
					szURL += "&system=android";
				}
			}
			m_szURL = szURL;
			// An encoded "%23" becomes "#", so "page%23top" turns into "page#top". Html.fromHtml
			// then turns entities such as "&amp;" back into characters.
			szURL = m_szURL.replace("%23", "#");
			szURL = Html.fromHtml(szURL).toString();
			if (m_aszURLEntities != null)
			{
				for (String szURLEntity : m_aszURLEntities)
				{
					if (szURLEntity != null && szURLEntity.length() > 0)
					{
						// The limit of -1 keeps a trailing empty field. "x;" then gives two parts
						// and is skipped for its empty replacement, and any fields after the
						// second are ignored.
						String[] aszEntity = szURLEntity.split(";", -1);
						if (aszEntity.length > 1 && aszEntity[0] != null && aszEntity[0].length() > 0)
						{
							if (aszEntity[1] != null && aszEntity[1].length() > 0)
							{
								szURL = szURL.replace(aszEntity[0], aszEntity[1]);
							}
						}
					}
				}
			}
			szURL = UApplication.checkURL(this, szURL);
			if (szURL == null || szURL.length() == 0)
			{
			}
			else
			{
				if (szURL.startsWith("error"))
				{
					// Only a reply with exactly three ";"-separated parts is shown. Other error
					// replies are dropped without a message.
					String[] aszStrings = szURL.split(";");
					if (3 == aszStrings.length)
					{
						String szTitle = aszStrings[1];
						String szLabel = aszStrings[2];
						String szError = "<html><body><p><H3>" + szTitle + "</H3></p><p>" + szLabel
							+ "</p></body></html>";
						Toast.makeText(this, Html.fromHtml(szError), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					// Tabs are cleared before loading, so a failed download leaves an empty bar
					// until setTab builds the error tab.
					m_actionBar.removeAllTabs();
					if (m_sectionsPagerAdapter != null)
					{
						m_sectionsPagerAdapter.removeAllTabs();
					}
					setLoading(true);
					m_runnable = new Runnable() {
						@Override
						public void run()
						{
							getApp();
							m_thread = null;
						}
					};
					m_thread = new UPausableThread(null, m_runnable);
					m_thread.start();
				}
			}
		}
	}
	
	/**
	 * Runs on the worker thread. m_szURL holds the undecoded URL, so the decode, entity and
	 * checkURL steps of setURL are repeated here before downloading. A false return shows a
	 * no-connection alert whose OK builds the tabs. An exception builds the error tab carrying its
	 * details. Success posts getAppReturnRun.
	 */
	private void getApp()
	{
		if (m_szURL == null || m_szURL.length() == 0)
		{
			return;
		}
		Runnable errorRun = null;
		String szURL = m_szURL.replace("%23", "#");
		szURL = Html.fromHtml(szURL).toString();
		if (m_aszURLEntities != null)
		{
			for (String szURLEntity : m_aszURLEntities)
			{
				if (szURLEntity != null && szURLEntity.length() > 0)
				{
					String[] aszEntity = szURLEntity.split(";", -1);
					if (aszEntity.length > 1 && aszEntity[0] != null && aszEntity[0].length() > 0)
					{
						if (aszEntity[1] != null && aszEntity[1].length() > 0)
						{
							szURL = szURL.replace(aszEntity[0], aszEntity[1]);
						}
					}
				}
			}
		}
		szURL = UApplication.checkURL(this, szURL);
		if (szURL == null || szURL.length() == 0)
		{
		}
		else
		{
			if (szURL.startsWith("error"))
			{
				String[] aszStrings = szURL.split(";");
				if (3 == aszStrings.length)
				{
					String szTitle = aszStrings[1];
					String szLabel = aszStrings[2];
					final String szError = "<html><body><p><H3>" + szTitle + "</H3></p><p>" + szLabel
						+ "</p></body></html>";
					runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Toast.makeText(ActivitySubTab.this, Html.fromHtml(szError), Toast.LENGTH_LONG)
								.show();
						}
					});
				}
			}
			else
			{
				try
				{
					// download1App returns false both when no XML could be read and when the app
					// came from the cached copy.
					if (download1App(szURL) == false)
					{
						errorRun = new Runnable() {
							@Override
							public void run()
							{
								setLoading(false);
								android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
									ActivitySubTab.this);
								builder.setIcon(android.R.drawable.ic_dialog_alert);
								builder.setMessage(getString(R.string.no_connection));
								builder.setCancelable(false);
								builder.setPositiveButton(
									getString(R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{
											dialog.dismiss();
											setTab(null);
										}
									});
								android.app.AlertDialog alert = builder.create();
								alert.show();
							}
						};
					}
				}
				catch (Exception e)
				{
					// The exception is kept for setTab, which attaches it to the error tab so that
					// a click can show its stack trace.
					e.printStackTrace();
					final Exception exception = e;
					errorRun = new Runnable() {
						@Override
						public void run()
						{
							setLoading(false);
							setTab(exception);
						}
					};
				}
				if (errorRun != null)
				{
					runOnUiThread(errorRun);
				}
				else
				{
					runOnUiThread(getAppReturnRun);
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread after disconnect. It dismisses the progress dialog and opens the login
	 * screen with "Show" set and the same extras as checkAuth. Without an app or a login URL it
	 * only dismisses the dialog.
	 */
	private Runnable disconnectReturnRun = new Runnable() {
		@Override
		public void run()
		{
			hideProgressBar();
			if (m_u1App != null)
			{
				String szAuth = m_u1App.getAuthUrl();
				if (szAuth != null && szAuth.length() != 0)
				{
					Bundle bundle = new Bundle();
					bundle.putString("Link", szAuth);
					bundle.putString("Name", m_u1App.getName());
					bundle.putString("Pref", m_u1App.getID());
					bundle.putString("Type", m_u1App.getChiffre());
					bundle.putString("Crea", m_u1App.getCreaUrl());
					String szIcon = m_u1App.getIcon();
					if (szIcon == null || szIcon.length() == 0)
					{
						szIcon = m_szIcon;
					}
					if (szIcon != null && szIcon.length() > 0)
					{
						bundle.putString("Icon", szIcon);
					}
					if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
					{
						bundle.putString("ActionBarColor", m_szActionBarColor);
					}
					bundle.putBoolean("Show", true);
					String szAuto = m_u1App.getExitUrl();
					bundle.putBoolean("Auto", szAuto != null && szAuto.length() > 0);
					Intent intent = new Intent(ActivitySubTab.this, ActivityLogin.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, UApplication.s_nLOG_ACTIVITY_ID);
				}
			}
		}
	};
	
	/**
	 * Ends a load on the UI thread. The pub screen comes first when the app has one. Otherwise
	 * checkAuth runs at once, and when ActivityPub returns, onActivityResult calls checkAuth.
	 */
	private Runnable getAppReturnRun = new Runnable() {
		@Override
		public void run()
		{
			setLoading(false);
			if (m_u1App != null)
			{
				if (!m_u1App.hasPub() || !displayPub())
				{
					checkAuth();
				}
			}
		}
	};
	
	/**
	 * Reads the app XML into memory, caches it under "1app" when m_bKeepXML is set, and falls back
	 * on that cache when the download throws. The parsed app goes to m_u1App, and a parse error is
	 * rethrown to getApp. Returns true only for a fresh download. A cached copy still sets m_u1App
	 * and fetches the menu, but returns false, so getApp shows the no-connection alert.
	 */
	private boolean download1App(String szURL)
		throws Exception
	{
		boolean bResult = false;
		URL url = null;
		// A malformed URL throws here, outside the try, and goes to getApp's catch.
		url = new URL(szURL);
		String szXML = "";
		InputStream inputStream = null;
		try
		{
			m_connection = (HttpURLConnection) url.openConnection();
			m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
			m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
			inputStream = m_connection.getInputStream();
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = inputStream.read(b)) != -1;)
			{
				byteStream.write(b, 0, n);
			}
			inputStream.close();
			// The whole body is decoded at once, with the platform default charset, so that no
			// character is cut between two chunks.
			szXML = byteStream.toString();
			// Only a non-empty body is cached, so an empty reply keeps the earlier copy for the
			// next failure.
			if (m_sharedPreferences != null && szXML != null && !szXML.isEmpty() && m_bKeepXML)
			{
				SharedPreferences.Editor editor = m_sharedPreferences.edit();
				if (editor != null)
				{
					editor.putString("1app", szXML);
					editor.commit();
				}
			}
			bResult = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (m_sharedPreferences != null && m_bKeepXML)
			{
				szXML = m_sharedPreferences.getString("1app", "");
			}
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception e1)
				{
				}
			}
			if (m_connection != null)
			{
				m_connection.disconnect();
			}
		}
		// With neither a download nor a cached copy nothing is parsed and m_u1App keeps its
		// earlier value.
		if (szXML == null || szXML.isEmpty())
		{
			return false;
		}
		try
		{
			U1AppSAXParser u1AppSAXParser = new U1AppSAXParser();
			InputSource inputSource = new InputSource();
			inputSource.setEncoding("UTF-8");
			inputSource.setCharacterStream(new StringReader(szXML));
			m_u1App = u1AppSAXParser.parse(inputSource);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		m_bLocatable = m_u1App != null && m_u1App.getLocateState() != 0;
		if (m_u1App != null)
		{
			// An app with a menu switches to the drawer layout even when the intent asked for no
			// drawer. The view swap has to run on the UI thread, and setTab later looks up the
			// drawer views in it.
			if (m_u1App.hasMenu() && !m_bDynaDrawer && !m_bAuthDrawer && !m_bPrefDrawer && !m_bRateDrawer
				&& !m_bAbotDrawer)
			{
				m_bDynaDrawer = true;
				runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						m_tabView = View.inflate(ActivitySubTab.this,
							R.layout.activity_sub_tab_drawer,
							null);
						setContentView(m_tabView);
					}
				});
			}
			String szID = m_u1App.getID();
			// Same id fallback as onCreate, but on m_szURL, which now ends with the appended
			// parameter. "a.php?id=7" became "a.php?id=7&system=android", so the "&" after the id
			// exists and the id is "7".
			if (szID == null || szID.length() == 0)
			{
				String szSearch = "id=";
				int nLen = szSearch.length();
				int nPos = m_szURL.indexOf(szSearch);
				if (-1 < nPos)
				{
					int nRef = m_szURL.indexOf("&", nPos + nLen);
					if (-1 < nRef)
					{
						szID = m_szURL.substring(nPos + nLen, nRef);
						m_u1App.setID(szID);
					}
				}
			}
			if (m_sharedPreferences == null)
			{
				m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			}
			if (m_sharedPreferences != null)
			{
			}
			if (!bResult)
			{
				// Loaded from the cached copy: report the failed download
				if (m_u1App.hasMenu())
				{
					downloadMenu();
				}
				return false;
			}
			else
			{
				// Icons are fetched only after a fresh download. With a cached copy the tabs keep
				// whatever icons they already had.
				getIcons();
			}
		}
		return true;
	}
	
	/**
	 * Fetches the menu, the app icon, then each non-void tab's icon, calling checkMe on the
	 * current worker around each download. An exception in the first block skips ahead to the tab
	 * icons. An exception in the loop stops the remaining tabs. Tab icons are stored in the U1Tab
	 * objects that setTab reads.
	 */
	private void getIcons()
	{
		if (m_u1App != null)
		{
			try
			{
				if (m_u1App.hasMenu())
				{
					downloadMenu();
				}
				if (m_thread != null)
				{
					m_thread.checkMe();
				}
				downloadIcon(null);
				if (m_thread != null)
				{
					m_thread.checkMe();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			int nIndex = 0;
			int nTabs = m_u1App.getTabCount();
			if (nTabs != 0)
			{
				for (nIndex = 0; nIndex < nTabs; nIndex++)
				{
					try
					{
						U1Tab u1Tab = m_u1App.getTab(nIndex);
						if (u1Tab != null)
						{
							if (U1Tab.s_nTAB_TYPE_VOID < u1Tab.getType())
							{
								if (m_thread != null)
								{
									m_thread.checkMe();
								}
								downloadIcon(u1Tab);
								if (m_thread != null)
								{
									m_thread.checkMe();
								}
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Follows the download-and-cache pattern of download1App under the "menu" key, without the
	 * m_bKeepXML condition. The XML is parsed by UItemSAXParser and regrouped by createHeadings
	 * into m_arMenus. Returns false on a malformed URL, on empty text or on a parse error, and
	 * m_arMenus then stays as it was.
	 */
	private boolean downloadMenu()
	{
		boolean bResult = false;
		if (m_u1App != null)
		{
			if (m_u1App.hasMenu())
			{
				String szMenu = m_u1App.getMenu();
				URL url = null;
				try
				{
					url = new URL(szMenu);
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					return false;
				}
				InputStream inputStream = null;
				String szXML = "";
				try
				{
					m_connection = (HttpURLConnection) url.openConnection();
					m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
					m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
					inputStream = m_connection.getInputStream();
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					for (int n; (n = inputStream.read(b)) != -1;)
					{
						byteStream.write(b, 0, n);
					}
					szXML = byteStream.toString();
					if (m_sharedPreferences != null && szXML != null && !szXML.isEmpty())
					{
						SharedPreferences.Editor editor = m_sharedPreferences.edit();
						if (editor != null)
						{
							editor.putString("menu", szXML);
							editor.commit();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					if (m_sharedPreferences != null)
					{
						szXML = m_sharedPreferences.getString("menu", "");
					}
				}
				finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e1)
						{
						}
					}
					if (m_connection != null)
					{
						m_connection.disconnect();
					}
				}
				if (szXML == null || szXML.isEmpty())
				{
					bResult = false;
				}
				else
				{
					try
					{
						UItemSAXParser uItemSAXParser = new UItemSAXParser();
						ArrayList<UItem> arMenus = uItemSAXParser
							.parse(new ByteArrayInputStream(szXML.getBytes()));
						m_arMenus = createHeadings(arMenus);
						bResult = true;
					}
					catch (Exception e)
					{
						e.printStackTrace();
						bResult = false;
					}
				}
			}
		}
		return bResult;
	}
	
	/**
	 * With a null tab it sets the action-bar icon. When the app icon is missing or not http, a
	 * cached bitmap for the intent icon is used if present. Otherwise an http icon is downloaded,
	 * cached in s_arAppIcons under its icon string and set on the UI thread. With a tab, the tab's
	 * icon is downloaded into the tab. Strings not starting with "http" are never fetched and give
	 * false.
	 */
	private boolean downloadIcon(U1Tab u1Tab)
	{
		String szIcon = null;
		boolean bResult = false;
		if (u1Tab == null)
		{
			if (m_u1App != null)
			{
				szIcon = m_u1App.getIcon();
			}
			// Fall back on the icon given by the caller, already cached when possible
			if ((szIcon == null || szIcon.length() == 0 || !szIcon.startsWith("http"))
				&& m_szIcon != null && !m_szIcon.isEmpty())
			{
				szIcon = m_szIcon;
				if (UApplication.s_arAppIcons != null)
				{
					Bitmap bmBitmap = UApplication.s_arAppIcons.get(szIcon);
					if (bmBitmap != null)
					{
						final Drawable drawable = new BitmapDrawable(getResources(), bmBitmap);
						Runnable iconChanger = new Runnable() {
							public void run()
							{
								if (m_actionBar != null)
								{
									m_actionBar.setIcon(drawable);
								}
							}
						};
						runOnUiThread(iconChanger);
						return true;
					}
				}
			}
		}
		else
		{
			szIcon = u1Tab.getIconString();
		}
		if (szIcon != null && szIcon.length() != 0)
		{
			if (szIcon.startsWith("http"))
			{
				URL url = null;
				try
				{
					if (!szIcon.contains("system=android"))
					{
						if (-1 == szIcon.lastIndexOf("?"))
						{
							url = new URL(szIcon + "?system=android");
						}
						else
						{
							url = new URL(szIcon + "&system=android");
						}
					}
					else
					{
						url = new URL(szIcon);
					}
				}
				catch (MalformedURLException e)
				{
					e.printStackTrace();
					return false;
				}
				InputStream inputStream = null;
				try
				{
					m_connection = (HttpURLConnection) url.openConnection();
					m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
					m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
					inputStream = m_connection.getInputStream();
					// decodeStream returns null for data it cannot decode, which gives false and
					// leaves the old icon.
					Bitmap bmBitmap = BitmapFactory.decodeStream(inputStream);
					if (bmBitmap == null)
					{
						bResult = false;
					}
					else
					{
						if (u1Tab == null)
						{
							final Drawable drawable;
							if (bmBitmap != null)
							{
								if (UApplication.s_arAppIcons != null)
								{
									UApplication.s_arAppIcons.put(szIcon, bmBitmap);
								}
								drawable = new BitmapDrawable(getResources(), bmBitmap);
								Runnable iconChanger = new Runnable() {
									public void run()
									{
										if (m_actionBar != null)
										{
											m_actionBar.setIcon(drawable);
										}
									}
								};
								runOnUiThread(iconChanger);
							}
						}
						else
						{
							u1Tab.setIcon(bmBitmap);
						}
						bResult = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					bResult = false;
				}
				finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e1)
						{
						}
					}
					if (m_connection != null)
					{
						m_connection.disconnect();
					}
				}
			}
		}
		return bResult;
	}
	
	/**
	 * Groups items by section title. Each distinct non-empty title, in order of first appearance,
	 * gets a heading item with HC set to its item count, followed by its items. Untitled items
	 * come last, under a default heading only when other sections exist. Example: A(s1), B(""),
	 * C(s2), D(s1) gives head s1 (HC 2), A, D, head s2 (HC 1), C, default head, B. That default
	 * head's HC is the size of the list built so far, 5. Section titles must be non-null.
	 */
	public ArrayList<UItem> createHeadings(ArrayList<UItem> arItems)
	{
		ArrayList<UItem> allItemList;
		if (arItems == null || (arItems != null && arItems.size() <= 0))
		{
			allItemList = arItems;
		}
		else
		{
			int nSize = arItems.size();
			if (nSize <= 0)
			{
				allItemList = arItems;
			}
			else
			{
				ArrayList<String> arSections = new ArrayList<String>();
				allItemList = new ArrayList<UItem>();
				ArrayList<UItem> defaultList = new ArrayList<UItem>();
				int i;
				UItem uItem;
				for (i = 0; i < nSize; i++)
				{
					uItem = arItems.get(i);
					if (uItem == null)
					{
						break;
					}
					String szSection = uItem.getSectionTitle();
					if (szSection.length() == 0)
					{
						defaultList.add(uItem);
					}
					else
					{
						int nSect = arSections.size();
						boolean bDeja = false;
						if (nSect > 0)
						{
							for (int j = 0; j < nSect; j++)
							{
								String szDeja = arSections.get(j);
								if (szDeja.compareTo(szSection) == 0)
								{
									bDeja = true;
									break;
								}
							}
						}
						if (!bDeja)
						{
							arSections.add(szSection);
						}
					}
				}
				int nSect = arSections.size();
				if (nSect > 0)
				{
					ArrayList<UItem> sectionList = null;
					for (int j = 0; j < nSect; j++)
					{
						int k = -1;
						String szDeja = arSections.get(j);
						for (i = 0; i < nSize; i++)
						{
							uItem = arItems.get(i);
							String szSection = uItem.getSectionTitle();
							if (szSection.compareTo(szDeja) == 0)
							{
								// The first match of each section starts a fresh list. addAll
								// copies the items, so clearing the list afterwards does not
								// remove them from allItemList.
								if (++k == 0)
								{
									sectionList = new ArrayList<UItem>();
								}
								sectionList.add(uItem);
							}
						}
						UItem uItemHead = new UItem();
						uItemHead.setSectionTitle(szDeja);
						uItemHead.setListing(true);
						int nHC = sectionList.size();
						uItemHead.setHC(nHC);
						allItemList.add(uItemHead);
						allItemList.addAll(sectionList);
						sectionList.clear();
					}
				}
				if (defaultList.size() > 0)
				{
					if (allItemList.size() > 0)
					{
						String szHead = getString(R.string.default_section);
						UItem uItemHead = new UItem();
						uItemHead.setSectionTitle(szHead);
						uItemHead.setListing(true);
						int nHC = allItemList.size();
						uItemHead.setHC(nHC);
						allItemList.add(uItemHead);
					}
					allItemList.addAll(defaultList);
				}
			}
		}
		return allItemList;
	}
	
	/**
	 * Applies the app's name and header style to the action bar. The header's font colour is
	 * stored as "pref_title_color" and used as the bar background. Then it either starts the login
	 * screen, when the app has a login URL, or builds the tabs at once. The login result comes
	 * back as s_nLOG_ACTIVITY_ID and leads to setTab or finish.
	 */
	public void checkAuth()
	{
		if (m_u1App != null)
		{
			String szName = m_u1App.getName();
			if (m_actionBar != null)
			{
				if (m_bUseAppTitle && szName != null && szName.length() > 0 && m_szName != null
					&& m_szName.length() > 0)
				{
					// The title changes only when the app name differs from the intent name and
					// both are non-empty.
					if (m_szName.compareTo(szName) != 0)
					{
						m_actionBar.setTitle(m_szTitleFrontPadding + szName);
					}
				}
				UStyle uStyle = m_u1App.getStyleEntete();
				if (uStyle != null)
				{
					m_szActionBarColor = uStyle.getFontColour();
					if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
					{
						if (m_sharedPreferences != null)
						{
							SharedPreferences.Editor editor = m_sharedPreferences.edit();
							if (editor != null)
							{
								editor.putString("pref_title_color", m_szActionBarColor);
								editor.commit();
							}
						}
						try
						{
							m_actionBar.setBackgroundDrawable(new ColorDrawable(
								Color.parseColor(m_szActionBarColor)));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			String szAuth = m_u1App.getAuthUrl();
			if (szAuth != null && szAuth.length() != 0)
			{
				Bundle bundle = new Bundle();
				bundle.putString("Link", szAuth);
				bundle.putString("Name", m_u1App.getName());
				bundle.putString("Pref", m_u1App.getID());
				bundle.putString("Type", m_u1App.getChiffre());
				bundle.putString("Crea", m_u1App.getCreaUrl());
				String szIcon = m_u1App.getIcon();
				if (szIcon == null || szIcon.length() == 0)
				{
					szIcon = m_szIcon;
				}
				if (szIcon != null && szIcon.length() > 0)
				{
					bundle.putString("Icon", szIcon);
				}
				if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
				{
					bundle.putString("ActionBarColor", m_szActionBarColor);
				}
				String szAuto = m_u1App.getExitUrl();
				bundle.putBoolean("Auto", szAuto != null && szAuto.length() > 0);
				Intent intent = new Intent(ActivitySubTab.this, ActivityLogin.class);
				intent.putExtras(bundle);
				startActivityForResult(intent, UApplication.s_nLOG_ACTIVITY_ID);
			}
			else
			{
				setTab(null);
			}
		}
	}
	
	/**
	 * Rebuilds the pager from scratch: a new adapter and page-change listener, one tab per
	 * non-void app tab (or a single error tab when m_u1App is null), and a first load of the
	 * current page if it is an HTML tab. When a drawer flag is set, the drawer is also built, once
	 * per activity. The title and bar colour may then come from the first selectable menu item.
	 */
	public void setTab(final Exception exception)
	{
		if (m_actionBar != null)
		{
			m_actionBar.removeAllTabs();
		}
		if (m_sectionsPagerAdapter != null)
		{
			m_sectionsPagerAdapter.removeAllTabs();
		}
		m_sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		m_viewPager = (UPageableViewPager) findViewById(R.id.pager);
		m_viewPager.setAdapter(m_sectionsPagerAdapter);
		m_viewPager.setPagingEnabled(true);
		// When swiping between different sections, select the corresponding
		// tab. We can also use ActionBar.Tab#select() to do this if we have a
		// reference to the Tab.
		m_viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position)
			{
				if (m_actionBar != null)
				{
					m_actionBar.setSelectedNavigationItem(position);
				}
				// The options menu depends on the type of the current fragment, so it is rebuilt
				// on every page change. Only an HTML tab starts loading when it comes into view.
				invalidateOptionsMenu();
				if (m_viewPager != null && m_sectionsPagerAdapter != null)
				{
					Fragment fragment = m_sectionsPagerAdapter.getFragment(position);
					if (fragment != null)
					{
						if (fragment instanceof ITabFragment)
						{
							ITabFragment iTabFragment = (ITabFragment) fragment;
							if (fragment instanceof FragmentHtmlTab)
							{
								iTabFragment.doLoadMe();
							}
						}
					}
				}
			}
		});
		int nIndex = 0;
		int nSize = m_sectionsPagerAdapter.getCount();
		U1Tab u1Tab = null;
		Bitmap bmIcon = null;
		String szName = null;
		Drawable drawable = null;
		ActionBar.Tab tab = null;
		// The error tab has the void type, so addPage gives it a FragmentDummy. Its link holds
		// R.string.web_error, which becomes the content title of the exception page opened on
		// click.
		if (m_u1App == null)
		{
			bmIcon = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_default_warn_dark30);
			String szTitle = getString(R.string.tab_error);
			String szError = getString(R.string.xml_error);
			if (exception != null)
			{
				szError += "\n\n" + getString(R.string.click_for_details);
			}
			u1Tab = new U1Tab(0, szTitle, szError, U1Tab.s_nTAB_TYPE_VOID, null, bmIcon);
			u1Tab.setLink(getString(R.string.web_error));
			u1Tab.setException(exception);
			m_sectionsPagerAdapter.addPage(u1Tab);
			szName = u1Tab.getName();
			tab = m_actionBar.newTab();
			if (tab != null)
			{
				// With m_bIconAndTextInTab the text is always set. Otherwise the text is set only
				// when there is no icon, so each tab shows at least one of the two.
				if (m_bIconAndTextInTab)
				{
					tab.setText(szName);
				}
				tab.setTabListener(this);
				if (bmIcon != null)
				{
					drawable = new BitmapDrawable(getResources(), bmIcon);
					tab.setIcon(drawable);
				}
				else
				{
					tab.setText(szName);
				}
				m_actionBar.addTab(tab);
			}
		}
		else
		{
			int nTabs = m_u1App.getTabCount();
			for (nIndex = 0; nIndex < nTabs; nIndex++)
			{
				u1Tab = m_u1App.getTab(nIndex);
				if (u1Tab != null)
				{
					// Void tabs are skipped, so tab positions in the bar and the adapter can
					// differ from indexes in m_u1App.
					if (U1Tab.s_nTAB_TYPE_VOID < u1Tab.getType())
					{
						m_sectionsPagerAdapter.addPage(u1Tab);
						szName = u1Tab.getName();
						bmIcon = u1Tab.getIcon();
						tab = m_actionBar.newTab();
						if (tab != null)
						{
							if (m_bIconAndTextInTab)
							{
								tab.setText(szName);
							}
							tab.setTabListener(this);
							if (bmIcon != null)
							{
								drawable = new BitmapDrawable(getResources(), bmIcon);
								tab.setIcon(drawable);
							}
							else
							{
								tab.setText(szName);
							}
							m_actionBar.addTab(tab);
						}
					}
				}
			}
		}
		if (nSize > 0)
		{
			m_actionBar.removeTabAt(0);
			m_sectionsPagerAdapter.removeTab(0);
		}
		// Only an HTML tab loads here. List tabs load through onTabSelected.
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof ITabFragment)
				{
					ITabFragment iTabFragment = (ITabFragment) fragment;
					if (fragment instanceof FragmentHtmlTab)
					{
						iTabFragment.doLoadMe();
					}
				}
			}
		}
		if (m_bDynaDrawer || m_bAuthDrawer || m_bPrefDrawer || m_bRateDrawer || m_bAbotDrawer)
		{
			String szTitle = "";
			szName = "";
			// The drawer is built only the first time. A later setTab, after a drawer item reloads
			// the tabs, keeps the existing entries and checked item.
			if (m_drawerLayout == null && m_drawerToggle == null && m_drawerList == null)
			{
				m_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
				m_drawerToggle = new ActionBarDrawerToggle(
					ActivitySubTab.this,
					m_drawerLayout,
					R.drawable.ic_drawer,
					R.string.drawer_open,
					R.string.drawer_close) {
					// While the drawer slides open, tabs and paging are turned off. They come back
					// when it is fully closed at offset 0. Full-screen mode leaves both alone.
					private boolean m_bOpening = false;
					
					@Override
					public void onDrawerSlide(View drawerView, float slideOffset)
					{
						super.onDrawerSlide(drawerView, slideOffset);
						if (0.0f < slideOffset && !m_bOpening)
						{
							m_bOpening = true;
							if (!m_bFullScreenMode)
							{
								if (m_actionBar != null)
								{
									m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
								}
								if (m_viewPager != null)
								{
									m_viewPager.setPagingEnabled(false);
								}
							}
						}
						else if (0.0f == slideOffset && m_bOpening)
						{
							m_bOpening = false;
							if (!m_bFullScreenMode)
							{
								if (m_actionBar != null)
								{
									m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
								}
								if (m_viewPager != null)
								{
									m_viewPager.setPagingEnabled(true);
								}
							}
						}
					}
					
					@Override
					public void onDrawerClosed(View view)
					{
						super.onDrawerClosed(view);
						updateMenuItems();
					}
					
					@Override
					public void onDrawerOpened(View drawerView)
					{
						super.onDrawerOpened(drawerView);
						updateMenuItems();
					}
				};
				// onPostCreate has already synced a null toggle, so the new toggle must sync its
				// indicator here.
				if (m_bAlreadyCreated)
				{
					m_drawerToggle.syncState();
				}
				m_drawerLayout.setDrawerListener(m_drawerToggle);
				m_drawerList = (ListView) findViewById(R.id.left_drawer);
				m_arDrawerItems = new ArrayList<UDrawerItem>();
				int nList = 0;
				int nHighlighted = -1;
				float fSize = 16.0f;
				if (m_arMenus != null && m_arMenus.size() > 0)
				{
					boolean bColor = false;
					nList = m_arMenus.size();
					for (nIndex = 0; nIndex < nList; nIndex++)
					{
						UItem uItem = m_arMenus.get(nIndex);
						// Every menu item becomes one entry at the same position, so drawer
						// positions match m_arMenus indexes up to the fixed entries added after
						// them.
						UDrawerItem drawerItem = new UDrawerItem(uItem.getListTitle(), "", "", 0);
						drawerItem.setTitleTextSize(fSize);
						if (uItem.isListing())
						{
							drawerItem.setTitle(uItem.getSectionTitle());
							drawerItem.setBackgroundColor(Color.DKGRAY);
							drawerItem.setHeader(true);
							drawerItem.setEnabled(false);
						}
						else
						{
							// select first available item in menu
							if (-1 == nHighlighted)
							{
								nHighlighted = nIndex;
							}
							if (szName.isEmpty())
							{
								szName = uItem.getListTitle();
							}
							if (szTitle.isEmpty())
							{
								szTitle = uItem.getContentLink();
							}
							if (uItem.getTL() == UItem.s_nLIST_ITEM_112)
							{
								drawerItem.setLink(uItem.getContentLink());
							}
							else if (uItem.getTL() == UItem.s_nLIST_ITEM_111)
							{
								drawerItem.setEnabled(false);
							}
							String szPicto = uItem.getPictoString();
							if (szPicto != null && !szPicto.isEmpty())
							{
								// A picto with a couleur parameter colours the entry instead of
								// giving it an icon, e.g. "p.png?couleur=3366cc" gives
								// "#ff3366cc". bColor is declared outside the loop, so after one
								// coloured item no later picto is used as an icon.
								if (szPicto.indexOf("couleur=") > 0)
								{
									int nPos = szPicto.lastIndexOf("?");
									if (-1 < nPos)
									{
										String szParams = szPicto.substring(nPos + 1);
										String[] aszParams = szParams.split("&");
										int nParams = aszParams.length;
										for (int i = 0; i < nParams; i++)
										{
											szParams = aszParams[i];
											String[] aszValues = szParams.split("=");
											if (2 == aszValues.length)
											{
												if (aszValues[0].equals("couleur"))
												{
													bColor = true;
													String szColor = "#ff" + aszValues[1];
													int nColor = Color.parseColor(szColor);
													drawerItem.setHeadColor(nColor);
												}
											}
										}
									}
								}
								if (!bColor)
								{
									drawerItem.setIconLink(szPicto);
								}
							}
							drawerItem.setColour(true);
							drawerItem.setItem(uItem);
						}
						m_arDrawerItems.add(drawerItem);
					}
				}
				if (m_u1App != null)
				{
					// A disabled blank entry separates the menu items from the fixed entries when
					// both exist.
					if (nList > 0 && (m_bAuthDrawer || m_bPrefDrawer || m_bRateDrawer || m_bAbotDrawer))
					{
						UDrawerItem drawerItem = new UDrawerItem("", "", "", 0);
						drawerItem.setEnabled(false);
						m_arDrawerItems.add(drawerItem);
					}
					String szAuth = m_u1App.getAuthUrl();
					String szLout = m_u1App.getExitUrl();
					if (m_bAuthDrawer && szAuth != null && szAuth.length() > 0 && szLout != null
						&& szLout.length() > 0)
					{
						// Each fixed entry records its position before being added, which is the
						// index it gets in the list.
						m_nAuthDrawerID = m_arDrawerItems.size();
						UDrawerItem drawerItem = new UDrawerItem(getString(R.string.menu_disconnect), "", "",
							R.drawable.ic_action_logout);
						drawerItem.setTitleTextSize(fSize);
						m_arDrawerItems.add(drawerItem);
					}
					if (m_bPrefDrawer && (m_nSettings > 0 || m_nHeaders > 0))
					{
						m_nPrefDrawerID = m_arDrawerItems.size();
						UDrawerItem drawerItem = new UDrawerItem(getString(R.string.menu_settings), "", "",
							R.drawable.ic_action_settings);
						drawerItem.setTitleTextSize(fSize);
						m_arDrawerItems.add(drawerItem);
					}
					String szAbout = m_u1App.getAbout();
					if (m_bAbotDrawer && szAbout != null && !szAbout.isEmpty())
					{
						m_nAbotDrawerID = m_arDrawerItems.size();
						UDrawerItem drawerItem = new UDrawerItem(getString(R.string.drawer_abot), "", "",
							R.drawable.ic_action_about);
						drawerItem.setTitleTextSize(fSize);
						m_arDrawerItems.add(drawerItem);
					}
					if (m_bRateDrawer)
					{
						m_nRateDrawerID = m_arDrawerItems.size();
						UDrawerItem drawerItem = new UDrawerItem(getString(R.string.drawer_rate), "", "",
							R.drawable.ic_action_important);
						drawerItem.setTitleTextSize(fSize);
						m_arDrawerItems.add(drawerItem);
					}
				}
				m_drawerAdapter = new UDrawerListAdapter(this, m_arDrawerItems);
				// Set the adapter for the list view
				m_drawerList.setAdapter(m_drawerAdapter);
				// Set the list's click listener
				m_drawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
					{
						onDrawerItemSelected(position);
					}
				});
				m_drawerAdapter.notifyDataSetChanged();
				// With no selectable item nHighlighted stays -1.
				m_nDrawerCheckedID = nHighlighted;
				m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
				m_actionBar.setDisplayHomeAsUpEnabled(true);
				m_actionBar.setHomeButtonEnabled(true);
			}
			if (szName != null && szName.length() > 0)
			{
				m_actionBar.setTitle(m_szTitleFrontPadding + szName);
			}
			// The bar colour comes from the couleur parameter of the first selectable item's link,
			// or from m_szURL when there is none. It is also passed to every list tab, which keeps
			// its own copy.
			if (szTitle == null || szTitle.isEmpty())
			{
				szTitle = m_szURL;
			}
			int nPos = szTitle.lastIndexOf("?");
			if (-1 < nPos)
			{
				if (szTitle.contains("couleur="))
				{
					String szParams = szTitle.substring(nPos + 1);
					String[] aszParams = szParams.split("&");
					int nParams = aszParams.length;
					for (int i = 0; i < nParams; i++)
					{
						szParams = aszParams[i];
						String[] aszValues = szParams.split("=");
						if (2 == aszValues.length)
						{
							if (aszValues[0].equals("couleur"))
							{
								String szColor = "#ff" + aszValues[1];
								int nColor = Color.parseColor(szColor);
								m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
								m_szActionBarColor = szColor;
								if (m_viewPager != null && m_sectionsPagerAdapter != null)
								{
									Fragment fragment = null;
									int nTabs = m_sectionsPagerAdapter.getCount();
									int i1;
									for (i1 = 0; i1 < nTabs; ++i1)
									{
										fragment = m_sectionsPagerAdapter.getFragment(i1);
										if (fragment != null)
										{
											if (fragment instanceof FragmentListTab)
											{
												FragmentListTab listTabFragment = (FragmentListTab) fragment;
												listTabFragment.setActionBarColor(m_szActionBarColor);
											}
										}
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		invalidateOptionsMenu();
	}
	
	/**
	 * Clicking the checked entry or a position out of range only closes the drawer. Fixed entries
	 * close it, keep the old check and run their action. A menu item whose TL is s_nLIST_ITEM_300
	 * acts on its TC. s_nLOADTABS reloads this screen from its link with its colour. s_nTOMARKET
	 * opens the store page. Any other TC opens the item through loadItem, or swaps a fragment in
	 * when m_bTestFragmentSwap is set.
	 */
	public void onDrawerItemSelected(int nPosition)
	{
		if (nPosition == m_nDrawerCheckedID
			|| m_drawerList == null
			|| m_arDrawerItems == null
			|| m_arDrawerItems.size() == 0
			|| !(m_arDrawerItems.size() > nPosition))
		{
			m_drawerLayout.closeDrawer(m_drawerList);
		}
		else
		{
			UDrawerItem drawerItem = m_arDrawerItems.get(nPosition);
			if (drawerItem == null)
			{
				m_drawerLayout.closeDrawer(m_drawerList);
			}
			else
			{
				if (nPosition == m_nAuthDrawerID)
				{
					m_drawerLayout.closeDrawer(m_drawerList);
					m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
					disconnect();
				}
				else if (nPosition == m_nPrefDrawerID)
				{
					m_drawerLayout.closeDrawer(m_drawerList);
					m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
					displaySettings();
				}
				else if (nPosition == m_nRateDrawerID)
				{
					m_drawerLayout.closeDrawer(m_drawerList);
					m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
					UApplication.playStore(this, getPackageName());
				}
				else if (nPosition == m_nAbotDrawerID)
				{
					m_drawerLayout.closeDrawer(m_drawerList);
					m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
					displayAbout();
				}
				else
				{
					UItem uItem = drawerItem.getItem();
					if (uItem != null)
					{
						int nTL = uItem.getTL();
						if (UItem.s_nLIST_ITEM_300 == nTL)
						{
							int nTC = uItem.getTC();
							String szColor = "";
							String szTitle = uItem.getContentLink();
							// The colour is searched in the content link first and then in the
							// picto string, and the first couleur parameter found wins.
							if (szTitle == null || szTitle.isEmpty() || !szTitle.contains("couleur="))
							{
								szTitle = uItem.getPictoString();
							}
							if (szTitle != null && !szTitle.isEmpty() && szTitle.contains("couleur="))
							{
								int nPos = szTitle.lastIndexOf("?");
								if (-1 < nPos)
								{
									String szParams = szTitle.substring(nPos + 1);
									String[] aszParams = szParams.split("&");
									int nParams = aszParams.length;
									for (int i = 0; i < nParams; i++)
									{
										szParams = aszParams[i];
										String[] aszValues = szParams.split("=");
										if (2 == aszValues.length)
										{
											if (aszValues[0].equals("couleur"))
											{
												szColor = "#ff" + aszValues[1];
												break;
											}
										}
									}
								}
							}
							switch (nTC)
							{
							case UItem.s_nLOADTABS:
								if (m_bTestFragmentSwap && !m_bTabMode)
								{
									m_bTabMode = true;
									if (m_actionBar != null)
									{
										m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
									}
									// Leaving a swapped-in fragment before reloading, so that
									// setURL rebuilds a plain tab view.
									m_sectionsPagerAdapter.replaceTab(0, null);
									m_viewPager.setPagingEnabled(true);
								}
								m_drawerLayout.closeDrawer(m_drawerList);
								m_actionBar.setTitle(m_szTitleFrontPadding + uItem.getListTitle());
								if (!szColor.isEmpty())
								{
									int nColor = Color.parseColor(szColor);
									m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
									m_szActionBarColor = szColor;
									if (m_viewPager != null && m_sectionsPagerAdapter != null)
									{
										Fragment fragment = null;
										int nTabs = m_sectionsPagerAdapter.getCount();
										int i;
										for (i = 0; i < nTabs; ++i)
										{
											fragment = m_sectionsPagerAdapter.getFragment(i);
											if (fragment != null)
											{
												if (fragment instanceof FragmentListTab)
												{
													FragmentListTab listTabFragment = (FragmentListTab) fragment;
													listTabFragment.setActionBarColor(m_szActionBarColor);
												}
											}
										}
									}
								}
								setURL(uItem.getContentLink());
								break;
							case UItem.s_nTOMARKET:
								m_drawerLayout.closeDrawer(m_drawerList);
								m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
								UApplication.playStore(this, getPackageName());
								return;
							default:
								if (m_bTestFragmentSwap)
								{
									if (!m_bTabMode)
									{
										m_sectionsPagerAdapter.replaceTab(0, null);
										m_szActionBarColor = m_szPreviousActionBarColor;
										m_nDrawerCheckedID = m_nKeptDrawerCheckedID;
									}
									m_nKeptDrawerCheckedID = m_nDrawerCheckedID;
									m_drawerLayout.closeDrawer(m_drawerList);
									m_szPreviousActionBarColor = m_szActionBarColor;
									int nColor = Color.BLACK;
									if (!szColor.isEmpty())
									{
										nColor = Color.parseColor(szColor);
									}
									m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
									m_szActionBarColor = szColor;
									loadDrawerItem(uItem);
								}
								else
								{
									// loadItem opens another screen, so the old entry stays
									// checked. The colour to restore is saved first. loadItem
									// sends szColor as the child's bar colour, then sets
									// m_szActionBarColor back to m_szPreviousActionBarColor.
									m_drawerList.setItemChecked(m_nDrawerCheckedID, true);
									m_szPreviousActionBarColor = m_szActionBarColor;
									m_szActionBarColor = szColor;
									loadItem(uItem, false);
									return;
								}
								break;
							}
						}
					}
					// The new position is checked and read back from the list, so
					// m_nDrawerCheckedID matches what the ListView shows.
					m_drawerList.setItemChecked(nPosition, true);
					m_nDrawerCheckedID = m_drawerList.getCheckedItemPosition();
				}
			}
		}
	}
	
	/**
	 * Fragment-swap counterpart of loadItem, returning false at once unless m_bTestFragmentSwap is
	 * set. Web and list items replace the pager's first page with a new FragmentHtmlTab or
	 * FragmentListTab, after saving the tab-mode title and turning off paging. External links open
	 * a viewer, swap lists reload through setURL, and other types are ignored.
	 */
	public boolean loadDrawerItem(UItem uItem)
	{
		boolean bResult = false;
		if (!m_bTestFragmentSwap)
		{
			return false;
		}
		if (uItem == null || uItem.isListing())
		{
			return false;
		}
		String szURL = uItem.getContentLink();
		String szHead = null;
		int nTC = uItem.getTC();
		int nActivityType = -1;
		switch (nTC)
		{
		case UItem.s_nEMBEDWEB:
		case UItem.s_nCARTOWEB:
			nActivityType = UApplication.s_nWEB_ACTIVITY_ID;
			szHead = uItem.getContentTitle();
			if (uItem.hasException())
			{
				szURL = "";
				Exception e = uItem.getException();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				sw.toString();
				break;
			}
			if (szURL == null || szURL.length() == 0)
			{
				return false;
			}
			if (szURL != null && szURL.length() > 0)
			{
				// A PDF link is URL-encoded into an online document viewer address after all
				// WebView cookies are cleared. If the encoding fails, the PDF link is kept as it
				// is.
				if (szURL.endsWith(".pdf"))
				{
					CookieSyncManager.createInstance(this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					szHead = uItem.getListTitle();
					String szHTM = "";
					try
					{
						szHTM = URLEncoder.encode(szURL, "UTF-8");
					}
					catch (Exception e)
					{
					}
					if (szHTM != null && szHTM.length() > 0)
					{
						szURL = "https://docs.google.com/gview?embedded=true&url=" + szHTM;
					}
					break;
				}
				if (!szURL.contains("system=android"))
				{
					if (!szURL.contains("?"))
					{
						szURL += "?system=android";
					}
					else
					{
						szURL += "&system=android";
					}
				}
			}
			break;
		case UItem.s_nALIENWEB:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
			startActivity(i);
			return false;
		case UItem.s_nOPENLIST:
			nActivityType = UApplication.s_nLST_ACTIVITY_ID;
			szHead = uItem.getContentTitle();
			break;
		case UItem.s_nSWAPLIST:
			setURL(szURL);
			return false;
		case UItem.s_nMESSAGER:
			return false;
		case 9:
			return false;
		default:
			return false;
		}
		if (m_sectionsPagerAdapter != null)
		{
			int nTabs = m_sectionsPagerAdapter.getCount();
			Fragment fragment = null;
			int nIndex;
			for (nIndex = 0; nIndex < nTabs; ++nIndex)
			{
				fragment = m_sectionsPagerAdapter.getFragment(nIndex);
				if (fragment != null)
				{
					if (fragment instanceof ITabFragment)
					{
						ITabFragment iTabFragment = (ITabFragment) fragment;
						iTabFragment.pauseTab();
					}
				}
			}
		}
		if (m_bTestFragmentSwap)
		{
			if (m_viewPager != null && m_sectionsPagerAdapter != null)
			{
				if (m_actionBar != null)
				{
					m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					if (m_bTabMode)
					{
						m_szKeptTitle = (String) m_actionBar.getTitle();
						m_szKeptSubTitle = (String) m_actionBar.getSubtitle();
					}
					m_actionBar.setTitle(m_szTitleFrontPadding + szHead);
				}
				if (m_bTabMode)
				{
					m_viewPager.setPagingEnabled(false);
				}
				m_bTabMode = false;
				switch (nActivityType)
				{
				case UApplication.s_nWEB_ACTIVITY_ID:
					FragmentHtmlTab htmlTabFragment = new FragmentHtmlTab();
					htmlTabFragment.setURLEntities(m_aszURLEntities);
					htmlTabFragment.setActionBarColor(m_szActionBarColor);
					htmlTabFragment.setTitleFrontPadding(m_szTitleFrontPadding);
					htmlTabFragment.setActionBarIcon(m_szIcon);
					m_sectionsPagerAdapter.replaceTab(0, htmlTabFragment);
					htmlTabFragment.setPage(uItem.getContentLink());
					break;
				case UApplication.s_nLST_ACTIVITY_ID:
					FragmentListTab listTabFragment = new FragmentListTab();
					listTabFragment.setApp(m_u1App);
					listTabFragment.setURLEntities(m_aszURLEntities);
					listTabFragment.setStyleSheetsXmlID(m_nStyleSheetsXmlID);
					listTabFragment.setChangeSubListTitle(m_bChangeSubListTitle);
					listTabFragment.setActionBarColor(m_szActionBarColor);
					listTabFragment.setTitleFrontPadding(m_szTitleFrontPadding);
					listTabFragment.setActionBarIcon(m_szIcon);
					listTabFragment.enableNavigation(m_bEnableNavigation);
					listTabFragment.enableShareProvider(m_bEnableShare);
					listTabFragment.enableSocialize(m_bSocialize);
					m_sectionsPagerAdapter.replaceTab(0, listTabFragment);
					listTabFragment.setURL(szURL);
					break;
				}
			}
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * Opens a menu item in a child screen: web items in ActivityWeb, or their stored exception as
	 * HTML text, and lists in ActivityList. Each gets the link, header, icon, URL entities and bar
	 * colour. A long click on an embedded web item opens it in an external viewer instead. Returns
	 * true only when a child screen started. Tabs are paused first and woken in onActivityResult.
	 */
	public boolean loadItem(UItem uItem, boolean bLongClick)
	{
		boolean bResult = false;
		String szURL = null;
		String szXML = "";
		String szHTML = "";
		if (uItem == null || uItem.isListing())
		{
			return false;
		}
		szURL = uItem.getContentLink();
		int nItemType = uItem.getTC();
		Class<?> c = null;
		String szHead = null;
		int nActivityType = -1;
		switch (nItemType)
		{
		case UItem.s_nEMBEDWEB:
		case UItem.s_nCARTOWEB:
			nActivityType = UApplication.s_nWEB_ACTIVITY_ID;
			c = ActivityWeb.class;
			szHead = uItem.getContentTitle();
			if (uItem.hasException())
			{
				// An item carrying an exception shows its stack trace as the "Html" extra instead
				// of a link. The error tab's click in addPage relies on this.
				szURL = "";
				Exception e = uItem.getException();
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				szHTML = sw.toString();
				break;
			}
			if (szURL == null || szURL.length() == 0)
			{
				return false;
			}
			if (szURL != null && szURL.length() > 0)
			{
				if (szURL.endsWith(".pdf"))
				{
					CookieSyncManager.createInstance(this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();
					szHead = uItem.getListTitle();
					String szHTM = "";
					try
					{
						szHTM = URLEncoder.encode(szURL, "UTF-8");
					}
					catch (Exception e)
					{
					}
					if (szHTM != null && szHTM.length() > 0)
					{
						szURL = "https://docs.google.com/gview?embedded=true&url=" + szHTM;
					}
					break;
				}
				if (!szURL.contains("system=android"))
				{
					if (!szURL.contains("?"))
					{
						szURL += "?system=android";
					}
					else
					{
						szURL += "&system=android";
					}
				}
			}
			break;
		case UItem.s_nALIENWEB:
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
			startActivity(i);
			return false;
		case UItem.s_nOPENLIST:
			nActivityType = UApplication.s_nLST_ACTIVITY_ID;
			c = ActivityList.class;
			szHead = uItem.getContentTitle();
			break;
		case UItem.s_nSWAPLIST:
			setURL(szURL);
			return false;
		case UItem.s_nMESSAGER:
			return false;
		case 9:
			return false;
		default:
			return false;
		}
		if (-1 != nActivityType)
		{
			if (c != null)
			{
				// A long click goes straight to the system viewer and returns false, so no tab is
				// paused.
				if (bLongClick && UItem.s_nEMBEDWEB == nItemType)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
					startActivity(intent);
				}
				else
				{
					Fragment fragment = null;
					int nTabs = m_sectionsPagerAdapter.getCount();
					int nIndex;
					for (nIndex = 0; nIndex < nTabs; ++nIndex)
					{
						fragment = m_sectionsPagerAdapter.getFragment(nIndex);
						if (fragment != null)
						{
							if (fragment instanceof ITabFragment)
							{
								ITabFragment iTabFragment = (ITabFragment) fragment;
								iTabFragment.pauseTab();
							}
						}
					}
					Bundle bundle = new Bundle();
					if (szURL != null && szURL.length() > 0)
					{
						bundle.putString("Link", szURL);
					}
					if (szHead != null && szHead.length() > 0)
					{
						bundle.putString("Head", szHead);
					}
					if (szXML != null && szXML.length() > 0)
					{
						bundle.putString("List", szXML);
					}
					if (m_u1App != null)
					{
						String szIcon = m_u1App.getIcon();
						if (szIcon == null || szIcon.length() == 0)
						{
							szIcon = m_szIcon;
						}
						if (szIcon != null && szIcon.length() > 0)
						{
							bundle.putString("Icon", szIcon);
						}
					}
					if (szHTML != null && szHTML.length() > 0)
					{
						bundle.putString("Html", szHTML);
					}
					// The count includes empty entries but their keys are not written, so the
					// receiver reads null for them, which the entity loops skip.
					if (m_aszURLEntities != null)
					{
						int nSize = m_aszURLEntities.length;
						if (nSize > 0)
						{
							bundle.putInt("URLEntities_count", nSize);
							for (nIndex = 0; nIndex < nSize; ++nIndex)
							{
								String szURLEntity = m_aszURLEntities[nIndex];
								if (szURLEntity != null && szURLEntity.length() > 0)
								{
									bundle.putString("URLEntity" + nIndex, szURLEntity);
								}
							}
						}
					}
					if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
					{
						bundle.putString("ActionBarColor", m_szActionBarColor);
					}
					// The child already has the item's colour. The bar here returns to the colour
					// saved before the click.
					m_szActionBarColor = m_szPreviousActionBarColor;
					Intent intent = new Intent(this, c);
					intent.putExtras(bundle);
					startActivityForResult(intent, nActivityType);
					bResult = true;
				}
			}
		}
		return bResult;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every result first wakes the current tab, which was paused before the child screen
		// started.
		super.onActivityResult(requestCode, resultCode, data);
		if (m_viewPager != null && m_sectionsPagerAdapter != null)
		{
			int nTab = m_viewPager.getCurrentItem();
			Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
			if (fragment != null)
			{
				if (fragment instanceof ITabFragment)
				{
					ITabFragment iTabFragment = (ITabFragment) fragment;
					iTabFragment.wakenTab();
				}
			}
		}
		switch (requestCode)
		{
		case UApplication.s_nPUB_ACTIVITY_ID:
			checkAuth();
			break;
		// A web page may have changed server data, so the current list tab checks whether it must
		// reload.
		case UApplication.s_nWEB_ACTIVITY_ID:
			if (m_viewPager != null && m_sectionsPagerAdapter != null)
			{
				int nTab = m_viewPager.getCurrentItem();
				Fragment fragment = m_sectionsPagerAdapter.getFragment(nTab);
				if (fragment != null)
				{
					if (fragment instanceof FragmentListTab)
					{
						FragmentListTab listTabFragment = (FragmentListTab) fragment;
						listTabFragment.checkForReload();
					}
				}
			}
			break;
		case UApplication.s_nGPS_ACTIVITY_ID:
			// After the system settings, if neither provider was turned on, location is marked
			// refused, so geolocationGet clears it instead of asking again.
			if (!m_bUserCancelledLocation && m_locationManager != null)
			{
				boolean bNetworkAvailable = m_locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				if (!m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& !bNetworkAvailable)
				{
					m_bUserCancelledLocation = true;
				}
			}
			geolocationGet();
			break;
		case UApplication.s_nPRF_ACTIVITY_ID:
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MVSPrefsUpdateBroadcast"));
			break;
		}
		// Login and find results are handled only when the child returned an intent.
		if (data != null)
		{
			switch (requestCode)
			{
			// A login that returns extras keeps its session cookie for the lists' requests and
			// builds the tabs. A result with no extras closes this screen.
			case UApplication.s_nLOG_ACTIVITY_ID:
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					PreferenceManager.getDefaultSharedPreferences(this).edit()
						.putString(UApplication.s_szSESSION_COOKIE, bundle.getString("Cook")).commit();
					setTab(null);
				}
				else
				{
					finish();
				}
				break;
			case UApplication.s_nFND_ACTIVITY_ID:
				if (m_sharedPreferences != null)
				{
					// "RESEARCH" holds the text entered in the find screen.
					String szSearch = m_sharedPreferences.getString("RESEARCH", "");
					if (szSearch != null && szSearch.length() > 0)
					{
						searchString(szSearch);
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Brings every created item in line with the loading, drawer and full-screen state. It is
	 * called from setLoading, onStarting, onComplete, the drawer callbacks and toggleFullScreen.
	 */
	public void updateMenuItems()
	{
		boolean bDrawerOpen = m_drawerLayout != null && m_drawerList != null && m_drawerLayout.isDrawerOpen(m_drawerList);
		if (m_reloadItem != null)
		{
			if (m_bLoading)
			{
				m_reloadItem.setTitle(getString(R.string.menu_stop));
				m_reloadItem.setIcon(R.drawable.ic_action_cancel);
			}
			else
			{
				m_reloadItem.setTitle(getString(R.string.menu_refresh));
				m_reloadItem.setIcon(R.drawable.ic_action_refresh);
			}
			m_reloadItem.setVisible(!bDrawerOpen && !m_bFullScreenMode);
		}
		if (m_locateItem != null)
		{
			m_locateItem.setVisible(!bDrawerOpen && !m_bFullScreenMode);
		}
		if (m_searchItem != null)
		{
			m_searchItem.setVisible(!bDrawerOpen && !m_bFullScreenMode);
		}
		if (m_authenItem != null)
		{
			m_authenItem.setVisible(!bDrawerOpen && !m_bFullScreenMode);
		}
		if (m_prefsItem != null)
		{
			m_prefsItem.setVisible(!bDrawerOpen && !m_bFullScreenMode);
		}
		if (m_aboutItem != null)
		{
			m_aboutItem.setVisible(bDrawerOpen ? false : !m_bFullScreenMode);
		}
	}
	
	/**
	 * Shows a short toast from any thread by posting it to the UI thread.
	 */
	public void toastMakeTextThreadSafe(String szText)
	{
		final String message = szText;
		final ActivitySubTab tab = this;
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				Toast.makeText(tab, message, Toast.LENGTH_SHORT).show();
			}
		};
		runOnUiThread(runnable);
	}
	
	/**
	 * Dismisses and forgets the current progress dialog, whether it belongs to location or to
	 * disconnect.
	 */
	public void hideProgressBar()
	{
		if (m_progressDialog != null)
		{
			m_progressDialog.dismiss();
			m_progressDialog = null;
		}
	}
	
	/**
	 * Entering full screen sets the window flag and dims the bar: grey title and subtitle, black
	 * background, standard navigation, locked drawer, no paging, and a desaturated icon. Leaving
	 * restores the title saved on entry, the subtitle and the stored colour, with tabs, drawer and
	 * paging back. The icon is taken from s_arAppIcons for m_szIcon, or from ic_launcher by name
	 * when there is no cache or key.
	 */
	public void toggleFullScreen(boolean bFullScreenMode)
	{
		m_bFullScreenMode = bFullScreenMode;
		Window window = getWindow();
		if (window != null)
		{
			WindowManager.LayoutParams attrs = window.getAttributes();
			if (bFullScreenMode)
			{
				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				if (m_actionBar != null)
				{
					// The plain title is saved before the grey version replaces it, and leaving
					// full screen puts it back.
					m_szHead = (String) m_actionBar.getTitle();
					m_actionBar.setTitle(Html.fromHtml("<font color=\"#808080\">"
						+ m_szHead + "</font>"));
					if (m_szSubT != null && !m_szSubT.isEmpty())
					{
						m_actionBar.setSubtitle(Html.fromHtml("<font color=\"#808080\">"
							+ m_szTitleFrontPadding + m_szSubT + "</font>"));
					}
					try
					{
						m_actionBar.setBackgroundDrawable(new ColorDrawable(
							Color.BLACK));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				if (m_drawerLayout != null)
				{
					m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				}
			}
			else
			{
				attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				if (m_actionBar != null)
				{
					m_actionBar.setTitle(m_szHead);
					if (m_szSubT != null && !m_szSubT.isEmpty())
					{
						m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);
					}
					if (m_szActionBarColor != null && m_szActionBarColor.length() > 0)
					{
						try
						{
							int nColor = Color.parseColor(m_szActionBarColor);
							m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				if (m_drawerLayout != null)
				{
					m_drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				}
			}
			window.setAttributes(attrs);
			if (m_viewPager != null)
			{
				m_viewPager.setPagingEnabled(!bFullScreenMode);
			}
			Resources resources = getResources();
			if (m_actionBar != null && resources != null)
			{
				Drawable drawable = null;
				if (UApplication.s_arAppIcons != null && m_szIcon != null && m_szIcon.length() > 0)
				{
					Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
					if (bmBitmap != null)
					{
						drawable = new BitmapDrawable(resources, bmBitmap);
					}
				}
				else
				{
					int nDrawableId = resources.getIdentifier("ic_launcher", "drawable", getPackageName());
					if (nDrawableId > 0)
					{
						drawable = resources.getDrawable(nDrawableId);
					}
				}
				if (drawable != null)
				{
					if (bFullScreenMode)
					{
						ColorMatrix matrix = new ColorMatrix();
						matrix.setSaturation(0);
						ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
						// mutate gives this drawable its own state, so the grey filter does not
						// spread to other drawables loaded from the same resource.
						drawable.mutate().setColorFilter(filter);
					}
					m_actionBar.setIcon(drawable);
				}
			}
			updateMenuItems();
		}
	}
	
	/**
	 * Pager adapter holding one fragment per tab of the application.
	 */
	public class SectionsPagerAdapter
		extends
			FragmentPagerAdapter
	{
		/**
		 * Tabs and fragments are parallel lists: index i of m_arTabs matches index i of
		 * m_arFragments. addPage, removeTab and removeAllTabs change both lists together.
		 */
		private ArrayList<U1Tab> m_arTabs = new ArrayList<U1Tab>(U1App.s_nMAX_TABS);
		private ArrayList<Fragment> m_arFragments = new ArrayList<Fragment>(U1App.s_nMAX_TABS);
		/**
		 * Fragment placed by the last replaceTab call, removed again when replaceTab is given
		 * null.
		 */
		private Fragment m_keptFragment = null;
		
		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		/**
		 * Hands out the fragment built in addPage, or null for a position out of range.
		 */
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = null;
			if (position >= 0 && position < m_arFragments.size())
			{
				fragment = m_arFragments.get(position);
			}
			return fragment;
		}
		
		/**
		 * The count is based on the tab list, which addPage appends to even for a null tab.
		 */
		@Override
		public int getCount()
		{
			return m_arTabs != null ? m_arTabs.size() : 0;
		}
		
		@Override
		public CharSequence getPageTitle(int position)
		{
			String szTitle = null;
			U1Tab u1Tab = null;
			if (position >= 0 && position < m_arTabs.size())
			{
				u1Tab = m_arTabs.get(position);
				if (u1Tab != null)
				{
					szTitle = u1Tab.getName();
				}
			}
			return szTitle;
		}
		
		/**
		 * Creates the fragment for a tab from its type and copies the activity's current entities,
		 * colour, padding, icon and options into it. Any other type gets a FragmentDummy that
		 * shows the tab's icon string. Clicking it opens the tab's exception in ActivityWeb
		 * through loadItem.
		 */
		public void addPage(U1Tab u1Tab)
		{
			m_arTabs.add(u1Tab);
			View.OnClickListener onClickListener = null;
			if (u1Tab != null)
			{
				switch (u1Tab.getType())
				{
				case U1Tab.s_nTAB_TYPE_HTML:
					FragmentHtmlTab htmlTabFragment = new FragmentHtmlTab();
					htmlTabFragment.setTab(u1Tab);
					htmlTabFragment.setURLEntities(m_aszURLEntities);
					htmlTabFragment.setActionBarColor(m_szActionBarColor);
					htmlTabFragment.setTitleFrontPadding(m_szTitleFrontPadding);
					htmlTabFragment.setActionBarIcon(m_szIcon);
					m_arFragments.add(htmlTabFragment);
					break;
				case U1Tab.s_nTAB_TYPE_LIST:
					FragmentListTab listTabFragment = new FragmentListTab();
					listTabFragment.setTab(u1Tab);
					listTabFragment.setApp(m_u1App);
					listTabFragment.setURLEntities(m_aszURLEntities);
					listTabFragment.setStyleSheetsXmlID(m_nStyleSheetsXmlID);
					listTabFragment.setChangeSubListTitle(m_bChangeSubListTitle);
					listTabFragment.setActionBarColor(m_szActionBarColor);
					listTabFragment.setTitleFrontPadding(m_szTitleFrontPadding);
					listTabFragment.setActionBarIcon(m_szIcon);
					listTabFragment.enableNavigation(m_bEnableNavigation);
					listTabFragment.enableShareProvider(m_bEnableShare);
					listTabFragment.enableSocialize(m_bSocialize);
					m_arFragments.add(listTabFragment);
					break;
				default: // Error & unknown
					FragmentDummy fragment = new FragmentDummy();
					fragment.setText(u1Tab.getIconString());
					final U1Tab tabForClick = u1Tab;
					onClickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							UItem exceptionItem = new UItem();
							exceptionItem.setException(tabForClick.getException());
							exceptionItem.setTC(UItem.s_nEMBEDWEB);
							exceptionItem.setContentTitle(tabForClick.getLink());
							exceptionItem.setListDescription(getString(R.string.click_for_details));
							loadItem(exceptionItem, false);
						}
					};
					fragment.setOnClickListener(onClickListener);
					m_arFragments.add(fragment);
					break;
				}
			}
			notifyDataSetChanged();
		}
		
		public Fragment getFragment(int nPosition)
		{
			Fragment fragment = null;
			if (nPosition >= 0 && nPosition < m_arFragments.size())
			{
				fragment = m_arFragments.get(nPosition);
			}
			return fragment;
		}
		
		/**
		 * Removes the tab and its fragment at one position and commits the fragment removal. The
		 * position must be in range for both lists.
		 */
		public void removeTab(int nPosition)
		{
			if (m_arTabs != null && m_arTabs.size() > 0)
			{
				m_arTabs.remove(nPosition);
			}
			if (m_arFragments != null && m_arFragments.size() > 0)
			{
				FragmentManager fragmentManager = getSupportFragmentManager();
				android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
				Fragment fragment = null;
				fragment = m_arFragments.get(nPosition);
				if (fragment != null)
				{
					fragmentTransaction.remove(fragment);
					fragmentTransaction.commit();
				}
				m_arFragments.remove(nPosition);
			}
			notifyDataSetChanged();
		}
		
		public void removeAllTabs()
		{
			if (m_arTabs != null && m_arTabs.size() > 0)
			{
				m_arTabs.clear();
			}
			if (m_arFragments != null)
			{
				int nSize = m_arFragments.size();
				if (nSize > 0)
				{
					FragmentManager fragmentManager = getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
					Fragment fragment = null;
					for (int i = 0; i < m_arFragments.size(); i++)
					{
						fragment = m_arFragments.get(i);
						if (fragment != null)
						{
							fragmentTransaction.remove(fragment);
						}
					}
					fragmentTransaction.commit();
					// The removal runs at once, so new fragments can be added right after without
					// clashing with the old ones.
					fragmentManager.executePendingTransactions();
					m_arFragments.clear();
				}
			}
			notifyDataSetChanged();
		}
		
		/**
		 * Puts a fragment into R.id.content_layout, or with null removes the one placed before.
		 * The transaction runs only when nTab is below the fragment count minus one, so position 0
		 * needs at least two fragments. notifyDataSetChanged runs whenever tabs exist.
		 */
		public void replaceTab(int nTab, Fragment fragment)
		{
			if (-1 == nTab || m_arTabs == null || m_arTabs.size() == 0 || m_arFragments == null)
			{
			}
			else
			{
				int nSize = m_arFragments.size();
				if (nSize > 0 && nTab < nSize - 1)
				{
					FragmentManager fragmentManager = getSupportFragmentManager();
					android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager
						.beginTransaction();
					if (fragment != null)
					{
						m_keptFragment = fragment;
						fragmentTransaction.replace(R.id.content_layout, fragment);
					}
					else
					{
						fragmentTransaction.remove(m_keptFragment);
					}
					fragmentTransaction.commit();
				}
				notifyDataSetChanged();
			}
		}
	}
}
