/*
 * Shows a list of items described by XML, either passed inline in the launching intent or
 * downloaded from a URL, and opens web pages, external viewers or further lists when a row is
 * tapped. setURL starts a UPausableThread worker that runs getItems: downloadXML builds the final
 * URL and reads the body into m_szXML, setXML parses it, and createHeadings regroups the items
 * under generated section headers into m_arItems. Results and errors go back to the UI thread
 * through runOnUiThread, where createAdapter, setPanelInterface and setPagerInterface build the
 * views. m_bCancel, m_thread and m_connection are shared between the worker and the UI thread, so
 * that a stop, a back press or a new load can cut off the running one. Timers drive the auto
 * refresh and the picture pager's auto swipe, and onDestroy stops both.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.InputSource;

//##########################################################################################################
public class ActivityList extends Activity
										implements
										IActivity,
										IPageSelector,
										ITouchDetector,
										UItemControl.IItemControlListener

{
	static final String s_szMVS = "MVS - ActivityList";

	// UI
	private ActionBar 				m_actionBar = null;
	/**
	 * URL of the list being shown. setURL stores it; reloadMe, searchString, pagination and
	 * setLocation build on it, and finishMe hands it back to the launching activity.
	 */
	private String 								m_szURL = null;
	/**
	 * Rows the adapter shows, including the generated section headers once createHeadings has run.
	 * itemClicked indexes it after subtracting the list's header views.
	 */
	private ArrayList<UItem> 					m_arItems = null;
	private UItemAdapter 						m_uItemAdapter = null;
	private ListView 							m_listView = null;
	/**
	 * Worker of the latest load. A worker clears this field only while it is still the current
	 * one, so a non-null, alive value means a load is running.
	 */
	private UPausableThread 					m_thread = null;
	private Runnable 							m_runnable = null;

	private Bitmap								m_bmDefaultThumb = null;
	private Bitmap								m_bmDefaultPicto = null;

	private boolean								m_bAgenda = false;
	private int									m_nPane = -1;

	/**
	 * Connection of the running download, shared with the UI thread: cancelMe and setURL
	 * disconnect it so that a read blocked on the worker fails at once.
	 */
	private HttpURLConnection					m_connection = null;
	/**
	 * True between setLoading(true) and setLoading(false). While true the reload menu item acts as
	 * stop, and the locate and search items are greyed and disabled.
	 */
	private boolean 							m_bLoading = false;

	/**
	 * Set by a stop, by an error row from checkURL, or by onDestroy. While true, createHeadings
	 * leaves m_arItems untouched and getItemsReturnRun shows no result; setURL clears it for each
	 * new load.
	 */
	private boolean 							m_bCancel = false;
	private String 								m_szInfo = null;
	private String 								m_szIcon = null;
	private String 								m_szName = null;
	private String 								m_szHead = null;
	/**
	 * Prefix put before every title and subtitle set here, and passed on to the activities opened
	 * from this list.
	 */
	private String 								m_szTitleFrontPadding = "";
	/**
	 * Last XML body, from the intent's List extra or from downloadXML. reloadMe parses it again
	 * when no URL is set.
	 */
	private String 								m_szXML = null;
	private String 								m_szSubT = null;
	private String 								m_szID = "";
	/**
	 * from;to replacement pairs read from the intent's URLEntity extras, applied to every list URL
	 * before it is checked, and handed to the adapter.
	 */
	private String[] 							m_aszURLEntities = null;
	private String 								m_szActionBarColor = "";

	/**
	 * Item flagged as a panel in the last parsed list; setPanelInterface inflates its controls at
	 * the top or bottom of the screen.
	 */
	private UItem								m_uPanelItem = null;
	private LinearLayout 						m_panelLayout = null;

	private Timer								m_pagerAutoSwipeTimer = null;
	private UPagerData 							m_pagerData = null;
	private View 								m_viewPagerLayout = null;
	private UEmbedableViewPager 				m_viewPager = null; // inner viewpager
	private UImagePagerAdapter 					m_pagerAdapter = null;
	private UCirclePageIndicator 				m_pagerIndicator = null;

	// Exception
	private UItem 								m_exceptionItem = null;

	private View 								m_lieutenantView = null;
	private ProgressBar 						m_progressBar = null;
	private ProgressDialog 						m_progressDialog = null;

	/**
	 * Set from the parsed XML. When false, loadMoreItems makes no request and goes straight to its
	 * return step.
	 */
	private boolean 							m_bPagination = false;
	private boolean 							m_bEndOfListReached = false;
	/**
	 * Number of the last page asked for. loadMoreItems increments it before each request, so the
	 * first request asks for page 1.
	 */
	private int 								m_nCurrentPage = 0;
	/**
	 * Items of the last page fetched by loadMoreItems, read by loadMoreItemsReturnRun on the UI
	 * thread. It is reset to null before each request, so a failed one leaves it null.
	 */
	private ArrayList<UItem>					m_arMores = null;

	private boolean								m_bSearchable = false;
	private int									m_nReloadState = 0;
	private Location							m_location = null;
	private MenuItem							m_locateItem = null;
	/**
	 * Locate mode from the parsed XML; any value other than UApplication.s_nLOCATE_NONE makes the
	 * locate menu item visible.
	 */
	private int									m_nLocateState = 0;
	/**
	 * Auto refresh period in milliseconds from the parsed XML; 0 or less means no refresh timer is
	 * started.
	 */
	private int									m_nAutoRefresh = 0;
	private Timer								m_autoRefreshTimer = null;
	private MenuItem							m_reloadItem = null;
	private MenuItem							m_searchItem = null;
	/**
	 * True when the last parsed list holds an item whose type is at least
	 * UItem.s_nLIST_ITEM_10000; the adapter is then told to use check boxes in options.
	 */
	private boolean								m_bIsOptionControlList = false;

	// ##########################################################################################################
	// pagination : downloads the next page of the list and appends it
	private Runnable loadMoreItems = new Runnable()
	{
		// Does network I/O, so it has to run off the UI thread, where Android refuses network
		// calls. Every path, with or without pagination, ends by posting loadMoreItemsReturnRun to
		// the UI thread.
		@Override
		public void run()
		{
			if(m_bPagination == false)
			{
				runOnUiThread(loadMoreItemsReturnRun);
			}
			else
			{
				String szURL = m_szURL;

				// The URL goes through the same rewriting as in downloadXML: %23 and HTML entities
				// are decoded, URL entities replaced in order, then UApplication.checkURL decides
				// the final form.
				if(szURL != null && szURL.length() != 0)
				{
					// replace %23 with #
					szURL = String.valueOf(Html.fromHtml(szURL.replace("%23", "#")));
					if(m_aszURLEntities != null)
					{
						for(String szURLEntity : m_aszURLEntities)
						{
							if(szURLEntity != null && szURLEntity.length() > 0)
							{
								String[] aszEntity = szURLEntity.split(";", -1);

								if(aszEntity.length > 1 && aszEntity[0] != null && aszEntity[0].length() > 0 && aszEntity[1] != null && aszEntity[1].length() > 0)
								{
									szURL = szURL.replace(aszEntity[0], aszEntity[1]);
								}
							}
						}
					}

					szURL = UApplication.checkURL(ActivityList.this, szURL);

					if(szURL != null && szURL.length() != 0)
					{
						// checkURL reports a problem as a string starting with error. Only the
						// form error;title;label, three parts once split on ';', is shown as an
						// error row; the return step is still posted afterwards.
						if(szURL.startsWith("error") == true)
						{
							final String[] aszStrings = szURL.split(";");
							if(3 == aszStrings.length)
							{
								// Built on the UI thread, because errorAdapter touches views.
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										errorAdapter(aszStrings[1], aszStrings[2], null);
									}
								});
							}
						}
						else
						{
							// The page number is appended with &, so list?cat=2 becomes
							// list?cat=2&page=1 on the first call and list?cat=2&page=2 on the
							// next.
							szURL = szURL + "&page=" + (++m_nCurrentPage);

							// Any earlier connection is dropped before a new one replaces the
							// shared field.
							if(m_connection != null)
							{
								m_connection.disconnect();
							}

							// location manager
							if(m_location != null)
							{
								// The current position is added with & when the URL already has a
								// query and with ? otherwise, e.g. list?page=1 gets
								// &latitude=48.8&longitude=2.3 appended.
								if(szURL.contains("?") == true)
								{
									szURL = szURL + "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
								}
								else
								{
									szURL = szURL + "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
								}
							}

							// A page is asked with the stored session cookie and token, as the list is.
							SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActivityList.this);
							szURL = szURL.replace("##TOKEN##", sharedPreferences.getString("##TOKEN##", ""));
							String szCookie = sharedPreferences.getString("##SESSION_COOKIE##", "");

							UItemSAXParser sp = new UItemSAXParser();
							InputStream inputStream = null;
							// A failed request leaves no batch, so an earlier page is not added again.
							m_arMores = null;

							try
							{
								URL url = new URL(szURL);
								m_connection = (HttpURLConnection)url.openConnection();
								m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
								m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
								// The cookie header is sent only when a session cookie is stored;
								// an empty preference sends none.
								if(szCookie.isEmpty() == false)
								{
									m_connection.setRequestProperty("Cookie", szCookie);
								}

								inputStream = m_connection.getInputStream();

								InputSource inputSource = new InputSource(inputStream);
								inputSource.setEncoding("UTF-8");
								// The page is parsed straight from the stream as UTF-8, whereas
								// the first page is read fully into a string by downloadXML before
								// parsing.
								m_arMores = sp.parse(inputSource);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Stream and connection are closed whether the request succeeded
								// or failed; a failure while closing the stream is ignored.
								if(inputStream != null)
								{
									try
									{
										inputStream.close();
									}
									catch(Exception e)
									{
									}
								}

								if(m_connection != null)
								{
									m_connection.disconnect();
								}
							}
						}
					}
				}

				runOnUiThread(loadMoreItemsReturnRun);
			}
		}
	};

	// ##########################################################################################################
	private Runnable loadMoreItemsReturnRun = new Runnable()
	{
		@Override
		public void run()
		{
			// Runs on the UI thread. A batch of exactly one item that is null or has order -1
			// marks the end: nothing is appended, the end flag is set and a toast is shown. Any
			// other batch is appended whole to m_arItems and the adapter refreshed.
			if(m_arMores != null && m_arMores.size() > 0)
			{
				if(1 == m_arMores.size())
				{
					UItem uItem = m_arMores.get(0);
					if(uItem == null || -1 == uItem.getOrder())
					{
						setLoading(false);
						m_bEndOfListReached = true;

						String szToast = getString(R.string.no_more_data);
						Toast.makeText(ActivityList.this, szToast, Toast.LENGTH_SHORT).show();

						return;
					}
				}

				m_arItems.addAll(m_arMores);

				if(m_uItemAdapter != null)
				{
					m_uItemAdapter.notifyDataSetChanged();
				}
			}
			else
			{
				// A null or empty batch, as after a failed request, also counts as the end of the
				// list.
				m_bEndOfListReached = true;

				String szToast = getString(R.string.no_more_data);
				Toast.makeText(ActivityList.this, szToast, Toast.LENGTH_SHORT).show();
			}

			setLoading(false);
		}
	};

	// ##########################################################################################################
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		Bundle bundle = getIntent().getExtras();

		if(bundle != null)
		{
			m_szURL = bundle.getString("Link");
			m_szTitleFrontPadding = bundle.getString("TitleFrontPadding", m_szTitleFrontPadding);
			
			m_szHead = bundle.getString("Head");
			m_szName = bundle.getString("Name");

			m_szID = bundle.getString("Apid");

			// URL entities arrive as URLEntities_count plus URLEntity0 to URLEntity(count-1); a
			// count of 2 reads URLEntity0 and URLEntity1. A missing entry is stored as null and
			// skipped when URLs are rewritten.
			int nCount = bundle.getInt("URLEntities_count", 0);
			if(nCount > 0)
			{
				m_aszURLEntities = new String[nCount];

				for(int i = 0; i < nCount; i++)
				{
					m_aszURLEntities[i] = bundle.getString("URLEntity" + i);
				}
			}

			m_szInfo = bundle.getString("Info");
		}

		// The layout has to be set before setInterface looks up the list view and the empty view.
		setContentView(R.layout.list_search);

		m_actionBar = getActionBar();

		if(m_szHead != null && m_szHead.length() > 0)
		{
			setTitle(m_szTitleFrontPadding + m_szHead);
		}

		// Default thumb and picto bitmaps, decoded once here and passed to each adapter built in
		// createAdapter.
		m_bmDefaultThumb = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default_void);
		m_bmDefaultPicto = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default_more);

		m_arItems = new ArrayList<UItem>();

		setInterface();

		if(bundle != null)
		{
			if(m_actionBar != null)
			{
				m_actionBar.setDisplayHomeAsUpEnabled(true);

				m_szActionBarColor = bundle.getString("ActionBarColor");
				if(m_szActionBarColor != null && m_szActionBarColor.length() > 0)
				{
					try
					{
						// Color.parseColor throws IllegalArgumentException for a string it does
						// not recognise; the action bar then keeps its theme colour.
						int nColor = Color.parseColor(m_szActionBarColor);
						m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}

				m_szSubT = bundle.getString("SubT");
				if(m_szSubT != null && m_szSubT.length() > 0)
				{
					m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);
				}

				if(UApplication.s_arAppIcons != null)
				{
					// Icon is a key into UApplication.s_arAppIcons; an unknown key leaves the
					// default action bar icon.
					m_szIcon = bundle.getString("Icon");
					if(m_szIcon != null && m_szIcon.length() > 0)
					{
						Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
						if(bmBitmap != null)
						{
							Drawable iconDrawable = new BitmapDrawable(getResources(),bmBitmap);

							if(iconDrawable != null)
							{
								m_actionBar.setIcon(iconDrawable);
							}
						}
					}
				}
			}

			String szURL = bundle.getString("Link");

			m_szXML = bundle.getString("List");

			// An inline List body wins over the Link URL: it is parsed here on the UI thread and
			// Link is only kept for reloads and for the result. With neither, the loading
			// indicator is turned off and the list stays empty.
			if(m_szXML != null && m_szXML.isEmpty() == false)
			{
				m_szURL = szURL;
				setXML(m_szXML, true);
			}
			else
			if(szURL != null && szURL.isEmpty() == false)
			{
				setURL(szURL);
			}
			else
			{
				setLoading(false);
			}
		}
	}

	// ##########################################################################################################
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int nId = item.getItemId();

		switch(nId)
		{
			case android.R.id.home:
				// finish goes through finishMe, which sets the result with the current URL before
				// closing.
				finish();
				return(true);

			case UApplication.s_nID_MENU_COPYRIGHT:
				// Only acts when an Info URL was passed: that URL opens in ActivityWeb with a
				// heading made of the padding, the about title and, when known, the list name.
				// After this, m_szInfo holds that heading.
				if(m_szInfo != null && m_szInfo.length() > 0)
				{
					Bundle bundle = new Bundle();
					bundle.putString("Link", m_szInfo);
	
					if(m_szName != null && m_szName.length() > 0)
					{
						m_szInfo = m_szTitleFrontPadding + getString(R.string.about_title) + m_szName;
					}
					else
					{
						m_szInfo = m_szTitleFrontPadding + getString(R.string.about_title);
					}
	
					bundle.putString("Head", m_szInfo);
					if(m_szIcon != null && m_szIcon.length() > 0)
					{
						bundle.putString("Icon", m_szIcon);
					}
	
					Intent intent = new Intent(this, ActivityWeb.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, UApplication.s_nWEB_ACTIVITY_ID);
				}
				break;

			case UApplication.s_nID_MENU_REFRESH:
				// Refresh doubles as stop while a load runs; reloadMe decides which one happens.
				reloadMe();
				break;
			
			case UApplication.s_nID_MENU_SEARCH:
				prepareSearch();
				break;

			default:
				break;
		}

		// Every item, handled here or not, is also passed to the superclass.
		return(super.onOptionsItemSelected(item));
	}
	
    // ##########################################################################################################
    @Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
    	// Locate and search items start hidden and disabled; onPrepareOptionsMenu and
    	// updateMenuItems show them once the parsed list allows it.
    	m_locateItem = menu.add(UApplication.s_nID_MENU_LIST, UApplication.s_nID_MENU_LOCATE, Menu.NONE, getString(R.string.menu_locate));
		m_locateItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m_locateItem.setIcon(R.drawable.ic_action_location_searching);
		m_locateItem.setEnabled(false);
		m_locateItem.setVisible(false);
    	
		m_searchItem = menu.add(UApplication.s_nID_MENU_LIST, UApplication.s_nID_MENU_SEARCH, Menu.NONE, getString(R.string.menu_search));
		m_searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m_searchItem.setIcon(R.drawable.ic_action_search);
		m_searchItem.setEnabled(false);
		m_searchItem.setVisible(false);

    	// Title and icon of the reload item follow m_bLoading: stop while loading, refresh
    	// otherwise.
    	m_reloadItem = menu.add(Menu.NONE, UApplication.s_nID_MENU_REFRESH, Menu.NONE, (m_bLoading ? getString(R.string.menu_stop) : getString(R.string.menu_refresh)));
		m_reloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		m_reloadItem.setIcon((m_bLoading ? R.drawable.ic_action_cancel : R.drawable.ic_action_refresh));
		
		return(true);
	}

    // ##########################################################################################################
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// The items are looked up again each time the menu is prepared, so the fields point at the
    	// live menu. createAdapter calls invalidateOptionsMenu, so this runs again after each list
    	// is shown.
    	m_locateItem = menu.findItem(UApplication.s_nID_MENU_LOCATE);
    	if(m_locateItem != null)
    	{
    		boolean bLocatable = isLocatable();

    		m_locateItem.setVisible(bLocatable);
			m_locateItem.setEnabled(bLocatable);
    	}
    	
    	m_reloadItem = menu.findItem(UApplication.s_nID_MENU_REFRESH);
    	m_searchItem = menu.findItem(UApplication.s_nID_MENU_SEARCH);

		updateMenuItems();
		
        return(super.onPrepareOptionsMenu(menu));
    }

	// ##########################################################################################################
	@Override
	protected void onPostCreate(Bundle savedInstanceState) 
	{
		super.onPostCreate(savedInstanceState);
	}

	// ##########################################################################################################
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	// ##########################################################################################################
	private void setInterface()
	{
		m_listView = (ListView)findViewById(R.id.listview);
		// Taps are forwarded with the raw list position; itemClicked removes the header offset.
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				itemClicked(position);
			}
		});

		m_lieutenantView = findViewById(R.id.lieutenant);

		if(m_lieutenantView != null)
		{
			m_progressBar = (ProgressBar)m_lieutenantView.findViewById(R.id.prog);
			
			// The lieutenant view doubles as the list's empty view and holds the progress bar that
			// setLoading shows and hides.
			m_listView.setEmptyView(m_lieutenantView);
		}

		// During onCreate the adapter is still null here; it is set later by createAdapter or
		// errorAdapter.
		if(m_uItemAdapter != null)
		{
			m_listView.setAdapter(m_uItemAdapter);
			m_uItemAdapter.notifyDataSetChanged();
		}
	}

	// ##########################################################################################################
	@Override
	protected void onStart()
	{
		super.onStart();
	}

	// ##########################################################################################################
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	// ##########################################################################################################
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	// ##########################################################################################################
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	// ##########################################################################################################
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	// ##########################################################################################################
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// An unfinished worker is interrupted when the activity is destroyed, its result is not
		// shown, and the auto refresh and pager timers are stopped.
		m_bCancel = true;
		if(m_thread != null && m_thread.isAlive())
		{
			m_thread.interrupt();
		}

		if(m_autoRefreshTimer != null)
		{
			m_autoRefreshTimer.cancel();
			m_autoRefreshTimer = null;
		}
		notPagerAutoSwipeTimer();
	}
	
	// ##########################################################################################################
	@Override
	public void onBackPressed() 
	{
		// While a worker is alive, back stops the load and shows the stopped row instead of
		// leaving; once the worker has ended, back leaves as usual.
		if(m_thread != null && m_thread.isAlive())
		{
			cancelMe();
		}
		else
		{
            super.onBackPressed();
        }
    }

	// ##########################################################################################################
	@Override
	public void finish()
	{
		// finishMe always returns true, so finish always proceeds after the result has been set.
		if(finishMe() == true)
		{
			super.finish();
		}
	}

	// ##########################################################################################################
	public void cancelMe()
	{
		// The order matters: m_bCancel is set first so the worker's result and error runnables
		// show nothing, then the connection is dropped to end a blocked read, then the worker is
		// paused and interrupted, and last the stopped row replaces the list.
		m_bCancel = true;

		if(m_connection != null)
		{
			m_connection.disconnect();
		}

		if(m_thread != null && m_thread.isAlive())
		{
			m_thread.pauseMe();
			
			m_thread.interrupt();
		}

		String szTitle = getString(R.string.user_stop);
		String szLabel = getString(R.string.user_hand);
		errorAdapter(szTitle, szLabel, null);
	}

	// ##########################################################################################################
	@Override
	public void reloadMe()
	{
		// While loading this acts as a stop. Otherwise it reloads from the URL, or parses the
		// stored XML again when there is no URL; with neither, nothing happens.
		if(m_bLoading == true) // to stop
		{
			cancelMe();
			setLoading(false);
        }
		else
		if(m_szURL != null && m_szURL.isEmpty() == false)
		{
			setURL(m_szURL);
		}
		else
		if(m_szXML != null && m_szXML.isEmpty() == false)
		{
			setXML(m_szXML, true);
		}
	}

	// ##########################################################################################################
	@Override
	public boolean finishMe()
	{
		// Hands the current list URL back to the launching activity in a Link extra, so the caller
		// can tell which list was shown last.
		Bundle bundle = new Bundle();
		bundle.putString("Link", m_szURL);

		Intent i = new Intent();
		i.putExtras(bundle);
		setResult(RESULT_OK, i);

		return(true);
	}

	// ##########################################################################################################
	@Override
	public void forgetMe()
	{
		// Pauses the current worker; breathMe and onActivityResult waken it again.
		pauseThread();
	}

	// ##########################################################################################################
	@Override
	public void breathMe()
	{
		wakenThread();
	}

	// ##########################################################################################################
	@Override
	public boolean isLiving()
	{
		return(false);
	}

	// ##########################################################################################################
	public void prepareSearch()
	{
		// Does nothing unless the last parsed list held an item of type UItem.s_nLIST_ITEM_1000,
		// which is what sets m_bSearchable in createHeadings.
		if(m_bSearchable == true)
		{
			String szSearch = "";

			final SharedPreferences f_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

			if(f_sharedPreferences != null)
			{
				// The last search text is kept under the RESEARCH preference, offered again and
				// pre-selected so typing replaces it.
				szSearch = f_sharedPreferences.getString("RESEARCH", "");
			}

			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setPadding(20, 5, 20, 5);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_search_in_list));

			final EditText f_editText = new EditText(this);
			f_editText.setText(szSearch);
			f_editText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void afterTextChanged(Editable editable)
				{
					handleText();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
				}

				private void handleText()
				{
					if(f_editText != null)
					{
					}
				}
			});

			f_editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			f_editText.setSingleLine(true);

			linearLayout.addView(f_editText);
			builder.setView(linearLayout);
			builder.setCancelable(true);

			builder.setPositiveButton(getString(R.string.menu_search), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});

			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});

			final AlertDialog f_alertDialog = builder.create();

			f_editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					// Enter, or any of the done, search, go and send actions, submits. A non-empty
					// text is saved, the dialog closed and the search started; an empty one is
					// consumed so the dialog stays open.
					if((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) ||
						  EditorInfo.IME_ACTION_DONE == actionId ||
							EditorInfo.IME_ACTION_SEARCH == actionId ||
							EditorInfo.IME_ACTION_GO == actionId ||
							EditorInfo.IME_ACTION_SEND == actionId)
					{
						if(f_editText != null)
						{
							String szText = f_editText.getText().toString();

							if(szText != null && szText.length() > 0)
							{
								if(f_sharedPreferences != null)
								{
									SharedPreferences.Editor editor = f_sharedPreferences.edit();
									if(editor != null)
									{
										editor.putString("RESEARCH", szText);
										editor.commit();
									}
								}

								if(f_alertDialog != null)
								{
									f_alertDialog.dismiss();
								}

								searchString(szText);
							}
							else
							{
								// nothing to search : keep the dialog open
								return(true);
							}
						}
					}

					// Other keys and actions are left to the field's default handling.
					return(false);
				}
			});

			f_editText.selectAll();
			f_editText.requestFocus();

			f_alertDialog.setCanceledOnTouchOutside(true);
			// The positive button's listener is replaced after show, since the builder's listener
			// would close the dialog on every click; the replacement closes it only for a
			// non-empty text.
			f_alertDialog.show();

			f_alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(f_editText != null)
					{
						String szText = f_editText.getText().toString();

						// Unlike the keyboard path, the button saves the text even when it is
						// empty.
						if(f_sharedPreferences != null)
						{
							SharedPreferences.Editor editor = f_sharedPreferences.edit();
							if(editor != null)
							{
								editor.putString("RESEARCH", szText);
								editor.commit();
							}
						}

						// An empty text keeps the dialog open, selects the field again and asks
						// for the soft keyboard once more.
						if(szText == null || szText.isEmpty() == true)
						{
							f_editText.selectAll();

							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									f_editText.post(new Runnable()
									{
										@Override
										public void run()
										{
											InputMethodManager f_inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
											f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
										}
									});
								}
							});
						}
						else
						{
							f_alertDialog.dismiss();
							searchString(szText);
						}
					}
				}
			});

			// The soft keyboard is requested 100 ms after the dialog is shown, hopping from the
			// timer thread to the UI thread and then onto the field's own queue.
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
					@Override
					public void run()
					{
						f_editText.post(new Runnable()
						{
							@Override
							public void run()
							{
								InputMethodManager f_inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
								f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
							}
						});
					}
					});
				}
			};

			long lDelay = 100L;

			Timer time = new Timer();
			time.schedule(timerTask, lDelay);
		}
	}
	
	// ##########################################################################################################
	public void searchString(String szSearch)
	{
		// A running load is stopped first. The filter is added to the current URL, e.g. list?cat=2
		// with tea pot gives list?cat=2&word_filter=tea+pot. setURL stores that URL, so a reload
		// keeps the filter and a later search adds a second word_filter.
		if(szSearch != null && szSearch.length() != 0)
		{
			if(m_bLoading == true) // to stop
			{
				cancelMe();
				setLoading(false);
			}
			
			String szURL = m_szURL;
			
			if(szURL != null && szURL.length() != 0)
			{
				try
				{
					// URLEncoder turns spaces into + and each non-ASCII letter into its UTF-8
					// bytes as %XX escapes.
					String szEncode = URLEncoder.encode(szSearch, "utf-8");
					
					if(szURL.contains("?") == true)
					{
						szURL += "&word_filter=" + szEncode;
					}
					else
					{
						szURL += "?word_filter=" + szEncode;
					}

					setURL(szURL);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	// ##########################################################################################################
	public void setURL(String szURL)
	{
		// A null or empty URL is ignored and leaves the current list as it is.
		if(szURL != null && szURL.length() != 0)
		{
			m_szURL = szURL;

			m_bCancel = false;
			// setLoading(true) shows the progress view and turns the reload item into stop before
			// the worker starts.
			setLoading(true);

			// The panel and the picture pager go with the list shown; the new list brings its
			// own, if any.
			m_uPanelItem = null;
			if(m_panelLayout != null)
			{
				m_panelLayout.removeAllViews();
				m_panelLayout.setVisibility(View.GONE);
				m_listView.setPadding(0, 0, 0, 0);
			}
			if(m_viewPagerLayout != null)
			{
				m_listView.removeHeaderView(m_viewPagerLayout);
				m_viewPagerLayout = null;
			}

			// A load still running is cut off; its worker ends without showing its result.
			if(m_thread != null && m_thread.isAlive() && m_connection != null)
			{
				m_connection.disconnect();
			}

			m_runnable = new Runnable()
			{
				@Override
				public void run()
				{
					getItems();
					if(m_thread == Thread.currentThread())
					{
						m_thread = null;
					}
				}
			};
			// Each call starts a new worker. The current worker clears m_thread when done, which
			// onBackPressed uses to tell whether a load is running; getItems runs one worker at
			// a time, so the connection, XML and items are never shared by two.
			m_thread = new UPausableThread(null, m_runnable);
			m_thread.start();
		}
	}
	
	// ##########################################################################################################
	public void pauseThread()
	{
		if(m_thread != null)
		{
			m_thread.pauseMe();
		}
	}
	
	// ##########################################################################################################
	public void wakenThread()
	{
		if(m_thread != null)
		{
			m_thread.wakenMe();
		}
	}
	
	// ##########################################################################################################
	private Runnable getItemsReturnRun = new Runnable()
	{
		public void run()
		{
			// Runs on the UI thread after a load or an inline parse. Loading is turned off first;
			// then, unless the load was stopped, the adapter is built and the panel and auto
			// refresh are set up.
			setLoading(false);

			if(m_bCancel == false)
			{
				createAdapter();
				if(m_uItemAdapter != null)
				{
					setPanelInterface();
					setAutoRefreshTimer();
				}
				else
				{
					String szTitle = getString(R.string.xml_empty);
					String szLabel = getString(R.string.xml_under);
					errorAdapter(szTitle, szLabel, null);
				}
			}
		}
	};

	// ##########################################################################################################
	private synchronized void getItems()
	{
		// Runs on the worker thread. setXML is called with bHandleExceptions false so this method
		// alone posts the outcome; a parse failure then only makes setXML return false, and the
		// result step shows the emptied list as the empty row.
		if(m_szURL != null && m_szURL.length() != 0)
		{
			Runnable exceptionThrown = null;

			try
			{
				// downloadXML returns false when checkURL rejected the URL or the body was empty;
				// the result runnable is still posted and shows the empty row unless m_bCancel was
				// set.
				if(downloadXML(m_szURL) == true)
				{
					setXML(m_szXML, false);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();

				final Exception f_e = e;
				final String f_szMessage = e.getMessage();
				exceptionThrown = new Runnable()
				{
					public void run()
					{
						// After a stop the read fails on the closed connection; the "stopped" row stays.
						if(m_bCancel == false)
						{
							String szError = getString(R.string.xml_error);
							errorAdapter(szError, f_szMessage, f_e);
						}
					}
				};
			}

			// A worker that setURL has replaced meanwhile shows nothing.
			if(m_thread != Thread.currentThread())
			{
				return;
			}

			if(exceptionThrown != null)
			{
				// Errors and results are posted rather than run here, because this is the worker
				// thread and both touch views.
				runOnUiThread(exceptionThrown);
			}
			else
			{
				runOnUiThread(getItemsReturnRun);
			}
		}
	}

	// ##########################################################################################################
	private boolean downloadXML(String szURL) throws Exception
	{
		boolean bDownloaded = false;

		if(szURL != null && szURL.isEmpty() == false)
		{
			if(m_connection != null)
			{
				m_connection.disconnect();
			}

			InputStream inputStream = null;
			String szCookie = "";

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The session cookie is read before the URL is rewritten; ##TOKEN## is replaced with
			// the stored token, or removed when none is stored.
			if(sharedPreferences != null)
			{
				szCookie = sharedPreferences.getString("##SESSION_COOKIE##", szCookie);
				if(szURL.contains("##TOKEN##") == true)
				{
					String szToken = sharedPreferences.getString("##TOKEN##", "");
					szURL = szURL.replace("##TOKEN##", szToken);
				}
			}

			// replace %23 with #
			szURL = String.valueOf(Html.fromHtml(szURL.replace("%23", "#")));
			// Entities are "from;to" pairs applied in order to the decoded URL, each replacing
			// every occurrence; e.g. "A;B" turns "x=A&y=A" into "x=B&y=B". Pairs with an empty
			// or missing side are skipped.
			if(m_aszURLEntities != null)
			{
				for(String szURLEntity : m_aszURLEntities)
				{
					if(szURLEntity != null && szURLEntity.length() > 0)
					{
						String[] aszEntity = szURLEntity.split(";", -1);

						if(aszEntity.length > 1 && aszEntity[0] != null && aszEntity[0].length() > 0 && aszEntity[1] != null && aszEntity[1].length() > 0)
						{
							szURL = szURL.replace(aszEntity[0], aszEntity[1]);
						}
					}
				}
			}

			// checkURL returns either the URL to fetch or a string starting with error. Only the
			// three-part error;title;label form shows a row; any other error string leads to no
			// request and a false result.
			szURL = UApplication.checkURL(this, szURL);

			if(szURL != null && szURL.length() != 0)
			{
				if(szURL.startsWith("error") == true)
				{
					String[] aszStrings = szURL.split(";");
					if(3 == aszStrings.length)
					{
						final String f_szTitle = aszStrings[1];
						final String f_szLabel = aszStrings[2];
						// The row is built on the UI thread; m_bCancel keeps getItemsReturnRun from
						// replacing it with the empty-list row.
						m_bCancel = true;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								errorAdapter(f_szTitle, f_szLabel, null);
							}
						});
					}
				}
				else
				{
					// location manager
					if(m_location != null)
					{
						// The position and the system marker are appended in that order, e.g. list
						// becomes list?latitude=48.8&longitude=2.3&system=android. system=android
						// is not added again when the URL already contains it.
						if(szURL.contains("?") == true)
						{
							szURL = szURL + "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
						}
						else
						{
							szURL = szURL + "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
						}
					}

					if(szURL.contains("system=android") == false)
					{
						if(szURL.contains("?") == false)
						{
							szURL += "?system=android";
						}
						else
						{
							szURL += "&system=android";
						}
					}

					// new URL throws MalformedURLException for a string it cannot parse; the
					// exception reaches getItems, which shows it as an XML error row.
					URL url = new URL(szURL);

					if(m_connection != null)
					{
						m_connection.disconnect();
					}

					// Existing items are dropped only once the URL has passed the checks above,
					// just before connecting. A new list takes their place: the one the adapter
					// shows is left to the UI thread, which replaces it with the result.
					if(m_arItems != null)
					{
						m_arItems = new ArrayList<UItem>();
					}

					// Both timeouts use UApplication.s_nNETWORK_TIMEOUT; a timeout throws into
					// getItems like any other network failure.
					m_connection = (HttpURLConnection)url.openConnection();
					m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
					m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);

					if(szCookie != null && szCookie.isEmpty() == false)
					{
						m_connection.setRequestProperty("Cookie", szCookie);
					}

					inputStream = m_connection.getInputStream();

					// collect all bytes first so multi-byte characters are not split between reads
					ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
					byte[] aBuffer = new byte[4096];
					int nRead = 0;
					// Reads in 4096-byte chunks until read returns no more bytes.
					while((nRead = inputStream.read(aBuffer)) > 0)
					{
						byteStream.write(aBuffer, 0, nRead);
					}
					String szXML = new String(byteStream.toByteArray(), "UTF-8");

					// An empty body leaves m_szXML as it was and makes the method return false.
					if(szXML != null && szXML.isEmpty() == false)
					{
						m_szXML = szXML;

						bDownloaded = true;
					}
				}
			}
		}

		return(bDownloaded);
	}

	// ##########################################################################################################
	public boolean setXML(String szXML, boolean bHandleExceptions)
	{
		// Called on the UI thread with bHandleExceptions true (onCreate, reloadMe), where it posts
		// getItemsReturnRun or an error row itself, and on the worker with false (getItems), where
		// the caller posts. Returns true for any non-empty input unless parsing fails with
		// bHandleExceptions false.
		boolean xmlParsed = false;

		if(szXML != null && szXML.isEmpty() == false)
		{
			UItemSAXParser sp = new UItemSAXParser();

			Runnable exceptionThrown = null;

			try
			{
				// getBytes uses the platform default charset, which on Android is UTF-8, matching
				// the encoding declared on the input source.
				ByteArrayInputStream sbs = new ByteArrayInputStream(szXML.getBytes());
				InputSource inputSource = new InputSource(sbs);
				inputSource.setEncoding("UTF-8");
				ArrayList<UItem> arItems = sp.parse(inputSource);
				// Besides the items, the parser supplies the list-wide settings read here: reload
				// and locate modes, auto refresh period, pagination and pager pictures.
				m_nReloadState = sp.getReloadState();
				m_nLocateState = sp.getLocateState();
				m_nAutoRefresh = sp.getAutoRefresh();
				m_bPagination = sp.getPagination();
				m_pagerData = sp.getPagerData();

				if(arItems != null)
				{
					m_bIsOptionControlList = false;

					// Stops at the first item at or above UItem.s_nLIST_ITEM_10000; with types 1,
					// 10000, 2 the flag is set at the second item.
					for(int i = 0; i < arItems.size(); i++)
					{
						UItem uItemOption = arItems.get(i);
						if(uItemOption != null)
						{
							if(UItem.s_nLIST_ITEM_10000 <= uItemOption.getTL())
							{
								m_bIsOptionControlList = true;
								break;
							}
						}
					}
				}

				createHeadings(arItems);
			}
			catch(Exception e)
			{
				e.printStackTrace();

				if(bHandleExceptions == false)
				{
					return(false);
				}
				else
				{
					final Exception f_e = e;
					final String f_szMessage = e.getMessage();
					exceptionThrown = new Runnable()
					{
						public void run()
						{
							String szError = getString(R.string.xml_error);
							errorAdapter(szError, f_szMessage, f_e);
						}
					};
				}
			}

			if(bHandleExceptions == true)
			{
				if(exceptionThrown != null)
				{
					runOnUiThread(exceptionThrown);
				}
				else
				{
					runOnUiThread(getItemsReturnRun);
				}
			}

			xmlParsed = true;
		}

		return(xmlParsed);
	}

	// ##########################################################################################################
	public void updateIcon()
	{
		if(m_uItemAdapter != null)
		{
			m_uItemAdapter.notifyDataSetChanged();
		}
	}

	// ##########################################################################################################
	public void createHeadings(ArrayList<UItem> arItems)
	{
		// make some extra headers
		if(m_bCancel == false)
		{
			// Regroups the parsed items into m_arItems: the first heading item first, then one
			// generated header per section title in order of first appearance followed by that
			// section's items, then the items without a section. Each loop checks m_bCancel and
			// returns with m_arItems untouched once a stop arrives; an empty or null list changes
			// nothing.
			if(arItems != null)
			{
				if(arItems != null && arItems.size() > 0)
				{
					int nSize = arItems.size();
					if(nSize > 0)
					{
						ArrayList<String> arSections = new ArrayList<String>();
						ArrayList<UItem> arFinalItems = new ArrayList<UItem>();
						ArrayList<UItem> arToList = null;
						ArrayList<UItem> arDefaultSection = new ArrayList<UItem>();
						UItem uItemHead = null;

						UItem uItem = null;
						String szSection = "";
						String szDeja = "";
						int nSect = 0;
						int i = 0;
						int j = 0;

						for(i = 0; i < nSize; i++)
						{
							if(m_bCancel == true)
							{
								return;
							}

							uItem = arItems.get(i);

							// A null item ends the scan, so items after it are dropped in both
							// passes.
							if(uItem == null)
							{
								break;
							}

							// In this pass the search marker, panel and heading items are set
							// aside rather than sorted into sections, and only the first heading
							// item is kept.
							if(UItem.s_nLIST_ITEM_1000 == uItem.getTL())
							{
								m_bSearchable = true;
							}
							else
							if(uItem.isPanel())
							{
								m_uPanelItem = uItem;
							}
							else
							if(uItem.isHeading())
							{
								if(uItemHead == null)
								{
									uItemHead = uItem; // from <heading>
								}
							}
							else
							{
								szSection = uItem.getSectionTitle();
								// Items with an empty section title go to the default section
								// placed at the end.
								if(szSection.length() == 0)
								{
									arDefaultSection.add(uItem);
								}
								else
								{
									nSect = arSections.size();

									boolean bDeja = false;

									// A linear search keeps each section title once, in the order
									// first seen, so titles S1, S2, S1 give the sections S1 and
									// S2.
									if(nSect > 0)
									{
										for(j = 0; j < nSect; j++)
										{
											if(m_bCancel == true)
											{
												return;
											}

											szDeja = arSections.get(j);
											if(szDeja.compareTo(szSection) == 0)
											{
												bDeja = true;
												break;
											}
										}
									}

									if(bDeja == false)
									{
										arSections.add(szSection);
									}
								}
							}
						}

						if(m_bCancel == false)
						{
							if(uItemHead != null)
							{
								arFinalItems.add(uItemHead); // first item
							}

							nSect = arSections.size();

							if(nSect > 0)
							{
								int k = -1;

								for(j = 0; j < nSect; j++)
								{
									if(m_bCancel == true)
									{
										return;
									}

									k = -1;

									szDeja = arSections.get(j);

									// Second pass: every item whose section title equals the
									// current one, in input order. Items B in S1, C in S2 and D in
									// S1 give S1 header, B, D, then S2 header, C.
									for(i = 0; i < nSize; i++)
									{
										if(m_bCancel == true)
										{
											return;
										}

										uItem = arItems.get(i);
										if(uItem == null)
										{
											break;
										}

										szSection = uItem.getSectionTitle();
										if(szSection.compareTo(szDeja) == 0)
										{
											k++;

											if(0 == k)
											{
												arToList = new ArrayList<UItem>();
											}

											arToList.add(uItem);
										}
									}

									UItem uItemHead1 =  new UItem();
									uItemHead1.setSectionTitle(szDeja);
									uItemHead1.setListing(true);
									// HC holds the section's item count, 2 for S1 in the example
									// above.
									uItemHead1.setHC(arToList.size()); // amount of items under this heading
									arFinalItems.add(uItemHead1);
									arFinalItems.addAll(arToList);

									arToList.clear();
								}
							}

							if(m_bCancel == false)
							{
								if(arDefaultSection.size() > 0)
								{
									// The default section gets a header only when something comes
									// before it, and its HC is the size of the list built so far:
									// heading, S1 header, B, D, S2 header, C gives 6. A list with
									// only unsectioned items gets no header at all.
									if(arFinalItems.size() > 0)
									{
										String szHead = getString(R.string.default_section);

										UItem uItemHead1 = new UItem();
										uItemHead1.setSectionTitle(szHead);
										uItemHead1.setListing(true);
										uItemHead1.setHC(arFinalItems.size());
										arFinalItems.add(uItemHead1); // heading
									}

									arFinalItems.addAll(arDefaultSection);
								}

								if(m_arItems != null)
								{
									m_arItems.clear();
								}

								m_arItems = arFinalItems;
							}
						}
					}
				}
			}
		}
	}

	// ##########################################################################################################
	public void createAdapter()
	{
		// Runs on the UI thread. An empty or missing list shows the empty-list row through
		// errorAdapter instead of building an adapter for it.
		if(m_uItemAdapter != null)
		{
			m_uItemAdapter.clear();
		}

		m_uItemAdapter = null;

		if(m_arItems == null || m_arItems.size() == 0)
		{
			String szTitle = getString(R.string.xml_empty);
			String szLabel = getString(R.string.xml_under);
			errorAdapter(szTitle, szLabel, null);

			return;
		}

		m_uItemAdapter = new UItemAdapter(this, R.layout.list_row_1, m_arItems);

		m_uItemAdapter.setIcons(m_bmDefaultThumb, m_bmDefaultPicto);
		m_uItemAdapter.setURLEntities(m_aszURLEntities);
		m_uItemAdapter.mustUseCheckBoxInOptions(m_bIsOptionControlList);

		// The pager header is added before the new adapter is set, because setPagerInterface may
		// clear the list's adapter while it adds the header.
		setPagerInterface();
		m_listView.setAdapter(m_uItemAdapter);

		if(m_uItemAdapter != null)
		{
			m_uItemAdapter.notifyDataSetChanged();
		}

		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the locate and search
		// items follow the new list's settings.
		invalidateOptionsMenu();
	}

	// ##########################################################################################################
	public void errorAdapter(String szError, String szException, Exception e)
	{
		// stop animation etc.
		setLoading(false);

		// Replaces the whole list with one warning row and drops the pager header. It is used for
		// stops, empty lists, checkURL errors and exceptions, and has to run on the UI thread
		// since it sets views.
		if(m_arItems != null)
		{
			m_arItems.clear();
		}
		else
		{
			m_arItems = new ArrayList<UItem>();
		}

		if(m_viewPagerLayout != null)
		{
			m_listView.removeHeaderView(m_viewPagerLayout);
			m_viewPagerLayout = null;
		}

		m_exceptionItem = new UItem();
		m_exceptionItem.setTL(UItem.s_nLIST_ITEM_1);
		m_exceptionItem.setListTitle(szError);
		m_exceptionItem.setListDescription(szException);

		// With an exception the row becomes an embedded web item, so tapping it makes loadItem
		// show the stack trace instead of a page.
		if(e != null)
		{
			m_exceptionItem.setException(e);
			m_exceptionItem.setTC(UItem.s_nEMBEDWEB);
			m_exceptionItem.setContentTitle(getString(R.string.web_error));
			m_exceptionItem.setListDescription(getString(R.string.click_for_details));
		}

		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default_warn_red);
		m_exceptionItem.setThumb(bitmap);

		m_arItems.add(m_exceptionItem);
		m_uItemAdapter = new UItemAdapter(this, R.layout.list_row_1, m_arItems);
		m_listView.setAdapter(m_uItemAdapter);

		updateIcon();
	}

	// ##########################################################################################################
	public boolean isLocated()
	{
		return(m_location != null);
	}

	// ##########################################################################################################
	public Location getLocation()
	{
		return(m_location);
	}

	// ##########################################################################################################
	public void setLocation(Location location)
	{
		// Reloads when the location is cleared or a different Location object is given; passing
		// the same object again does nothing. With null the list reloads without coordinates.
		boolean bChanged = (location == null || m_location != location);

		m_location = location;

		String szURL = m_szURL;
		if(bChanged == true)
		{
			setURL(szURL);
		}
	}

	// ##########################################################################################################
	public boolean isSearchable()
	{
		return(m_bSearchable);
	}

	// ##########################################################################################################
	public boolean isLocatable()
	{
		return(m_nLocateState != UApplication.s_nLOCATE_NONE);
	}

	// ##########################################################################################################
	public void updateMenuItems()
	{
		// Called from setLoading and onPrepareOptionsMenu. The locate icon shows whether a
		// position is set, and every enabled item is greyed and disabled while loading.
		if(m_locateItem != null)
		{
			boolean bLocated = (m_location != null);

			if(bLocated == true)
			{
				Drawable drawableIcon = getResources().getDrawable(R.drawable.ic_action_location_found);
				if(m_bLoading == true)
				{
					// mutate keeps the grey filter on this copy only, not on the drawable shared
					// through the resources.
					drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}

				m_locateItem.setIcon(drawableIcon);
				m_locateItem.setTitle(getString(R.string.menu_location_disable));
			}
			else
			{
				Drawable drawableIcon = getResources().getDrawable(R.drawable.ic_action_location_off);
				if(m_bLoading == true)
				{
					drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}

				m_locateItem.setIcon(drawableIcon);
				m_locateItem.setTitle(getString(R.string.menu_location_enable));
			}

			m_locateItem.setEnabled((m_bLoading == true ? false : true));
			m_locateItem.setVisible(isLocatable());
		}

		if(m_reloadItem != null)
		{
			if(m_bLoading == true)
			{
				m_reloadItem.setTitle(getString(R.string.menu_stop));
				m_reloadItem.setIcon(R.drawable.ic_action_cancel);
			}
			else
			{
				m_reloadItem.setTitle(getString(R.string.menu_refresh));
				m_reloadItem.setIcon(R.drawable.ic_action_refresh);
			}
		}

		if(m_searchItem != null)
		{
			Drawable drawableIcon = getResources().getDrawable(R.drawable.ic_action_search);
			if(m_bLoading == true)
			{
				drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}

			m_searchItem.setIcon(drawableIcon);
			m_searchItem.setEnabled((m_bLoading == true ? false : true));
			m_searchItem.setVisible(isSearchable());
		}
	}

	// ##########################################################################################################
	public boolean isLoading()
	{
		return(m_bLoading);
	}

	// ##########################################################################################################
	public void setLoading(boolean bLoading)
	{
		// Has to be called on the UI thread, since it touches views and menu items. The lieutenant
		// view and its progress bar are visible only while loading.
		m_bLoading = bLoading;

		if(m_progressDialog != null && m_progressDialog.isShowing() == true)
		{
			m_progressDialog.hide();
		}

		if(m_lieutenantView != null)
		{
			m_lieutenantView.setVisibility((bLoading == true ? View.VISIBLE : View.INVISIBLE));
			if(m_progressBar != null)
			{
				m_progressBar.setVisibility((bLoading == false ? View.INVISIBLE : View.VISIBLE));
			}
		}

		updateMenuItems();
	}

	// ##########################################################################################################
	public void setPanelInterface()
	{
		// Needs m_uItemAdapter for the thumb image loader; getItemsReturnRun calls this only after
		// an adapter exists.
		if(m_uPanelItem != null)
		{
			if(m_panelLayout == null)
			{
				m_panelLayout = (LinearLayout)findViewById(R.id.panel_layout);
			}

			if(m_panelLayout != null)
			{
				m_panelLayout.removeAllViews();
				m_uPanelItem.inflateControls(this, m_panelLayout, m_uItemAdapter.getImageLoaderThumb());

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if(m_uPanelItem.getPanelPos() == UItem.s_nPANEL_TOP)
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				}
				else
				{
					layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				}

				m_panelLayout.setLayoutParams(layoutParams);
				m_panelLayout.setVisibility(View.VISIBLE);

				// The list is padded by the panel's height on the panel's side so no row sits
				// under the panel; the minimum control height is used when known, the measured
				// height otherwise.
				int nH = m_uPanelItem.getMinControlsHeight();
				if(nH > 0)
				{
					if(m_uPanelItem.getPanelPos() == UItem.s_nPANEL_TOP)
					{
						m_listView.setPadding(0, nH, 0, 0);
					}
					else
					{
						m_listView.setPadding(0, 0, 0, nH);
					}
				}
				else
				{
					// height unknown yet : measure the panel once it has been laid out
					TimerTask timerTask = new TimerTask()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(m_listView != null && m_panelLayout != null && m_uPanelItem != null)
									{
										int nPanelH = m_panelLayout.getHeight();

										if(m_uPanelItem.getPanelPos() == UItem.s_nPANEL_TOP)
										{
											m_listView.setPadding(0, nPanelH, 0, 0);
										}
										else
										{
											m_listView.setPadding(0, 0, 0, nPanelH);
										}
									}
								}
							});
						}
					};

					// Measured 100 ms after scheduling, on the UI thread; the null checks cover a
					// panel or list gone meanwhile.
					long lDelay = 100L;

					Timer time = new Timer();
					time.schedule(timerTask, lDelay);
				}
			}
		}
	}

	// ##########################################################################################################
	public void setAutoRefreshTimer()
	{
		// Created at most once: while the timer exists, later loads do not reschedule it even if
		// their period differs. m_nAutoRefresh serves as both first delay and period in ms, so
		// 60000 reloads every minute, skipping ticks that find a load running.
		if(m_autoRefreshTimer == null && m_nAutoRefresh > 0)
		{
			TimerTask timerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// A tick already queued when the timer was stopped reloads nothing.
							if(m_bLoading == false && m_autoRefreshTimer != null)
							{
								reloadMe();
							}
						}
					});
				}
			};

			m_autoRefreshTimer = new Timer();
			m_autoRefreshTimer.scheduleAtFixedRate(timerTask, m_nAutoRefresh, m_nAutoRefresh);
		}
	}

	// ##########################################################################################################
	public void setPagerInterface()
	{
		// Builds or refreshes the picture pager header from the parsed pager data; without
		// pictures nothing is added.
		if(m_pagerData != null)
		{
			ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
			if(arPicturePages != null)
			{
				int nSize = arPicturePages.size();
				if(nSize != 0)
				{
					UStyle uStyle = m_pagerData.getStyle();

					if(m_viewPagerLayout == null)
					{
						// The adapter is cleared before addHeaderView because older ListView
						// versions accept header views only while no adapter is set; createAdapter
						// sets the adapter again right after.
						m_listView.setAdapter(null);

						LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
						m_viewPagerLayout = layoutInflater.inflate(R.layout.view_pager, null);
						m_viewPager = (UEmbedableViewPager)m_viewPagerLayout.findViewById(R.id.view_pager);
						m_pagerIndicator = (UCirclePageIndicator)m_viewPagerLayout.findViewById(R.id.indicator);

						if(m_viewPager != null)
						{
							int nW = m_pagerData.getW();
							int nH = m_pagerData.getH();

							if(nW > 0)
							{
								m_viewPager.setMinimumWidth(nW);
							}

							if(nH > 0)
							{
								m_viewPager.setMinimumHeight(nH);
							}

							m_viewPager.setOnTouchListener(new UPagerInScrollViewTouchHelper(this));

							GestureDetector gestureDetector = new GestureDetector(this, new UInnerScrollDetector(this));
							m_viewPager.setGestureDetector(gestureDetector);

							m_listView.addHeaderView(m_viewPagerLayout);
						}
					}

					// A new pager adapter is made on every call, so each load shows its own
					// pictures even when the header view is reused.
					if(m_viewPager != null)
					{
						m_pagerAdapter = new UImagePagerAdapter(this, arPicturePages, null);
						if(uStyle != null)
						{
							m_pagerAdapter.setStyle(uStyle);
						}

						m_viewPager.setAdapter(m_pagerAdapter);
					}

					if(m_pagerIndicator != null)
					{
						m_pagerIndicator.setViewPager(m_viewPager);
						if(uStyle != null)
						{
							m_pagerIndicator.setFillColor(uStyle.getFontColor());
							m_pagerIndicator.setStrokeColor(uStyle.getFontColor());
						}
					}

					setPagerAutoSwipeTimer();
				}
			}
		}
	}

	// ##########################################################################################################
	public void notPagerAutoSwipeTimer()
	{
		// Stops the auto swipe; onTouchTap and onDestroy call it.
		if(m_pagerAutoSwipeTimer != null)
		{
			m_pagerAutoSwipeTimer.cancel();
			m_pagerAutoSwipeTimer = null;
		}
	}

	// ##########################################################################################################
	public void setPagerAutoSwipeTimer()
	{
		// Starts only when no timer is running, so onTouchOut after a tap restarts it once. The
		// delay from the pager data is both first delay and period in ms; 0 or less means no auto
		// swipe.
		if(m_viewPager != null && m_pagerAutoSwipeTimer == null && m_pagerData != null)
		{
			int nPagerAutoSwipeDelay = m_pagerData.getAutoSwipeDelay();
			if(nPagerAutoSwipeDelay > 0)
			{
				ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
				if(arPicturePages != null && arPicturePages.size() != 0)
				{
					TimerTask timerTask = new TimerTask()
					{
						@Override
						public void run()
						{
							runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									if(m_viewPager != null && m_pagerAutoSwipeTimer != null && m_pagerData != null)
									{
										ArrayList<UPicture> arPages = m_pagerData.getPictures();
										if(arPages != null)
										{
											int nCur = m_viewPager.getCurrentItem();
											int nMax = arPages.size();

											if(nMax > 0)
											{
												// next page, back to the first one after the last
												nCur++;
												// Wraps around: with 3 pictures the page after index
												// 2 is index 0.
												if(nCur >= nMax)
												{
													nCur = 0;
												}

												m_viewPager.setCurrentItem(nCur);
											}
										}
									}
								}
							});
						}
					};

					m_pagerAutoSwipeTimer = new Timer();
					m_pagerAutoSwipeTimer.scheduleAtFixedRate(timerTask, nPagerAutoSwipeDelay, nPagerAutoSwipeDelay);
				}
			}
		}
	}

	// ##########################################################################################################
	@Override
	public void onPageChanged(int index)
	{
	}

	// ##########################################################################################################
	@Override
	public void onPageSwiped(int index)
	{
	}

	// ##########################################################################################################
	@Override
	public void onPageSingleTapped(int index)
	{
		// An index of -1 means the page being shown. The tapped picture's link opens in
		// ActivityWeb with its caption as heading, plus the list's icon, name, action bar colour
		// and padding.
		if(m_pagerData != null && m_viewPager != null)
		{
			ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
			if(arPicturePages != null)
			{
				int nSize = arPicturePages.size();
				if(nSize != 0 && index < nSize)
				{
					if(-1 == index)
					{
						index = m_viewPager.getCurrentItem();
					}

					if(-1 != index)
					{
						UPicture uPicture = arPicturePages.get(index);

						String szURL = uPicture.getLinkURL();
						String szName = uPicture.getCaption();

						Bundle bundle = new Bundle();
						bundle.putString("Link", szURL);
						bundle.putString("Head", szName);

						String szIcon = m_szIcon;
						if(szIcon != null && szIcon.length() > 0)
						{
							bundle.putString("Icon", szIcon);
						}

						szName = m_szName;
						bundle.putString("Name", szName);

						if(m_szActionBarColor != null && m_szActionBarColor.length() > 0)
						{
							bundle.putString("ActionBarColor", m_szActionBarColor);
						}

						if(m_szTitleFrontPadding != null && m_szTitleFrontPadding.length() > 0)
						{
							bundle.putString("TitleFrontPadding", m_szTitleFrontPadding);
						}

						Intent intent = new Intent(this, ActivityWeb.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, UApplication.s_nWEB_ACTIVITY_ID);
					}
				}
			}
		}
	}

	// ##########################################################################################################
	@Override
	public void onPageDoubleTapped(int index)
	{
	}

	// ##########################################################################################################
	@Override
	public void onTouchTap()
	{
		notPagerAutoSwipeTimer();
	}

	// ##########################################################################################################
	@Override
	public void onTouchOut()
	{
		setPagerAutoSwipeTimer();
	}

	// ##########################################################################################################
	private void itemClicked(int nPosition)
	{
		if(m_arItems != null && m_uItemAdapter != null)
		{
			Object o = null;

			// The picture pager header takes the first position. Positions outside m_arItems
			// are ignored.
			nPosition -= m_listView.getHeaderViewsCount();
			if(m_uItemAdapter != null && nPosition >= 0 && nPosition < m_arItems.size())
			{
				o = m_arItems.get(nPosition);
			}

			if(o != null && m_uItemAdapter != null)
			{
				UItem uItem = (UItem)o;
				loadItem(uItem);
			}
		}
	}

	// ##########################################################################################################
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Whatever the result, the worker paused in loadItem before opening another activity is
		// resumed on return.
		wakenThread();
	}

	// ##########################################################################################################
	// content type : 1, 2 web page (2 may carry a map location), 3 external viewer, 4, 5 new list
	private void loadItem(UItem uItem)
	{
		// Generated section headers have listing set and are ignored, as is any item whose content
		// type matches no case below.
		if(uItem != null && uItem.isListing() == false)
		{
			String szURL = uItem.getContentLink();
			int nItemType = uItem.getTC();
			boolean bCarto = false;
			boolean bImage = false;
			String szName = uItem.getContentTitle();
			String szCapt = "";
			String szDesc = "";
			String szHTML = "";

			switch(nItemType)
			{
				case UItem.s_nEMBEDWEB:
				case UItem.s_nCARTOWEB:
				{
					if(UItem.s_nCARTOWEB == nItemType && uItem.isLocated() == true)
					{
						bCarto = true;
					}

					int nActivityType = UApplication.s_nWEB_ACTIVITY_ID;
					Class<?> c = ActivityWeb.class;
					boolean bTitle = true;

					// An error row carries its exception: the stack trace goes out in the Html
					// extra and the Link extra is left empty.
					if(uItem.hasException() == true)
					{
						// show the stack trace instead of a page
						szURL = "";

						Exception e = uItem.getException();
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						szHTML = sw.toString();
					}
					else
					{
						// A web item without a link opens nothing.
						if(szURL == null || szURL.length() == 0)
						{
							break;
						}

						if(szURL.contains("system=android") == false)
						{
							if(szURL.contains("?") == false)
							{
								szURL += "?system=android";
							}
							else
							{
								szURL += "&system=android";
							}
						}
					}

					if(-1 != nActivityType && c != null)
					{
						// The worker is paused while the other activity is shown; onActivityResult
						// wakens it.
						pauseThread();

						Bundle bundle = new Bundle();
						bundle.putString("Link", szURL);
						bundle.putBoolean("Maps", bCarto);

						if(bTitle == true)
						{
							bundle.putString("Head", szName);
						}
						else
						{
							bundle.putString("Name", szName);
						}

						if(bImage == true)
						{
							bundle.putString("Name", szName);
							bundle.putString("Capt", szCapt);
							bundle.putString("Desc", szDesc);
						}

						if(bCarto == true)
						{
							bundle.putDouble("Lati", uItem.getLatitude());
							bundle.putDouble("Long", uItem.getLongitude());
							bundle.putString("MapT", uItem.getMapsTitle());
							bundle.putString("MapS", uItem.getMapsSTitle());
						}

						String szIcon = m_szIcon;
						if(szIcon != null && szIcon.length() > 0)
						{
							bundle.putString("Icon", szIcon);
						}

						// Name is put last with the list's own name, so the extra always carries
						// m_szName whatever was put before.
						szName = m_szName;
						bundle.putString("Name", szName);

						if(szHTML != null && szHTML.length() > 0)
						{
							bundle.putString("Html", szHTML);
						}

						if(m_szActionBarColor != null && m_szActionBarColor.length() > 0)
						{
							bundle.putString("ActionBarColor", m_szActionBarColor);
						}

						if(m_szTitleFrontPadding != null && m_szTitleFrontPadding.length() > 0)
						{
							bundle.putString("TitleFrontPadding", m_szTitleFrontPadding);
						}

						Intent intent = new Intent(this, c);
						intent.putExtras(bundle);
						startActivityForResult(intent, nActivityType);
					}
					break;
				}

				case UItem.s_nALIENWEB:
				{
					// The system picks the viewer for ACTION_VIEW; if nothing can handle the URI,
					// startActivity throws ActivityNotFoundException.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
					startActivity(i);
					break;
				}

				case UItem.s_nOPENLIST:
				case UItem.s_nSWAPLIST:
					// location manager
					if(m_location != null)
					{
						if(szURL.contains("?") == true)
						{
							szURL = szURL + "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
						}
						else
						{
							szURL = szURL + "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
						}
					}

					setURL(szURL);
					break;

				default:
					break;
			}
		}
	}

	// ##########################################################################################################
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// When this activity is hosted in a parent that implements IActivity, the key goes to the
		// parent first; if the parent returns false the event is consumed here, otherwise normal
		// handling follows.
		Activity f_activity = getParent();

		if(f_activity != null && f_activity instanceof IActivity && f_activity.onKeyDown(keyCode, event) == false)
		{
			return(true);
		}

		return(super.onKeyDown(keyCode, event));
	}

	// ##########################################################################################################
	@Override
	public void onTap()
	{
	}

	// ##########################################################################################################
	@Override
	public void onEnd()
	{
	}
}
