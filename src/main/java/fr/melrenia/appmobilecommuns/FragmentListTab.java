/*
 * Shows a list loaded from a server URL, with an optional picture pager on top, an optional
 * control panel and paginated loading. setURL pushes a URL onto the history stack m_aszURLs,
 * resets the per-load state and starts a UPausableThread that runs getItems. getItems rewrites the
 * URL, fetches and SAX-parses it in downloadList, which also sets the reload, locate, refresh,
 * pagination and pager state. createHeadings then regroups the rows into sections, and
 * getItemsReturnRun builds the adapter, pager, panel and refresh timer on the UI thread. Failures
 * and cancels become a single row through errorAdapter, and scrolling to the bottom fetches later
 * pages through loadMoreItems and loadMoreItemsReturnRun. Row clicks open a web screen or an
 * external viewer, or push a sub-list URL into this same fragment.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.xml.sax.InputSource;

public class FragmentListTab extends Fragment implements ITabFragment, IPageSelector, ITouchDetector
{
   /**
    * private data members
    */
   private U1Tab m_u1Tab = null;
   /**
    * Rows currently shown, including the separator rows that createHeadings inserts.
    * createHeadings replaces this reference on the loader thread, and loadMoreItemsReturnRun
    * appends pages to it.
    */
   private ArrayList<UItem> m_arItems = null;
   /**
    * Rebuilt on every load by createAdapter or errorAdapter. itemClicked ignores clicks while it
    * is null.
    */
   private UItemAdapter m_uItemAdapter = null;
   private ListView m_listView = null;
   /**
    * Thread of the current full load. pauseThread, wakenThread and cancelMe act on it, but not on
    * the pagination thread started from the scroll listener.
    */
   private UPausableThread m_thread = null;
   /**
    * Runnable handed to m_thread. A new one is built by each setURL call and simply calls
    * getItems.
    */
   private Runnable m_runnable;
   private Bitmap m_bmDefaultThumb = null;
   private Bitmap m_bmDefaultPicto = null;
   private View m_fragmentView = null;
   private boolean m_bLoaded = false;
   /**
    * Navigation history. The last entry is the URL currently shown, setURL never pushes a copy of
    * the current top, and goBack and checkForReload pop entries but keep index 0.
    */
   private ArrayList<String> m_aszURLs = null;
   private U1App m_u1App = null;
   /**
    * True from setURL, or from the start of a page request, until the result or the error is
    * shown. It greys and disables the menu items and blocks pagination and auto refresh.
    */
   private boolean m_bLoading = false;
   /**
    * Set only when the reply holds a search row (s_nLIST_ITEM_1000). It is reset at the start of
    * each setURL load.
    */
   private boolean m_bSearchable = false;
   /**
    * Taken from the last reply. checkForReload compares it with UApplication.s_nRELOAD_AUTO.
    */
   private int m_nReloadState = 0;
   private Location m_location = null;
   private MenuItem m_locateItem = null;
   /**
    * setURL takes a default from the app, and downloadList then replaces it with the reply's
    * value. While it equals s_nLOCATE_NONE the locate menu item is hidden and onCreateView starts
    * no load.
    */
   private int m_nLocateState = 0;
   /**
    * Raised by cancelMe and lowered by setURL. The loader thread checks it so that a stopped load
    * neither regroups rows nor replaces the stopped row.
    */
   private boolean m_bCancel = false;
   private MenuItem m_reloadItem = null;
   private MenuItem m_searchItem = null;
   private LinearLayout m_panelLayout = null;
   /**
    * Panel row taken from the reply by createHeadings and laid out by setPanelInterface. Null when
    * the reply has no panel.
    */
   private UItem m_uPanelItem = null;
   /**
    * Refresh period from the reply. It is passed to Timer.scheduleAtFixedRate as both delay and
    * period, so it is in milliseconds, and a value of 0 or less means no timer.
    */
   private int m_nAutoRefresh = 0;
   private Timer m_autoRefreshTimer = null;
   private IOnCompleteListener m_onCompleteListener = null;
   /**
    * Each entry is a "from;to" pair. Every occurrence of the first part in a URL is replaced by
    * the second part before the URL is checked and requested.
    */
   private String[] m_aszURLEntities = null;
   /**
    * When raised, the next checkForReload trims the history back to its root and reloads. The flag
    * is cleared at that point.
    */
   private boolean m_bCheckForReload = false;
   private ArrayList<UStyleHolder> m_arStyleSheets = null;
   /**
    * Raw resource id of an extra stylesheet XML. setInterface parses it only when the id is
    * positive, so the default -1 means none.
    */
   private int m_nStyleSheetsXmlID = -1;
   /**
    * Row that shows the last error or the stopped state. It is rebuilt by each errorAdapter call
    * and cleared when a new load starts.
    */
   private UItem m_exceptionItem = null;
   private boolean m_bChangeSubListTitle = true;
   private String m_szActionBarColor = "";
   private String m_szSubListTitle = "";
   private String m_szTitleFrontPadding = "";
   /**
    * Empty view of the list, holding the progress bar. setLoading shows it while loading and hides
    * it afterwards.
    */
   private View m_lieutenantView = null;
   private String m_szIcon = "";
   private Activity m_activity = null;
   private ProgressBar m_progressBar = null;
   /**
    * Whether the reply allows more pages. downloadList sets it from each full load.
    */
   private boolean m_bPagination = false;
   /**
    * Number of the last page requested. setURL resets it to 0, and loadMoreItems increments it
    * before each request.
    */
   private int m_nCurrentPage = 0;
   /**
    * Rows of the last page request. It stays null when the request fails, and
    * loadMoreItemsReturnRun then takes that as the end of the list.
    */
   private ArrayList<UItem> m_arMores = null;
   /**
    * Connection of the latest request. It is shared by both loader threads and by cancelMe, which
    * disconnects it to abort a blocking read.
    */
   private HttpURLConnection m_connection = null;
   private ProgressDialog m_progressDialog = null;
   /**
    * Stops further page requests until the next createAdapter call resets it.
    */
   private boolean m_bEndOfListReached = false;
   private boolean m_bEnableNavigation = false;
   private boolean m_bEnableShareProvider = false;
   /**
    * Running auto-swipe timer, or null. There is at most one at a time.
    */
   private Timer m_pagerAutoSwipeTimer = null;
   /**
    * Pager description from the last reply. When it is not null the pager header sits at list
    * position 0.
    */
   private UPagerData m_pagerData = null;
   private View m_viewPagerLayout = null;
   private UEmbedableViewPager m_viewPager = null;
   private UImageFragmentPagerAdapter m_pagerAdapter = null;
   private UCirclePageIndicator m_pagerIndicator = null;
   private boolean m_bEnableSocialize = false;
   /**
    * Raised by getItems when any row has getTL at or above s_nLIST_ITEM_10000. The value is passed
    * to the adapter to switch on check boxes.
    */
   private boolean m_bIsOptionControlList = false;
   /**
    * URL given to setURL before an activity was attached. onAttach replays it.
    */
   private String m_szDelayedURL = null;
   
   /**
    * Constructor
    */
   public FragmentListTab()
   {
      // Created up front so that getItemsArray and itemClicked see an empty list rather than null
      // before the first load.
      m_arItems = new ArrayList<UItem>();
   } // FragmentListTab
   
   /**
    * Tab setter
    * @param u1Tab
    */
   public void setTab(U1Tab u1Tab)
   {
      m_u1Tab = u1Tab;
   } // setTab
   
   /**
    * Set URLs entities for auto replace
    * @param aszURLEntities
    */
   public void setURLEntities(String[] aszURLEntities)
   {
      // Example: with an entry "AAA;BBB", every "AAA" in a URL becomes "BBB". Entries with an
      // empty or missing side are skipped by setURL, getItems and loadMoreItems.
      m_aszURLEntities = aszURLEntities;
   } // setURLEntities
   
   public void setActionBarColor(String szActionBarColor)
   {
      m_szActionBarColor = szActionBarColor;
   } // setActionBarColor
   
   /**
    * Set stylesheet XML ID in local raw resources folder
    * @param nStyleSheetsXmlID
    */
   public void setStyleSheetsXmlID(int nStyleSheetsXmlID)
   {
      m_nStyleSheetsXmlID = nStyleSheetsXmlID;
   } // setStyleSheetsXmlID
   
   /**
    * action bar icon setter
    * @param szIcon
    */
   public void setActionBarIcon(String szIcon)
   {
      m_szIcon = szIcon;
   } // setActionBarIcon
   
   /**
    * Flag to change subListTiltle getter
    * @return
    */
   public boolean mustChangeSubListTitle()
   {
      return m_bChangeSubListTitle;
   } // mustChangeSubListTitle
   
   /**
    * Flag to change subListTiltle setter
    * @param bChangeSubListTitle
    */
   public void setChangeSubListTitle(boolean bChangeSubListTitle)
   {
      m_bChangeSubListTitle = bChangeSubListTitle;
   } // setChangeSubListTitle
   
   /**
    * Sub list title getter
    * @return
    */
   public String getSubListTitle()
   {
      return m_szSubListTitle;
   } // getSubListTitle
   
   /**
    * set title front padding
    * @param TitleFrontPadding
    */
   public void setTitleFrontPadding(String TitleFrontPadding)
   {
      m_szTitleFrontPadding = TitleFrontPadding;
   } // setTitleFrontPadding
   
   /**
    * enable navigation between list items in the web content
    * @param bEnableNavigation
    */
   public void enableNavigation(boolean bEnableNavigation)
   {
      m_bEnableNavigation = bEnableNavigation;
   } // enableNavigation

   public void enableSocialize(boolean bEnableSocialize)
   {
      m_bEnableSocialize = bEnableSocialize;
   } // enableSocialize

   public void enableShareProvider(boolean bEnableShare)
   {
      m_bEnableShareProvider = bEnableShare;
   } // enableShareProvider
   
   /**
    * app setter
    * @param u1App
    */
   public void setApp(U1App u1App)
   {
      m_u1App = u1App;
   } // setApp
   
   /**
    * Fragment life cycle callback
    */
   @Override
   public void onAttach(Activity activity)
   {
      super.onAttach(activity);

      // The loader threads and timer tasks read this field rather than getActivity, and each of
      // them checks it for null before posting to the UI thread.
      m_activity = activity; // keep local activity reference for use in the threads

      try
      {
         // The activity receives onStarting and onComplete from setLoading. Any host that does not
         // implement the interface is refused here.
         m_onCompleteListener = (IOnCompleteListener) activity;
      } // try

      catch(ClassCastException e)
      {
         throw new ClassCastException(activity.toString() + " must implement IOnCompleteListener");
      } // catch
      
      // got setURL message before having a pointer on the owner activity, so
      // do it now because here activity is attached to so we can get context safely
      if (null != m_szDelayedURL)
      {
         String szURL = m_szDelayedURL;
         // Cleared before the call so that the deferred URL is replayed only once. setURL will not
         // defer it again, since m_activity is now set.
         m_szDelayedURL = null;
         setURL(szURL);
      } // if
      
   } // onAttach

   /**
    * Fragment life cycle callback
    */
   @Override
   public void onDetach()
   {
      m_activity = null; // precautionaly we dropped the local reference to the owner activity
      // The auto-swipe timer thread would otherwise keep ticking after detach. Its ticks only act
      // while m_activity is set.
      notPagerAutoSwipeTimer();
      super.onDetach();
   } // onDetach
   
   // Override parent methods
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // Set when a locate state is active. In that case the first load is left to setLocation,
      // which appends the coordinates.
      boolean bLocate = false;
      
      // Called once after fragment creation at first tab creation
      // This is where we can define Action Bar Menu Items
      setHasOptionsMenu(true); // Enable Option Menu Click Callbacks
      // The view is inflated once and kept across tab switches. On later calls it is first
      // detached from its old parent, if it still has one, because a view can have only one parent.
      if (null == m_fragmentView)
      {
         // Inflated without attaching, because the fragment manager adds the returned view to the
         // container.
         m_fragmentView = inflater.inflate(R.layout.list_search, container, false);
         // Needs m_fragmentView to be set, since it looks up the list view and the lieutenant view
         // inside it.
         setInterface();
         
         // If we have to locate, loading is started from setLocation
         if (UApplication.s_nLOCATE_NONE != m_nLocateState)
            bLocate = true;
         
         // Lancer le chargement de la liste si on a une url a charger
         // et qu'on n'est pas en mode auto-localisation
         if (null != m_u1Tab && !bLocate && !m_bLoaded)
         {
            // Raised before setURL so that setLocation and checkForReload know that the tab link
            // has already been requested.
            m_bLoaded = true;
            String szURL = m_u1Tab.getLink();
            setURL(szURL);
         } // if
      } // if
      
      else if (null != m_fragmentView.getParent())
      {
         ((ViewGroup)m_fragmentView.getParent()).removeView(m_fragmentView);
      } // else

      return m_fragmentView;
   } // onCreateView
   
   /**
    * Called to set buttons states before they are shown
    */
   @Override
   public void onPrepareOptionsMenu(Menu menu)
   {
      // The menu items are cached on each prepare, so that updateMenuItems can restyle them later
      // as the loading state changes.
      m_locateItem = menu.findItem(UApplication.s_nID_MENU_LOCATE); // locate item
      if (null != m_locateItem)
      {
         // The locate item is shown and enabled only when the last load set a locate state other
         // than s_nLOCATE_NONE.
         boolean bLocatable = isLocatable();
         m_locateItem.setVisible(bLocatable);
         m_locateItem.setEnabled(bLocatable);
      } // if
      
      // These may be null when the host menu lacks the ids. updateMenuItems skips null items.
      m_reloadItem = menu.findItem(UApplication.s_nID_MENU_REFRESH); // reload item
      m_searchItem = menu.findItem(UApplication.s_nID_MENU_SEARCH); // search item
      
      updateMenuItems();
   } // onPrepareOptionsMenu

   /**
    * Fragment life cycle callback
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig)
   {
      super.onConfigurationChanged(newConfig);
      
      // Rebuild the list so the view pager is resized
      if (null != m_pagerData)
      {
         // An empty URL reloads the top of the history. That rebuilds the pager header and runs
         // adaptViewPagerHeight again for the new width.
         this.setURL("");
      } // if
      
   } // onConfigurationChanged
   
   // IPageSelector implementation
   @Override
   public void onPageChanged(int nIndex)
   {
   } // onPageChanged
   
   @Override
   public void onPageSwiped(int nIndex)
   {
   } // onPageSwiped
   
   @Override
   public void onPageSingleTapped(int nIndex)
   {
      // Reached from the pager's tap handling. It opens the tapped picture's link in ActivityWeb.
      if (null == m_pagerData || null == m_viewPager)
         return;
      
      ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
      if (null == arPicturePages)
         return;
      
      int nSize = arPicturePages.size(); 
      // Indexes past the end are ignored. An index of -1 passes this test and is replaced by the
      // pager's current page just below.
      if (0 == nSize || nIndex >= nSize)
         return;
      
      if (-1 == nIndex)
      {
         nIndex = m_viewPager.getCurrentItem();
      } // if
      
      if (-1 == nIndex)
         return;
      
      // Each picture supplies the link, the caption used as the "Head" title, and the social URL
      // passed as "Kurl".
      UPicture uPicture = arPicturePages.get(nIndex);
      String szURL = uPicture.getLinkURL();
      String szName = uPicture.getCaption();
      String szKurl = uPicture.getSocialURL();

      Bundle f_bundle = new Bundle();
      f_bundle.putString("Link", szURL);
      f_bundle.putString("Head", szName);
      
      if (null != m_u1App)
      {
         // The app icon is preferred, and m_szIcon set by setActionBarIcon is the fallback. No
         // "Icon" extra is sent when both are empty.
         String szIcon = m_u1App.getIcon();
         if (null == szIcon || 0 == szIcon.length())
         {
            szIcon = m_szIcon;
         } // if

         if (null != szIcon && 0 < szIcon.length())
         {
            f_bundle.putString("Icon", szIcon);
         } // if
         
         // "Name" always carries the app name here, while the picture caption stays in "Head".
         szName = m_u1App.getName();
         f_bundle.putString("Name", szName);
      } // if

      if (null != m_szActionBarColor && 0 < m_szActionBarColor.length())
      {
         f_bundle.putString("ActionBarColor", m_szActionBarColor);
      } // if

      if (null != m_szTitleFrontPadding && 0 < m_szTitleFrontPadding.length())
      {
         f_bundle.putString("TitleFrontPadding", m_szTitleFrontPadding);
      } // if

      // Provide allowed navigation button method
      if (m_bEnableNavigation)
      {
         // Every row is serialized as link, title and social URL joined by "}", with rows joined
         // by "{". Example: two rows give "l1}t1}s1{l2}t2}s2". Separator rows are included too.
         String szURLs = "";
         
         if (null != m_arItems)
         {
            int nCount = m_arItems.size();
            for (int nIndexItem = 0; nIndexItem < nCount; nIndexItem++)
            {
               UItem uItem = m_arItems.get(nIndexItem);
               if (!szURLs.isEmpty()) szURLs += "{";
               szURLs += uItem.getContentLink();
               szURLs += "}";
               szURLs += uItem.getContentTitle();
               szURLs += "}";
               szURLs += uItem.getSocialURL();
            } // for
         } // if
         
         if (!szURLs.isEmpty())
            f_bundle.putString("Navi", szURLs);
      } // if

      // Share and socialize switches are always sent, whatever their value.
      f_bundle.putBoolean("Send", m_bEnableShareProvider);
      f_bundle.putBoolean("Ksoc", m_bEnableSocialize);
      f_bundle.putString("Kurl", szKurl);

      if (null != m_activity)
      {
         Intent intentWeb = new Intent(m_activity, ActivityWeb.class);
         intentWeb.putExtras(f_bundle);
         // Started from the activity with request code s_nWEB_ACTIVITY_ID, so the result is
         // delivered to the activity.
         m_activity.startActivityForResult(intentWeb, UApplication.s_nWEB_ACTIVITY_ID);
      } // if
      
   } // onPageSingleTapped
   
   @Override
   public void onPageDoubleTapped(int nIndex)
   {
   } // onPageDoubleTapped
   
   // ITouchDetector implementation
   @Override
   public void onTouchTap()
   {
      // The auto swipe is stopped while a finger is on the pager and restarted by onTouchOut, so
      // it does not move the page under the user.
      notPagerAutoSwipeTimer();
   } // onTouchTap

   @Override
   public void onTouchOut()
   {
      setPagerAutoSwipeTimer();
   } // onTouchOut

   // private methods
   
   /**
    * Specific interface process
    * Called by onCreateView the 1st time
    */
   private void setInterface()
   {
      // Get default values  
      m_bmDefaultThumb = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_void);
      // Placeholder thumb and picto bitmaps. createAdapter hands both to every new item adapter.
      m_bmDefaultPicto = BitmapFactory.decodeResource(getResources(), R.drawable.ic_default_more);
      
      // Get ListView and lieutenantView
      m_listView = (ListView)m_fragmentView.findViewById(R.id.listview);
      
      // Set user callback
      m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id)
         {
            // The position counts the pager header when there is one. itemClicked removes that
            // offset.
            itemClicked(position, false);
         } // onItemClick
      });

      // Set lieutenant view for loading feedback
      m_lieutenantView = m_fragmentView.findViewById(R.id.lieutenant);
      if (null != m_lieutenantView)
      {
         m_progressBar = (ProgressBar)m_lieutenantView.findViewById(R.id.prog);
         // As empty view, the lieutenant view with its progress bar takes the list's place
         // whenever the adapter has no rows.
         m_listView.setEmptyView(m_lieutenantView);
      } // if
      
      // Set user callback
      m_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
      {
         @Override
         public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id)
         {
            // Returning true consumes the long press, so no normal click follows. Both gestures
            // lead to the same loadItem.
            itemClicked(pos, true);
            return true;
         } // onItemLongClick
      });
      
      // Set user scroll callback
      m_listView.setOnScrollListener(new AbsListView.OnScrollListener()
      {
         // First visible position at the last idle state. Comparing against it tells whether the
         // user scrolled down.
         int m_nLastFirstVisibleItem = 0;

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState)
         {
            if (SCROLL_STATE_IDLE == scrollState)
            {
               int nCurrentFirstVisibleItem = m_listView.getFirstVisiblePosition();

               // Scrolling up or not moving only records the position. Only a downward scroll can
               // ask for the next page.
               if (nCurrentFirstVisibleItem <= m_nLastFirstVisibleItem)
               {
                  m_nLastFirstVisibleItem = nCurrentFirstVisibleItem;
               } // if

               else
               {
                  m_nLastFirstVisibleItem = nCurrentFirstVisibleItem;
                  
                  // No request when paging is off, a load is running, or the end was already
                  // reached.
                  if (!m_bPagination || m_bLoading || m_bEndOfListReached)
                     return;
                  
                  int nViewHeight = 0;
                  int nCount = m_listView.getCount();
                  View v = (View) m_listView.getParent();
                  if (null != v)
                  {
                     nViewHeight = v.getMeasuredHeight();
                  } // if
                  int nListHeight = m_listView.getHeight();
                  
                  // A parent taller than the list means every row already fits on screen, so there
                  // is nothing further to page to. The end flag is raised instead.
                  if (nCount == 0 || nViewHeight > nListHeight)
                  {
                     m_bEndOfListReached = true;
                  } // if

                  else
                  {
                     int nLastVisiblePosition = m_listView.getLastVisiblePosition();
                     // The last row is visible, so the next page is requested. Example: 20 rows
                     // and a last visible position of 19 trigger a request.
                     if (nCount > 0 && nLastVisiblePosition >= nCount - 1 && nListHeight >= nViewHeight)
                     {
                        // Raised before the thread starts, so another idle scroll hits the guard
                        // above and cannot start a second request.
                        setLoading(true);
                        
                        if (null != m_activity)
                        {
                           // The dialog is built once and reused. setLoading hides it when the
                           // page arrives, and cancelling it through the back key calls
                           // setLoading(false).
                           if (null == m_progressDialog)
                           {
                              m_progressDialog = new ProgressDialog(m_activity);
                              m_progressDialog.setMessage(getString(R.string.loading_more));
                              m_progressDialog.setIndeterminate(true);
                              m_progressDialog.setCancelable(true);
                              m_progressDialog.setCanceledOnTouchOutside(false);
                              m_progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                              {
                                 @Override
                                 public void onCancel(DialogInterface dialog)
                                 {
                                    setLoading(false);
                                 } // onCancel
                              });
                           } // if
                           m_progressDialog.show();
                        } // if
                        
                        // Runs loadMoreItems on a plain Thread, separate from m_thread. It reports
                        // back through loadMoreItemsReturnRun.
                        final Thread thread = new Thread(null, loadMoreItems);
                        thread.start();
                     } // if
                  } // else
               } // else
            } // if
         } // onScrollStateChanged

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
         {
            if (totalItemCount > 0)
            {
               // Same fit test as in onScrollStateChanged. It lets a short list mark its end
               // without waiting for an idle scroll.
               if (m_bPagination && !m_bLoading && !m_bEndOfListReached)
               {
                  int nViewHeight = 0;
                  View v = (View) m_listView.getParent();
                  if (null != v)
                  {
                     nViewHeight = v.getMeasuredHeight();
                  } // if
                  int nListHeight = m_listView.getHeight();
                  
                  if (nListHeight < nViewHeight)
                  {
                     m_bEndOfListReached = true;
                  } // if
               } // if
            } // if
         } // onScroll
      });
      
      // The extra stylesheet is optional. Any read or parse failure is only printed, and
      // m_arStyleSheets then stays null, so createAdapter skips it.
      if (m_nStyleSheetsXmlID > 0)
      {
         try
         {
            // Fill stylesheet from xml file in local raw resources folder
            UStyleSAXParser uStyleSAXParser = new UStyleSAXParser();
            // m_activity is set here because onCreateView runs after onAttach.
            InputStream inputStream = m_activity.getResources().openRawResource(m_nStyleSheetsXmlID);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int i;
            // read returns -1 at end of stream, which ends the loop. Each chunk holds at most 4096
            // bytes.
            while ((i = inputStream.read(buf)) > 0)
            {
               byteStream.write(buf, 0, i);
            } // while
            // Decoded whole, so that no character is cut between two chunks
            String szXML = byteStream.toString();
            InputSource inputSource = new InputSource();
            inputSource.setEncoding("UTF-8");
            inputSource.setCharacterStream(new StringReader(szXML));
            // The parsed holders are applied by createAdapter after the app's own styles, on every
            // list built.
            m_arStyleSheets = uStyleSAXParser.parse(inputSource);
         } // try
         catch (Exception ex)
         {
            ex.printStackTrace();
         } // catch
      } // if
   } // setInterface

   /**
    * define panel interface after data download
    */
   public void setPanelInterface()
   {
      // Called on the UI thread by getItemsReturnRun after a new adapter exists. It does nothing
      // when the reply had no panel row.
      if (null == m_uPanelItem)
         return;
      
      if (null == m_panelLayout)
      {
         m_panelLayout = (LinearLayout)m_fragmentView.findViewById(R.id.panel_layout);
      } // if

      if (null != m_panelLayout)
      {
         // Old controls are removed first, so repeated loads do not stack panels.
         m_panelLayout.removeAllViews();
         // Uses the adapter's thumb loader, so the item adapter must already be built.
         // getItemsReturnRun calls this only when it is.
         m_uPanelItem.inflateControls(m_activity, m_panelLayout, m_uItemAdapter.getImageLoaderThumb());
         
         RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
         // The panel is pinned to the top or the bottom of its parent by a RelativeLayout rule,
         // according to the panel row's position.
         if (UItem.s_nPANEL_TOP == m_uPanelItem.getPanelPos()) // panel on top
         {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
         } // if
         else
         {
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         } // else
         
         m_panelLayout.setLayoutParams(layoutParams);
         m_panelLayout.setVisibility(View.VISIBLE);
         
         int nH = m_uPanelItem.getMinControlsHeight();
         // The list is padded by the panel height so that no row hides under the panel. Example: a
         // top panel of 120 px gives a top padding of 120.
         if (0 < nH)
         {
            if (UItem.s_nPANEL_TOP == m_uPanelItem.getPanelPos())
            {
               m_listView.setPadding(0, nH, 0, 0);
            } // if
            else
            {
               m_listView.setPadding(0, 0, 0, nH);
            } // else
         } // if

         else
         {
            // Panel height is only known after layout, so pad the list a bit later
            TimerTask timerTask = new TimerTask()
            {
               @Override
               public void run()
               {
                  if (null != m_activity)
                  {
                     m_activity.runOnUiThread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           if (null != m_listView && null != m_panelLayout && null != m_uPanelItem)
                           {
                              int nH = m_panelLayout.getHeight();
                              if (UItem.s_nPANEL_TOP == m_uPanelItem.getPanelPos())
                              {
                                 m_listView.setPadding(0, nH, 0, 0);
                              } // if
                              else
                              {
                                 m_listView.setPadding(0, 0, 0, nH);
                              } // else
                           } // if
                        } // run
                     });
                  } // if
               } // run
            };
            // One-shot timer 100 ms later. The task goes through runOnUiThread because Timer runs
            // tasks on its own thread.
            long lDelay = 100;
            Timer time = new Timer();
            time.schedule(timerTask, lDelay);
         } // else
      } // if

   } // setPanelInterface

   public void setPagerInterface()
   {
      // Called by createAdapter before the new item adapter is set. Nothing is built when there is
      // no pager data or the picture list is empty.
      if (null != m_activity && null != m_pagerData)
      {
         ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
         if (null != arPicturePages)
         {
            int nSize = arPicturePages.size(); 
            if (0 != nSize)
            {
               UStyle uStyle = m_pagerData.getStyle(); 
               // The adapter is detached so the header can be swapped. createAdapter sets the new
               // adapter right after this returns.
               m_listView.setAdapter(null);
               
               if (null != m_viewPagerLayout)
               {
                  // Any header from an earlier load is removed, so reloads do not stack pagers.
                  m_listView.removeHeaderView(m_viewPagerLayout);
               } // if
               
               LayoutInflater layoutInflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
               m_viewPagerLayout = layoutInflater.inflate(R.layout.view_pager, null);
               m_viewPager = (UEmbedableViewPager)m_viewPagerLayout.findViewById(R.id.view_pager);
               m_pagerIndicator = (UCirclePageIndicator)m_viewPagerLayout.findViewById(R.id.indicator);
   
               if (null != m_viewPager)
               {
                  // This fragment receives tap and touch-out events through ITouchDetector, which
                  // stop and restart the auto swipe.
                  m_viewPager.setOnTouchListener(new UPagerInScrollViewTouchHelper(this));
                  
                  // give view pager a gesture detector so it can be swiped inside the list
                  GestureDetector gestureDetector = new GestureDetector(m_activity, new UInnerScrollDetector(this));
                  // The gesture detector lets horizontal swipes move the pager while it sits
                  // inside the scrolling list.
                  m_viewPager.setGestureDetector(gestureDetector);
                  
                  // As a header, the pager becomes list position 0. That is why itemClicked shifts
                  // positions by one when pager data exists.
                  m_listView.addHeaderView(m_viewPagerLayout);
               } // if
   
               // The picture pages are fragments, so a FragmentActivity and its support fragment
               // manager are needed. Otherwise the pager gets no adapter.
               if (null != m_viewPager && m_activity instanceof FragmentActivity)
               {
                  FragmentActivity activity = (FragmentActivity)m_activity;
                  m_pagerAdapter = new UImageFragmentPagerAdapter(activity.getSupportFragmentManager(), arPicturePages, null);
                  if (null != uStyle)
                  {
                     m_pagerAdapter.setStyle(uStyle);
                  } // if
                  m_viewPager.setAdapter(m_pagerAdapter);
               } // if
               
               if (null != m_pagerIndicator)
               {
                  m_pagerIndicator.setViewPager(m_viewPager);
                  if (null != uStyle)
                  {
                     // The indicator dots take the font color of the pager style for both fill and
                     // stroke.
                     m_pagerIndicator.setFillColor(uStyle.getFontColor());
                     m_pagerIndicator.setStrokeColor(uStyle.getFontColor());
                  } // if
               } // if
               
               // The pager's final height depends on its width, which is only known after layout.
               adaptViewPagerHeight();
               
               // Starts paging automatically when the reply gave a positive swipe delay.
               setPagerAutoSwipeTimer();
            } // if
         } // if
      } // if
      
   } // setPagerInterface

   public void adaptViewPagerHeight()
   {
      // The height is derived from the width after the next layout pass, keeping the pictures'
      // aspect ratio.
      if (null != m_activity && null != m_pagerData && null != m_viewPager)
      {
         ViewTreeObserver viewTreeObserver = m_viewPager.getViewTreeObserver(); 
         if (null != viewTreeObserver)
         {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
               @SuppressWarnings("deprecation")
               @Override
               public void onGlobalLayout()
               {
                  if (null != m_viewPager && null != m_pagerData)
                  {
                     RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                     double dW = m_pagerData.getW();
                     double dH = m_pagerData.getH();
                     double dRatio = dW / dH;
                     int nViewPagerWidth = m_viewPager.getWidth();
                     // The height is the width divided by W/H. Example: W 16, H 9 and a width of
                     // 1080 give a ratio of 1.777…, so 607.5, truncated to 607.
                     float fViewPagerHeight = (float)(nViewPagerWidth / dRatio);
                     layoutParams.width = nViewPagerWidth;
                     layoutParams.height = (int)fViewPagerHeight;
                     layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                     m_viewPager.setLayoutParams(layoutParams);
         
                     // Remove on Global layout listener
                     ViewTreeObserver viewTreeObserver = m_viewPager.getViewTreeObserver();
                     if (null != viewTreeObserver)
                     {
                        // The listener is removed after its first run, since setLayoutParams
                        // triggers another layout pass. Before Jelly Bean only the older,
                        // deprecated removal method exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                           viewTreeObserver.removeGlobalOnLayoutListener(this);
                        } // if
                        else
                        {
                           viewTreeObserver.removeOnGlobalLayoutListener(this);
                        } // else
                     } // if
                  } // if
               } // onGlobalLayout
            });
         } // if
      } // if
   } // adaptViewPagerHeight

   /**
    * Touch listener that stops the auto swipe on finger down and restarts it on up, cancel or
    * outside. It returns false, so the view still handles the event.
    */
   public class InnerPagerInScrollViewTouchHelper implements View.OnTouchListener
   {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
         switch (event.getAction())
         {
            case MotionEvent.ACTION_DOWN:
               notPagerAutoSwipeTimer();
               break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
               setPagerAutoSwipeTimer();
               break;
         } // switch

         // The normal processing will happen next
         return false;
      } // onTouch
   } // InnerPagerInScrollViewTouchHelper

   // Location Providers callbacks
   public boolean isLocated()
   {
      return (null != m_location);
   } // isLocated
   
   public Location getLocation()
   {
      return m_location;
   } // getLocation
   
   /**
    * Returns whether the location changed. The same object counts as unchanged, while a new object
    * or null counts as changed.
    */
   public boolean setLocation(Location location)
   {
      String szURL = "";
      boolean bHasChanged = true;
      
      if (null != location)
      {
         if (m_location == location)
            bHasChanged = false;
      } // if
      
      m_location = location;
      
      // If no load was ever made, the tab link becomes the first URL. Otherwise szURL stays empty
      // and the current top URL is reloaded.
      if (null == m_aszURLs && null != m_u1Tab && !m_bLoaded)
      {
         m_bLoaded = true;
         szURL = m_u1Tab.getLink();
      } // if

      if (bHasChanged)
      {
         // The reload lets downloadList append the new coordinates, or drop them when the location
         // became null.
         setURL(szURL);
      } // if
      
      return bHasChanged;
   } // setLocation
   
   // provider interface functions
   public boolean isSearchable()
   {
      return m_bSearchable;
   } // isSearchable
   
   public boolean isLocatable()
   {
      return (UApplication.s_nLOCATE_NONE != m_nLocateState);
   } // isLocatable
   
   /**
    * Update ActionBar Menu Items (after menu creation, change URL, reload URL, stop, etc...)
    */
   public void updateMenuItems()
   {
      // The locate icon shows whether a location is held. It is greyed and disabled while loading.
      if (null != m_locateItem)
      {
         boolean bLocated = (null != m_location);
         Drawable drawableIcon;
         
         if (bLocated)
         {
            drawableIcon = getResources().getDrawable(R.drawable.ic_action_location_found);
            if (m_bLoading)
            {
               // mutate gives this drawable its own state, so the grey filter does not tint other
               // users of the same resource.
               drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            } // if
            m_locateItem.setIcon(drawableIcon);
            m_locateItem.setTitle(getString(R.string.menu_location_disable));
         } // if
         else
         {
            drawableIcon = getResources().getDrawable(R.drawable.ic_action_location_off);
            if (m_bLoading)
            {
               drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
            } // if
            m_locateItem.setIcon(drawableIcon);
            m_locateItem.setTitle(getString(R.string.menu_location_enable));
         } // else
         
         m_locateItem.setEnabled(!m_bLoading);
         
      } // if

      if (null != m_reloadItem)
      {
         // While loading, the refresh item turns into a stop item. reloadMe cancels in that case
         // instead of reloading.
         if (m_bLoading)
         {
            m_reloadItem.setTitle(getString(R.string.menu_stop));
            m_reloadItem.setIcon(R.drawable.ic_action_cancel);
         } // if
         else
         {
            m_reloadItem.setTitle(getString(R.string.menu_refresh));
            m_reloadItem.setIcon(R.drawable.ic_action_refresh);
         } // else
      } // if
      
      if (null != m_searchItem)
      {
         Drawable drawableIcon = getResources().getDrawable(R.drawable.ic_action_search);
         if (m_bLoading)
         {
            drawableIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
         } // if
         
         m_searchItem.setIcon(drawableIcon);
         m_searchItem.setEnabled(m_bLoading ? false : true);
      } // if
   } // updateMenuItems

   @Override
   public boolean canGoBack()
   {
      // At least two entries are needed, because going back never removes the root entry.
      if (null != m_aszURLs)
         if (1 < m_aszURLs.size())
            return true;
      return false;
   } // canGoBack
   
   @Override
   public void goBack()
   {
      if (null != m_aszURLs)
      {
         if (1 < m_aszURLs.size())
         {
            int nSize = m_aszURLs.size();
            // The top entry is popped, and the empty URL makes setURL reload the new top.
            m_aszURLs.remove(nSize - 1);
            setURL("");
         } // if
      } // if
   } // goBack
   
   @Override
   public boolean isLoading()
   {
      return m_bLoading;
   } // isLoading
   
   public void setLoading(boolean bLoading)
   {
      m_bLoading = bLoading;

      // hide keeps the pagination dialog for reuse instead of dismissing it.
      if (null != m_progressDialog && m_progressDialog.isShowing())
      {
         m_progressDialog.hide();
      } // if
      
      // The host activity hears of every load start and every end, errors and cancels included.
      if (null != m_onCompleteListener)
      {
         if (m_bLoading)
         {
            m_onCompleteListener.onStarting();
         } // if
         else
         {
            m_onCompleteListener.onComplete();
         } // else
      } // if

      if (null != m_lieutenantView)
      {
         m_lieutenantView.setVisibility(bLoading ? View.VISIBLE : View.INVISIBLE);
         
         if (null != m_progressBar)
         {
            m_progressBar.setVisibility(bLoading ? View.VISIBLE : View.INVISIBLE);
         } // if
      } // if

      updateMenuItems();
   } // setLoading
   
   public void setAutoRefreshTimer()
   {
      // At most one refresh timer is created per fragment, on the first successful load with a
      // positive period. Later changes of the period do not reschedule it.
      if (null == m_autoRefreshTimer && m_nAutoRefresh > 0)
      {
         TimerTask timerTask = new TimerTask()
         {
            @Override
            public void run()
            {
               if (null != m_activity)
               {
                  m_activity.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        // A tick that comes while a load runs is skipped. Otherwise the top URL is
                        // reloaded. Example: a period of 60000 reloads every 60 s.
                        if (null != m_activity && !m_bLoading)
                        {
                           setURL("");
                        } // if
                     } // run
                  });
               } // if
            } // run
         };
         m_autoRefreshTimer = new Timer();
         m_autoRefreshTimer.scheduleAtFixedRate(timerTask, m_nAutoRefresh, m_nAutoRefresh);
      } // if
   } // setAutoRefreshTimer
   
   public void notPagerAutoSwipeTimer()
   {
      if (null != m_pagerAutoSwipeTimer)
      {
         // The field is cleared as well, so setPagerAutoSwipeTimer can create a new timer later.
         m_pagerAutoSwipeTimer.cancel();
         m_pagerAutoSwipeTimer = null;
      } // if
   } // notPagerAutoSwipeTimer
   
   public void setPagerAutoSwipeTimer()
   {
      if (null != m_activity && null != m_viewPager)
      {
         // Only one swipe timer runs. A call while one exists does nothing.
         if (null == m_pagerAutoSwipeTimer)
         {
            if (null != m_pagerData)
            {
               int nPagerAutoSwipeDelay = m_pagerData.getAutoSwipeDelay();
               if (nPagerAutoSwipeDelay > 0)
               {
                  ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
                  if (null != arPicturePages)
                  {
                     if (0 != arPicturePages.size())
                     {
                        TimerTask timerTask = new TimerTask()
                        {
                           @Override
                           public void run()
                           {
                              if (null != m_activity)
                              {
                                 m_activity.runOnUiThread(new Runnable()
                                 {
                                    @Override
                                    public void run()
                                    {
                                       // The timer field is checked again on the UI thread, so a
                                       // tick queued just before notPagerAutoSwipeTimer has no
                                       // effect.
                                       if (null != m_activity && null != m_viewPager && null != m_pagerAutoSwipeTimer && null != m_pagerData)
                                       {
                                          ArrayList<UPicture> arPicturePages = m_pagerData.getPictures();
                                          if (null != arPicturePages)
                                          {
                                             int nCur = m_viewPager.getCurrentItem();
                                             int nMax = arPicturePages.size();
                                             if (nMax > 0)
                                             {
                                                nCur++;
                                                // The index wraps at the end. Example: with 3
                                                // pictures, page 2 goes to 3, which becomes 0.
                                                if (nCur >= nMax)
                                                   nCur = 0;
                                                m_viewPager.setCurrentItem(nCur);
                                             } // if
                                          } // if
                                       } // if
                                    } // run
                                 });
                              } // if
                           } // run
                        };
                        m_pagerAutoSwipeTimer = new Timer();
                        m_pagerAutoSwipeTimer.scheduleAtFixedRate(timerTask, nPagerAutoSwipeDelay, nPagerAutoSwipeDelay);
                     } // if
                  } // if
               } // if
            } // if
         } // if
      } // if
   } // setPagerAutoSwipeTimer
   
   /**
    * Give a flag to list before next tab switch to know if to check for reload
    * @param bCheckForReload
    */
   public void setCheckForReload(boolean bCheckForReload)
   {
      m_bCheckForReload = bCheckForReload;
   } // setCheckForReload
   
   /**
    * check checkForReload status in calling activity before next tab switch
    * @return
    */
   public boolean mustCheckForReload()
   {
      return m_bCheckForReload;
   } // mustCheckForReload
   
   /**
    * reload the list 
    */
   public void checkForReload()
   {
      // A tab that was never loaded goes through doLoadMe, which acts only once m_bLoaded is
      // raised.
      if (!m_bLoaded)
      {
         doLoadMe();
      } // if
      else if (UApplication.s_nRELOAD_AUTO == m_nReloadState || m_bCheckForReload)
      {
         if (m_bCheckForReload)
         {
            m_bCheckForReload = false;
            if (null != m_aszURLs)
            {
               int nSize = m_aszURLs.size();
               // Removes every entry above index 0, so the list returns to its root. Example: with
               // 3 entries, indexes 2 and 1 are removed.
               for (int i = nSize - 1; i > 0; i--)
               {
                  m_aszURLs.remove(i);
               } // for
            } // if
         } // if

         // A running load is stopped first, so its results cannot overwrite the reload.
         if (m_bLoading)
         {
            cancelMe();
            setLoading(false);
         } // if
         setURL("");
      } // else
   } // checkForReload
   
   /**
    * reload the list 
    */
   @Override
   public void reloadMe()
   {
      // Acts as a toggle: while loading it stops the load and shows the stopped row, and otherwise
      // it reloads the top URL.
      if (m_bLoading)
      {
         cancelMe();
         setLoading(false);
      } // if
      else
      {
         setURL("");
      } // else
   } // reloadMe
   
   /**
    * Cancel current load
    */
   @Override
   public void cancelMe()
   {
      // Raised first so that the loader thread, even if it finishes, drops its results and its
      // error.
      m_bCancel = true;
      
      // Disconnecting makes a blocking read in downloadList fail, so the thread ends early.
      if (null != m_connection)
         m_connection.disconnect();

      if (null != m_thread && m_thread.isAlive())
      {
         // Paused before the interrupt is raised.
         m_thread.pauseMe();
         m_thread.interrupt();
      } // if
      
      String szTitle = getString(R.string.user_stop); 
      String szLabel = getString(R.string.user_hand);
      // Shows the stopped row at once. errorAdapter touches views, so cancelMe has to run on the
      // UI thread.
      errorAdapter(szTitle, szLabel, null);
   } // cancelMe
   
   /**
    * reload current query 
    */
   @Override
   public void doLoadMe()
   {
      // Pushes the tab link unless it is already on top of the history, and then loads it.
      if (null != m_u1Tab && m_bLoaded)
      {
         String szLink = m_u1Tab.getLink();
         setURL(szLink);
      } // if
   } // doLoadMe
   
   /**
    * reloadState getter
    * @return
    */
   public int getReloadState()
   {
      return m_nReloadState;
   } // getReloadState
   
   /**
    * locateState getter
    * @return
    */
   public int getLocateState()
   {
      return m_nLocateState;
   } // getLocateState
    
   public void prepareSearch()
   {
      // Only lists whose reply had a search row get the dialog.
      if (m_bSearchable && null != m_activity)
      {
         String szSearch = "";

         final SharedPreferences f_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
         if (null != f_sharedPreferences)
         {
            // The last search text is kept under "RESEARCH" in default preferences and shown again
            // in the field.
            szSearch = f_sharedPreferences.getString("RESEARCH", "");
         } // if
         
         LinearLayout linearLayout = new LinearLayout(m_activity);
         linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
               LinearLayout.LayoutParams.MATCH_PARENT));
         linearLayout.setOrientation(LinearLayout.VERTICAL);
         // Padding is given in pixels.
         linearLayout.setPadding(20, 5, 20, 5);

         AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
         builder.setTitle(getString(R.string.dialog_search_in_list));

         final EditText f_editText = new EditText(m_activity);
         f_editText.setText(szSearch);
         f_editText.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            } // onTextChanged

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            } // beforeTextChanged

            @Override
            public void afterTextChanged(Editable arg0)
            {
               handleText();
            } // afterTextChanged

            private void handleText()
            {
               if (null != f_editText)
               {
               } // if
            } // handleText
         });
         // The keyboard shows a search action, and onEditorAction treats it like the dialog's
         // search button.
         f_editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
         f_editText.setSingleLine(true);

         linearLayout.addView(f_editText);
         builder.setView(linearLayout);

         builder.setCancelable(true);
         builder.setPositiveButton(getString(R.string.menu_search), new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int id)
            {
               // This won't be used, it will be caught later
            } // onClick
         });

         builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
         {
            public void onClick(DialogInterface dialog, int id)
            {
            } // onClick
         });

         builder.setOnCancelListener(new DialogInterface.OnCancelListener()
         {
            public void onCancel(DialogInterface dialog)
            {
            } // onCancel
         });
         final AlertDialog f_alertDialog = builder.create();

         f_editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
         {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
               boolean bHandled = false;
               
               // Enter, or any of these editor actions, submits the text.
               if ((event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode()) ||
                     EditorInfo.IME_ACTION_DONE == actionId ||
                     EditorInfo.IME_ACTION_SEARCH == actionId ||
                     EditorInfo.IME_ACTION_GO == actionId || 
                     EditorInfo.IME_ACTION_SEND == actionId)
               {
                  if (null != f_editText)
                  {
                     String szText = f_editText.getText().toString();
                     // Empty text is refused and the dialog stays open. Returning true swallows
                     // the action.
                     if (null == szText || 0 >= szText.length())
                     {
                        return true;
                     } // if
                     
                     if (null != f_sharedPreferences)
                     {
                        SharedPreferences.Editor editor = f_sharedPreferences.edit();
                        if (null != editor)
                        {
                           // The text is stored before searching, so the next dialog opens with
                           // it.
                           editor.putString("RESEARCH", szText);
                           editor.commit();
                        } // if
                     } // if

                     if (null != f_alertDialog)
                     {
                        f_alertDialog.dismiss();
                     } // if
                     
                     searchString(szText);
                  } // if
               } // if
               
               return bHandled;
            } // onEditorAction
         });
         f_editText.selectAll();
         f_editText.requestFocus(); // focus field
         f_alertDialog.setCanceledOnTouchOutside(true);
         f_alertDialog.show();

         // The button's listener is replaced after show, because AlertDialog's own button handler
         // always dismisses. This one keeps the dialog open for empty text. getButton returns a
         // button only once the dialog is shown.
         f_alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               if (null != f_editText)
               {
                  String szText = f_editText.getText().toString();
                  if (null != f_sharedPreferences)
                  {
                     SharedPreferences.Editor editor = f_sharedPreferences.edit();
                     if (null != editor)
                     {
                        editor.putString("RESEARCH", szText);
                        editor.commit();
                     } // if
                  } // if
                  
                  // Empty text keeps the dialog open, selects the field and brings the keyboard
                  // back.
                  if (null == szText || szText.isEmpty())
                  {
                     f_editText.selectAll();
                     if (null != m_activity)
                     {
                        m_activity.runOnUiThread(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              f_editText.post(new Runnable() 
                              {
                                 @Override
                                 public void run() 
                                 {
                                    InputMethodManager f_inputMethodManager = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
                                 } // run
                              });
                           } // run
                        });
                     } // if
                  } // if
                  
                  else
                  {
                     f_alertDialog.dismiss();
                     searchString(szText);
                  } // else
               } // if
            } // onClick
         });
         
         // Show the soft keyboard once the dialog is displayed
         TimerTask timerTask = new TimerTask()
         {
            @Override
            public void run()
            {
               if (null != m_activity)
               {
                  m_activity.runOnUiThread(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        f_editText.post(new Runnable() 
                        {
                           @Override
                           public void run() 
                           {
                              InputMethodManager f_inputMethodManager = (InputMethodManager)m_activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                              f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
                           } // run
                        });
                     } // run
                  });
               } // if
            } // run
         };
         
         // The keyboard is asked for 100 ms later, once the dialog is on screen.
         long lDelay = 100;
         Timer time = new Timer();
         time.schedule(timerTask, lDelay);
      } // if
   } // prepareSearch
      
   public void searchString(String szSearch)
   {
      // Empty or null search text is ignored.
      if (null != szSearch && 0 != szSearch.length())
      {
         if (m_bLoading)
         {
            cancelMe();
            setLoading(false);
         } // if
         
         // The filter is added to the current top URL, and setURL pushes the result, so goBack
         // returns to the unfiltered list.
         String szURL = m_aszURLs.get(m_aszURLs.size() - 1);
         if (null != szURL && 0 != szURL.length())
         {
            try
            {
               // Example: "a b" encodes to "a+b", so "list?cat=2" becomes
               // "list?cat=2&word_filter=a+b".
               String szEncode = URLEncoder.encode(szSearch, "utf-8");
               if (szURL.contains("?"))
               {
                  szURL += "&word_filter=" + szEncode;
               } // if
               else
               {
                  szURL += "?word_filter=" + szEncode;
               } // else

               setURL(szURL);
            } // try
            catch (Exception e)
            {
               e.printStackTrace();
            } // catch
         } // if
      } // if
   } // searchString
   
   /**
    * URL setter, an empty URL reloads the last one
    * @param szURL
    */
   public void setURL(String szURL)
   {
      // Without an activity nothing can be loaded, so the URL is kept for onAttach. A later call
      // before attach overwrites it.
      if (null == m_activity)
      {
         m_szDelayedURL = szURL;
         return;
      } // if
      
      // A non-empty URL is pushed unless it equals the current top. Example: top "A" and a call
      // with "A" reload A without pushing.
      if (null != szURL && 0 != szURL.length())
      {
         if (null == m_aszURLs)
         {
            m_aszURLs = new ArrayList<String>();
         } // if
            
         boolean bAddURL = true;
         
         if (0 < m_aszURLs.size())
         {
            if (0 == szURL.compareTo(m_aszURLs.get(m_aszURLs.size() - 1)))
            {
               bAddURL = false;
            } // if
         } // if
         
         if (bAddURL)
         {
            m_aszURLs.add(szURL);
         } // if
      } // if
      
      else
      {
         // An empty URL means reload the top entry.
         szURL = m_aszURLs.get(m_aszURLs.size() - 1);
         if (null == szURL || 0 == szURL.length())
         {
            return;
         } // if
      } // else
      
      // Encoded "#" signs are restored before the entity replacements.
      szURL = szURL.replace("%23", "#");
      if (null != m_aszURLEntities)
      {
         for (String szURLEntity : m_aszURLEntities)
         {
            if (szURLEntity != null && szURLEntity.length() > 0)
            {
               // The -1 limit keeps trailing empty parts, so "AAA;" yields an empty second part
               // and is skipped.
               String[] split = szURLEntity.split(";", -1);
               // Pairs whose key or value is empty or missing are skipped.
               if (split.length > 1 && null != split[0] && split[0].length() > 0 && null != split[1] && split[1].length() > 0)
               {
                  szURL = szURL.replace(split[0], split[1]);
               } // if
            } // if
         } // for
      } // if
      
      // The returned value is used from here on. It may be rewritten, empty (load abandoned), or
      // start with "error".
      szURL = UApplication.checkURL(m_activity, szURL);
      if (null == szURL || 0 == szURL.length())
      {
         return;
      } // if

      if (szURL.startsWith("error"))
      {
         String[] aszStrings = szURL.split(";");
         // An error reply has the form "error;title;label". Only exactly three parts produce an
         // error row.
         if (3 == aszStrings.length)
         {
            String szTitle = aszStrings[1];
            String szLabel = aszStrings[2];
            errorAdapter(szTitle, szLabel, null);
         } // if
      } // if
      
      else
      {
         if (null != m_activity && m_activity instanceof ActivitySubTab)
         {
            ActivitySubTab subTabActivity = (ActivitySubTab)m_activity;
            subTabActivity.updateActionTabHomeButtonThreadSafe();
         } // if
         
         // Per-load state is reset before the thread starts. The search flag, panel and page
         // counter are set again by this load, and the locate state taken from the app is only a
         // default that the server reply overrides in downloadList.
         m_exceptionItem = null;
         // setLoading(true) comes before the thread starts, so the menus switch to stop mode and
         // pagination stays blocked.
         setLoading(true);
         m_bSearchable = false;
         m_uPanelItem = null;
         m_nCurrentPage = 0;
         
         if (null != m_u1App)
         {
            // A default locate state, which downloadList replaces with the reply's value.
            m_nLocateState = m_u1App.getLocateState();
         } // if
         else
         {
            m_nLocateState = UApplication.s_nLOCATE_NONE;
         } // else
         
         if (null != m_uItemAdapter)
         {
            m_uItemAdapter.clear();
            m_uItemAdapter.notifyDataSetChanged();
         } // if
         
         // Old rows are dropped now, so a failed or empty load cannot show stale rows.
         if (null != m_arItems)
         {
            m_arItems.clear();
         } // if
         
         if (null != m_panelLayout)
         {
            m_panelLayout.removeAllViews();
            m_panelLayout.setVisibility(View.GONE);
            // The panel and its padding are removed until setPanelInterface builds them again from
            // the new reply.
            m_listView.setPadding(0, 0, 0, 0);
         } // if
         
         // Lowered so that the new load's results are accepted.
         m_bCancel = false;
         m_runnable = new Runnable()
         {
            public void run()
            {
               getItems();
            } // run
         };
         
         // Load the items in a pausable thread
         m_thread = new UPausableThread(null, m_runnable);
         // The pausable thread lets pauseTab and loadItem freeze the load while the tab is hidden.
         m_thread.start();
      } // else
   } // setURL
   
   /**
    * Thread controls
    */
   public void pauseThread()
   {
      if (null != m_thread)
      {
         m_thread.pauseMe();
      } // if
   } // pauseThread
   
   /**
    * Thread controls
    */
   public void wakenThread()
   {
      if (null != m_thread)
      {
         m_thread.wakenMe();
      } // if
   } // wakenThread
   
   /**
    * Items getter
    */
   public ArrayList<UItem> getItemsArray()
   {
      return m_arItems;
   } // getItemsArray

   /**
    * Create method to get items, will be launched in a thread on URL change via setURL()
    */
   private void getItems()
   {
      // Runs on the loader thread and repeats setURL's URL rewriting. It adds Html.fromHtml so
      // that escaped characters such as "&amp;" become "&" before the request.
      String szURL = m_aszURLs.get(m_aszURLs.size() - 1);
      // An empty top entry ends the load without posting anything, so the loading state is not
      // cleared here.
      if (null == szURL || 0 == szURL.length())
      {
         return;
      } // if
      
      szURL = Html.fromHtml(szURL.replace("%23", "#")).toString();
      if (null != m_aszURLEntities)
      {
         for (String szURLEntity : m_aszURLEntities)
         {
            if (szURLEntity != null && szURLEntity.length() > 0)
            {
               String[] split = szURLEntity.split(";", -1);
               if (split.length > 1 && null != split[0] && split[0].length() > 0 && null != split[1] && split[1].length() > 0)
               {
                  szURL = szURL.replace(split[0], split[1]);
               } // if
            } // if
         } // for
      } // if
      
      // getItems checks the URL again on its own thread and handles a reply starting with "error"
      // the same way setURL does.
      szURL = UApplication.checkURL(m_activity, szURL);
      if (null == szURL || 0 == szURL.length())
      {
         return;
      } // if

      if (szURL.startsWith("error"))
      {
         final String[] aszStrings = szURL.split(";");
         if (3 == aszStrings.length)
         {
            // Built on the UI thread, because errorAdapter touches views.
            m_activity.runOnUiThread(new Runnable() { public void run() { errorAdapter(aszStrings[1], aszStrings[2], null); } });
         } // if
      } // if
      
      else
      {
         Runnable exceptionThrown = null;

         try
         {
            ArrayList<UItem> arItems = downloadList(szURL);
            if (null != arItems)
            {
               // Rows of the new reply decide whether the adapter shows check boxes.
               m_bIsOptionControlList = false;
               for (int i = 0; i < arItems.size(); i++)
               {
                  UItem uItem = arItems.get(i);
                  if (null != uItem)
                  {
                     if (UItem.s_nLIST_ITEM_10000 <= uItem.getTL()) // option control item
                     {
                        m_bIsOptionControlList = true;
                        break;
                     } // if
                  } // if
               } // for
            } // if
            
            // Also called with a null list, in which case it returns at once. m_arItems then stays
            // as setURL cleared it, and createAdapter shows the empty row.
            createHeadings(arItems);
         } // try

         catch(Exception e)
         {
            e.printStackTrace();
            final Exception f_e = e;
            // The exception is kept, so that clicking the error row opens its stack trace in the
            // web screen (see loadItem).
            final String f_szMessage = e.getMessage();
            exceptionThrown = new Runnable()
            {
               public void run()
               {
                  try
                  {
                     String szError = getString(R.string.xml_error);
                     errorAdapter(szError, f_szMessage, f_e);
                  } // try
                  
                  catch(Exception e1)
                  {
                  } // catch
               } // run
            };
         } // catch
         
         // Results are posted to the UI thread. If the fragment was detached in the meantime, they
         // are dropped. A load stopped by cancelMe fails on its dropped connection, and that error
         // must not replace the "stopped" row.
         if (null != m_activity)
         {
            // Exactly one runnable is posted: the error row when the load failed and was not
            // stopped, otherwise the normal result handler, which itself drops stopped loads.
            if (null != exceptionThrown && !m_bCancel)
               m_activity.runOnUiThread(exceptionThrown);
            else
               m_activity.runOnUiThread(getItemsReturnRun);
         } // if

      } // else
   } // getItems
   
   /**
    * Downloading list in SAX parsing
    * 
    * @param szURL
    * @return
    * @throws Exception 
    */
   private ArrayList<UItem> downloadList(String szURL) throws Exception
   {
      ArrayList<UItem> arItems = null;
      
      if (null != szURL && !szURL.isEmpty())
      {
         // An earlier connection still held is closed before a new one is opened.
         if (null != m_connection)
            m_connection.disconnect();

         String szCookie = "";
         SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
         if (null != sharedPreferences)
         {
            // The stored session cookie is sent with the request when it is not empty.
            szCookie = sharedPreferences.getString("##SESSION_COOKIE##", szCookie);
            if (szURL.contains("##TOKEN##"))
            {
               String szToken = sharedPreferences.getString("##TOKEN##", "");
               // A "##TOKEN##" placeholder is replaced by the stored token, or by an empty string
               // when none is stored.
               szURL = szURL.replace("##TOKEN##", szToken);
            } // if
         } // if
         
         if (null != m_location)
         {
            if (szURL.contains("?"))
            {
               // Example: "list?cat=2" becomes "list?cat=2&latitude=48.85&longitude=2.35", and a
               // URL without a query gets "?" instead.
               szURL += "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
            } // if
            
            else
            {
               szURL += "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
            } // else
         } // if
         
         URL url = new URL(szURL);
         UItemSAXParser uItemSAXParser = new UItemSAXParser();
         InputStream inputStream = null;
         
         try
         {
            m_connection = (HttpURLConnection) url.openConnection();
            // The same timeout from UApplication is used for both connecting and reading.
            m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
            m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
            
            if (null != szCookie && !szCookie.isEmpty())
            {
               m_connection.setRequestProperty("Cookie", szCookie);
            } // if
            
            inputStream = m_connection.getInputStream();
            
            InputSource inputSource = new InputSource(inputStream);
            inputSource.setEncoding("UTF-8");
            arItems = uItemSAXParser.parse(inputSource);
            // These five values describe the list rather than its rows. They are set only after a
            // successful parse, so a failed load keeps the previous values.
            m_nReloadState = uItemSAXParser.getReloadState();
            m_nLocateState = uItemSAXParser.getLocateState();
            m_nAutoRefresh = uItemSAXParser.getAutoRefresh();
            m_bPagination = uItemSAXParser.getPagination();
            m_pagerData = uItemSAXParser.getPagerData();
         } // try
         
         catch(Exception e)
         {
            e.printStackTrace();
            // Rethrown so that getItems builds the error row from it.
            throw e;
         } // catch
         
         finally
         {
            if (null != inputStream)
            {
               try
               {
                  inputStream.close();
               } // try
               
               catch(Exception e2)
               {
               } // catch
            } // if

            // The finally block always closes the stream and connection, whether the load
            // succeeded or failed.
            if (null != m_connection)
               m_connection.disconnect();
         } // finally
      } // if
   
      return arItems;
      
   } // downloadList

    /**
    * list notify dataset has changed
    */
    public void updateIcon()
    {
       // Redraws the rows, for example once a row's thumbnail has arrived.
       if (null != m_uItemAdapter)
       {
          m_uItemAdapter.notifyDataSetChanged();
       } // if
    } // updateIcon
    
   /**
    * a heading section can have childs sections with different titles
    * headings are created to insert separator row between sections
    *
    */
   public void createHeadings(ArrayList<UItem> arItems)
   {
      // Runs on the loader thread. Every loop checks m_bCancel, so a stop leaves m_arItems
      // untouched.
      if (m_bCancel || null == arItems)
         return;

      int nSize = arItems.size();
      if (nSize <= 0)
         return;
      
      // Heading item goes on top, then each section with its separator row,
      // then items without section
      UItem uItem = null;
      ArrayList<String> arSections = new ArrayList<String>();
      ArrayList<UItem> allItemList = new ArrayList<UItem>();
      ArrayList<UItem> defaultList = new ArrayList<UItem>();
      ArrayList<UItem> sectionList = null;
      UItem uItemHead = null;

      int i = 0;
      // The first pass picks out the special rows and lists the distinct section titles in order
      // of first appearance. A null row ends the pass.
      for (; i < nSize; i++)
      {
         if (m_bCancel)
            return;
   
         uItem = arItems.get(i);
         if (null == uItem)
         {
            break;
         } // if
   
         // The search row only raises m_bSearchable and is not shown. Panel rows and the first
         // heading are also kept out of the sections.
         if (UItem.s_nLIST_ITEM_1000 == uItem.getTL()) // search item
         {
            m_bSearchable = true;
         } // if
         
         else if (uItem.isPanel())
         {
            m_uPanelItem = uItem;
         } // if
         
         else if (uItem.isHeading())
         {
            if (null == uItemHead)
            {
               uItemHead = uItem;
            } // if
         } // if
         
         else
         {
            String szSection = uItem.getSectionTitle();
            if (szSection.length() == 0)
            {
               // Rows without a section title are shown last, under a default separator.
               defaultList.add(uItem);
            } // if

            else
            {
               int nSect = arSections.size();
               boolean bDeja = false;

               if (nSect > 0)
               {
                  for (int j = 0; j < nSect; j++)
                  {
                     if (m_bCancel)
                        return;
   
                     String szDeja = arSections.get(j);
                     // Linear search for the title among those already seen, so each title is
                     // added once.
                     if (0 == szDeja.compareTo(szSection))
                     {
                        bDeja = true;
                        break;
                     } // if
                  } // for
               } // if
               
               if (!bDeja)
               {
                  arSections.add(szSection);
               } // if
            } // else

         } // else

      } // for

      if (m_bCancel)
         return;

      if (null != uItemHead)
         allItemList.add(uItemHead);

      int nSect = arSections.size();
      if (nSect > 0)
      {
         for (int j = 0; j < nSect; j++)
         {
            if (m_bCancel)
               return;
   
            int k = -1;
            String szDeja = arSections.get(j);
            // The second pass collects, for each title, the rows that carry it, in their original
            // order.
            for (i = 0; i < nSize; i++)
            {
               if (m_bCancel)
                  return;
   
               uItem = arItems.get(i);
               String szSection = uItem.getSectionTitle();
               if (0 == szSection.compareTo(szDeja))
               {
                  k++;
   
                  if (0 == k)
                  {
                     sectionList = new ArrayList<UItem>();
                  } // if
                  sectionList.add(uItem);
               } // if
   
            } // for
   
            // Separator row for the section. setListing marks it so that loadItem ignores clicks
            // on it, and HC is set to the number of rows in the section.
            uItemHead = new UItem();
            uItemHead.setSectionTitle(szDeja);
            uItemHead.setListing(true);
            uItemHead.setHC(sectionList.size());
            
            allItemList.add(uItemHead);
            allItemList.addAll(sectionList);
            sectionList.clear();
         } // for
      } // if
      
      if (m_bCancel)
         return;

      if (defaultList.size() > 0)
      {
         // The default separator appears only when something is above it. Its HC is the number of
         // rows collected so far, not the number of untitled rows. Example: heading H, rows A(X),
         // C(Y), D(X), B(none) give H, X-separator, A, D, Y-separator, C, default separator with
         // HC 6, B.
         if (allItemList.size() > 0)
         {
            String szHead = this.getString(R.string.default_section);
            uItemHead = new UItem();
            uItemHead.setSectionTitle(szHead);
            uItemHead.setListing(true);
            uItemHead.setHC(allItemList.size());
            allItemList.add(uItemHead);
         } // if
         allItemList.addAll(defaultList);
      } // if

      // The list is swapped in only at the very end, so a cancel during grouping keeps the
      // previous list; the list shown is left as it is until createAdapter on the UI thread.
      m_arItems = allItemList;
      
   } // createHeadings

   /**
    * list item adapter creation for list display after download
    */
   public void createAdapter()
   {
      // Runs on the UI thread after a successful load. The old adapter is dropped, and an empty
      // result is turned into the empty row.
      if (null != m_uItemAdapter)
      {
         m_uItemAdapter.clear();
      } // if
      
      m_uItemAdapter = null;
      
      if (null == m_arItems || 0 == m_arItems.size())
      {
         String szTitle = getString(R.string.xml_empty); 
         String szLabel = getString(R.string.xml_under);
         errorAdapter(szTitle, szLabel, null);
      } // if

      else
      {
         // A new list can page again.
         m_bEndOfListReached = false;
         if (null != m_activity)
         {
            // The pager header is set up before the adapter, so the header is in place when the
            // new adapter is attached.
            setPagerInterface();
            m_uItemAdapter = new UItemAdapter(m_activity, R.layout.list_row_1, m_arItems);
            m_uItemAdapter.setIcons(m_bmDefaultThumb, m_bmDefaultPicto);
            m_uItemAdapter.mustUseCheckBoxInOptions(m_bIsOptionControlList);
            m_listView.setAdapter(m_uItemAdapter);
               
            if (null != m_u1Tab)
            {
               U1App u1App = m_u1Tab.get1App();
               if (null != u1App)
               {
                  ArrayList<UStyleHolder> arStyles = u1App.getStyles();
                  // App styles are applied first, then this fragment's own stylesheet if one was
                  // parsed, and then the app stylesheets.
                  m_uItemAdapter.setStyles(null, arStyles, UApplication.s_displayMetrics.density);
                  ArrayList<UStyle> arStyleSheets = u1App.getStyleSheets();
                  
                  if (null != m_arStyleSheets)
                  {
                     m_uItemAdapter.setStyles(null, m_arStyleSheets, UApplication.s_displayMetrics.density);
                  } // if
                  
                  m_uItemAdapter.setStyleSheets(arStyleSheets, UApplication.s_displayMetrics.density);
                  m_uItemAdapter.setURLEntities(m_aszURLEntities);
                  
                  if (null != m_uPanelItem)
                  {
                     m_uPanelItem.setStyleSheets(arStyleSheets);
                     m_uPanelItem.setURLEntities(m_aszURLEntities);
                  } // if

                  // The list background comes from the style named by the tab, or from the first
                  // style when the tab names none. A name with no match leaves the background as
                  // it is.
                  if (null != arStyles)
                  {
                     String szStyle = m_u1Tab.getStyleName();
                     int nStyles = arStyles.size();
                     if (null != szStyle && 0 != szStyle.length())
                     {
                        for (int l = 0; l < nStyles; l++)
                        {
                           UStyleHolder uStyleHolder = arStyles.get(l);
                           if (null != uStyleHolder)
                           {
                              String szLoop = uStyleHolder.getName();
                              if (null != szLoop && szLoop.length() > 0)
                              {
                                 if (0 == szLoop.compareTo(szStyle))
                                 {
                                    UStyle uStyleFond = uStyleHolder.getStyleFond();
                                    if (null != uStyleFond)
                                    {
                                       m_listView.setBackgroundColor(uStyleFond.getBackColor());
                                    } // if
                                    break;
                                 } // if
                              } // if
                           } // if
                        } // for
                     } // if
                     
                     else if (0 < nStyles)
                     {
                        UStyleHolder uStyleHolder = arStyles.get(0);
                        if (null != uStyleHolder)
                        {
                           UStyle uStyleFond = uStyleHolder.getStyleFond();
                           if (null != uStyleFond)
                           {
                              m_listView.setBackgroundColor(uStyleFond.getBackColor());
                           } // if
                        } // if
                     } // if
                  } // if

               } // if
            } // if
         } // if

         if (null != m_uItemAdapter)
         {
            m_uItemAdapter.notifyDataSetChanged();
         } // if
         
         if (null != m_activity)
         {
            // Rebuilds the menu, so onPrepareOptionsMenu shows or hides the locate item according
            // to the new locate state.
            m_activity.invalidateOptionsMenu();
         } // if
      } // else

   } // createAdapter
   
   /**
    * Update list with a single item explaining the IO error 
    * @param szError
    * @param szException
    * @param e
    */
   public void errorAdapter(String szError, String szException, Exception e)
   {
      // The error row replaces every row, and the loading state ends here, so the menus leave stop
      // mode.
      setLoading(false);
      
      if (null != m_arItems)
      {
         m_arItems.clear();
      } // if
      
      else
      {
         m_arItems = new ArrayList<UItem>();
      } // else
      
      if (null != m_viewPagerLayout)
      {
         // The pager header is dropped, so the error row is the only thing shown.
         m_listView.removeHeaderView(m_viewPagerLayout);
      } // if
      
      m_exceptionItem = new UItem();
      m_exceptionItem.setTL(UItem.s_nLIST_ITEM_1);
      m_exceptionItem.setListTitle(szError);
      m_exceptionItem.setListDescription(szException);
      
      // With an exception the row is made clickable: loadItem takes the s_nEMBEDWEB path and shows
      // the stack trace as HTML.
      if (null != e)
      {
         m_exceptionItem.setException(e);
         m_exceptionItem.setTC(UItem.s_nEMBEDWEB);
         m_exceptionItem.setContentTitle(getString(R.string.web_error));
         m_exceptionItem.setListDescription(getString(R.string.click_for_details));
      } // if

      Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_default_warn_red);
      m_exceptionItem.setThumb(bitmap);
      
      m_arItems.add(m_exceptionItem);
      
      // A fresh adapter holds just this row. The background styling below repeats createAdapter's.
      m_uItemAdapter = new UItemAdapter(m_activity, R.layout.list_row_1, m_arItems);
      m_listView.setAdapter(m_uItemAdapter);

      if (null != m_u1Tab)
      {
         U1App u1App = m_u1Tab.get1App();
         if (null != u1App)
         {
            ArrayList<UStyleHolder> arStyles = u1App.getStyles();
            m_uItemAdapter.setStyles(null, arStyles, UApplication.s_displayMetrics.density);
            ArrayList<UStyle> arStyleSheets = u1App.getStyleSheets();
            m_uItemAdapter.setStyleSheets(arStyleSheets, UApplication.s_displayMetrics.density);

            if (null != arStyles)
            {
               String szStyle = m_u1Tab.getStyleName();
               int nStyles = arStyles.size();
               if (null != szStyle && 0 != szStyle.length())
               {
                  for (int l = 0; l < nStyles; l++)
                  {
                     UStyleHolder uStyleHolder = arStyles.get(l);
                     if (null != uStyleHolder)
                     {
                        String szLoop = uStyleHolder.getName();
                        if (null != szLoop && szLoop.length() > 0)
                        {
                           if (0 == szLoop.compareTo(szStyle))
                           {
                              UStyle uStyleFond = uStyleHolder.getStyleFond();
                              if (null != uStyleFond)
                              {
                                 m_listView.setBackgroundColor(uStyleFond.getBackColor());
                              } // if
                              break;
                           } // if
                        } // if
                     } // if
                  } // for
               } // if
               
               else if (0 < nStyles)
               {
                  UStyleHolder uStyleHolder = arStyles.get(0);
                  if (null != uStyleHolder)
                  {
                     UStyle uStyleFond = uStyleHolder.getStyleFond();
                     if (null != uStyleFond)
                     {
                        m_listView.setBackgroundColor(uStyleFond.getBackColor());
                     } // if
                  } // if
               } // else
            } // if

         } // if
      } // if
      
      updateIcon();
      
   } // errorAdapter
   
   /**
    * UItem click dispacher
    * @param int nPosition 
    * @param bool bLongClick 
    */
   private void itemClicked(int nPosition, boolean bLongClick)
   {
      if (null == m_arItems || null == m_uItemAdapter)
         return;
      
      // The view pager header takes the first position
      if (null != m_pagerData)
      {
         // Example: with a pager, a tap at position 1 is row 0, and a tap on the header (position
         // 0) becomes -1 and is ignored below.
         nPosition--;
      } // if
      
      if (null == m_uItemAdapter || 0 > nPosition || nPosition >= m_arItems.size())
         return; 
      
      UItem uItem = m_arItems.get(nPosition); 
      if (null == uItem)
         return;
      
      loadItem(uItem);
   } // itemClicked
   
   /**
    * Menu/Click item dispacher
    * @param uItem 
    */
   private void loadItem(UItem uItem)
   {
      // Null rows and separator rows do nothing.
      if (null == uItem || uItem.isListing()) // Header click is ignored
         return;
      
      String szURL = uItem.getContentLink();

      // Get content type and dispatch
      int nItemType = uItem.getTC();
      boolean bCarto = false, bImage = false;
      String szCapt = "", szName = uItem.getContentTitle(), szDesc = "", szHTML = "", szURLs = "";
      
      switch(nItemType)
      {
         case UItem.s_nEMBEDWEB: // web
         case UItem.s_nCARTOWEB: // carto, same management as web
         {
            // A map is shown only when the row is of the map type and carries a location.
            // Otherwise it opens like a web row.
            if (UItem.s_nCARTOWEB == nItemType && uItem.isLocated())
            {
               bCarto = true;
            } // if
            
            int nActivityType = UApplication.s_nWEB_ACTIVITY_ID;
            Class<?> fcContent = ActivityWeb.class;
            boolean bTitle = true;
            
            // An error row sends its stack trace as "Html" with an empty link.
            if (uItem.hasException())
            {
               szURL = "";
               Exception e = uItem.getException();
               StringWriter sw = new StringWriter();
               PrintWriter pw = new PrintWriter(sw);
               e.printStackTrace(pw);
               szHTML = sw.toString();
            } // if
            
            else
            {
               // A web row without a link opens nothing.
               if (null == szURL || 0 == szURL.length())
                  break;

               // "system=android" is added once, with "?" or "&" depending on whether the URL
               // already has a query.
               if (!szURL.contains("system=android"))
               {
                  if (szURL.contains("?"))
                  {
                     szURL += "&system=android";
                  } // if
                  else
                  {
                     szURL += "?system=android";
                  } // else
               } // if
            } // else
            
            if (m_bEnableNavigation && null != m_arItems)
            {
               for (int i = 0; i < m_arItems.size(); i++)
               {
                  UItem item = m_arItems.get(i);
                  if (!szURLs.isEmpty()) szURLs += "{";
                  szURLs += item.getContentLink();
                  szURLs += "}";
                  szURLs += item.getContentTitle();
                  szURLs += "}";
                  szURLs += item.getSocialURL();
               } // for
            } // if
            
            String szKurl = uItem.getSocialURL();
            
            if (-1 != nActivityType && null != fcContent)
            {
               // The loader thread is paused while the web screen is in front.
               pauseThread();
               
               Bundle f_bundle = new Bundle();
               f_bundle.putString("Link", szURL);
               f_bundle.putBoolean("Maps", bCarto);
               
               // bTitle is set to true just above, so the row title goes out as "Head". "Name" is
               // then set to the app name when an app is known.
               if (bTitle)
               {
                  f_bundle.putString("Head", szName);
               } // if
               else
               {
                  f_bundle.putString("Name", szName);
               } // else
               
               if (bImage)
               {
                  f_bundle.putString("Name", szName);
                  f_bundle.putString("Capt", szCapt);
                  f_bundle.putString("Desc", szDesc);
               } // if
               
               if (bCarto)
               {
                  // Coordinates and map titles are sent only in the map case.
                  f_bundle.putDouble("Lati", uItem.getLatitude());
                  f_bundle.putDouble("Long", uItem.getLongitude());
                  f_bundle.putString("MapT", uItem.getMapsTitle());
                  f_bundle.putString("MapS", uItem.getMapsSTitle());
               } // if
               
               if (null != m_u1App)
               {
                  String szIcon = m_u1App.getIcon();
                  if (null == szIcon || 0 == szIcon.length())
                  {
                     szIcon = m_szIcon;
                  } // if

                  if (null != szIcon && 0 < szIcon.length())
                  {
                     f_bundle.putString("Icon", szIcon);
                  } // if
                  
                  szName = m_u1App.getName();
                  f_bundle.putString("Name", szName);
               } // if
               
               if (null != szHTML && 0 < szHTML.length())
               {
                  f_bundle.putString("Html", szHTML);
               } // if

               if (null != m_szActionBarColor && 0 < m_szActionBarColor.length())
               {
                  f_bundle.putString("ActionBarColor", m_szActionBarColor);
               } // if

               if (null != m_szTitleFrontPadding && 0 < m_szTitleFrontPadding.length())
               {
                  f_bundle.putString("TitleFrontPadding", m_szTitleFrontPadding);
               } // if
               
               if (m_bEnableNavigation && !szURLs.isEmpty())
               {
                  f_bundle.putString("Navi", szURLs);
               } // if

               f_bundle.putBoolean("Send", m_bEnableShareProvider);
               f_bundle.putBoolean("Ksoc", m_bEnableSocialize);
               f_bundle.putString("Kurl", szKurl);

               if (null != m_activity)
               {
                  Intent f_contentIntent = new Intent(m_activity, fcContent);
                  f_contentIntent.putExtras(f_bundle);
                  m_activity.startActivityForResult(f_contentIntent, nActivityType);
               } // if
            } // if
            
            break;
         } // WEB, CARTO

         case UItem.s_nALIENWEB: // URL opened in an external app
         {
            // ACTION_VIEW lets the system pick an app for the link.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
            startActivity(i);
            break;
         } // URL
         
         case UItem.s_nOPENLIST: // list
         case UItem.s_nSWAPLIST: // sub tab
         {
            // Kept for the host to show as the sub-list title, when that is enabled.
            if (m_bChangeSubListTitle)
               m_szSubListTitle = szName;

            // Reuse current tab to load the sub list
            if (null != m_location)
            {
               if (szURL.contains("?"))
               {
                  szURL += "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
               } // if
               
               else
               {
                  // The coordinates are appended before the URL is pushed, so they become part of
                  // the history entry.
                  szURL += "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
               } // else
            } // if
            // The sub list replaces the current one in this fragment, and goBack returns to it.
            setURL(szURL);
            break;
         } // LIST, SUBTAB
         
         default:
            break;
      } // case
      
   } // loadItem

   /**
    * Called by activity user tab wakeup callback.
    */
   @Override
   public void wakenTab()
   {
      // Resumes the loader and the auto swipe when the tab comes back.
      wakenThread();
      setPagerAutoSwipeTimer();
   } // wakenTab

   /**
    * Called by activity user tab pause callback.
    */
   @Override
   public void pauseTab()
   {
      // Freezes the loader and stops the auto swipe while the tab is hidden.
      pauseThread();
      notPagerAutoSwipeTimer();
   } // pauseTab

   /**
    * Runnable run on UI thread once the items are downloaded
    */
   private Runnable getItemsReturnRun = new Runnable()
   {
      @Override
      public void run()
      {
         // Nothing is done once the fragment is detached.
         if (null != m_activity)
         {
            setLoading(false);
            
            // A stopped load's results are dropped, because cancelMe has already put the stopped
            // row in place.
            if (!m_bCancel)
            {
               createAdapter();
               
               if (null != m_uItemAdapter)
               {
                  setPanelInterface();
                  // Runs only after a real adapter exists, so the panel can use its image loader
                  // and auto refresh starts after a good load.
                  setAutoRefreshTimer();
               } // if
               else
               {
                  String szTitle = getString(R.string.xml_empty);
                  String szLabel = getString(R.string.xml_under);
                  errorAdapter(szTitle, szLabel, null);
               } // else
            } // if
         } // if
      } // run
   };

   /**
    * Runnable in case we are loading more items from pagination
    */
   private Runnable loadMoreItems = new Runnable()
   {
      public void run()
      {
         // Runs on the pagination thread. Every exit path posts loadMoreItemsReturnRun when an
         // activity exists, so that the loading state is cleared.
         if (!m_bPagination || null == m_activity)
         {
            if (null != m_activity)
               m_activity.runOnUiThread(loadMoreItemsReturnRun);
            return;
         } // if
         
         String szURL = m_aszURLs.get(m_aszURLs.size() - 1);
         if (null == szURL || 0 == szURL.length())
         {
            m_activity.runOnUiThread(loadMoreItemsReturnRun);
            return;
         } // if
         
         // The URL goes through the same rewriting as in getItems before the page number is added.
         szURL = Html.fromHtml(szURL.replace("%23", "#")).toString();
         if (null != m_aszURLEntities)
         {
            for (String szURLEntity : m_aszURLEntities)
            {
               if (szURLEntity != null && szURLEntity.length() > 0)
               {
                  String[] split = szURLEntity.split(";", -1);
                  if (split.length > 1 && null != split[0] && split[0].length() > 0 && null != split[1] && split[1].length() > 0)
                  {
                     szURL = szURL.replace(split[0], split[1]);
                  } // if
               } // if
            } // for
         } // if
         
         szURL = UApplication.checkURL(m_activity, szURL);
         if (null == szURL || 0 == szURL.length())
         {
            m_activity.runOnUiThread(loadMoreItemsReturnRun);
            return;
         } // if

         if (szURL.startsWith("error"))
         {
            final String[] aszStrings = szURL.split(";");
            if (3 == aszStrings.length)
            {
               m_activity.runOnUiThread(new Runnable() { public void run() { errorAdapter(aszStrings[1], aszStrings[2], null); } });
            } // if
            
            // An error reply shows the error row and still posts the return runnable, which ends
            // the loading state.
            m_activity.runOnUiThread(loadMoreItemsReturnRun);
         } // if
            
         else
         {
            // The counter is pre-incremented, so after a fresh load (counter 0) the first scroll
            // asks for page 1, then page 2, and so on. The page parameter is joined with "?" or
            // "&" depending on whether the URL already has a query.
            szURL += (szURL.contains("?") ? "&" : "?") + "page=" + ++m_nCurrentPage;

            // An earlier connection still held is closed before the page request.
            if (null != m_connection)
               m_connection.disconnect();

            if (null != m_location)
            {
               if (szURL.contains("?"))
               {
                  // The coordinates come after the page parameter, as in downloadList.
                  szURL += "&latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
               } // if
               
               else
               {
                  szURL += "?latitude=" + m_location.getLatitude() + "&longitude=" + m_location.getLongitude();
               } // else
            } // if
            
            // A page is asked with the stored session cookie and token, as the list is in downloadList.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_activity);
            // The token placeholder is replaced even when no token is stored, which removes it.
            szURL = szURL.replace("##TOKEN##", sharedPreferences.getString("##TOKEN##", ""));
            String szCookie = sharedPreferences.getString("##SESSION_COOKIE##", "");

            UItemSAXParser uItemSAXParser = new UItemSAXParser();
            InputStream inputStream = null;
            // Cleared first, so a failed request reaches the return runnable as null, which is
            // read as the end.
            m_arMores = null;
            
            try
            {
               URL url = new URL(szURL);
               m_connection = (HttpURLConnection) url.openConnection();
               m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
               m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
               if (!szCookie.isEmpty())
                  m_connection.setRequestProperty("Cookie", szCookie);
               inputStream = m_connection.getInputStream();
               
               InputSource inputSource = new InputSource(inputStream);
               inputSource.setEncoding("UTF-8");
               m_arMores = uItemSAXParser.parse(inputSource);
            } // try
            
            catch(Exception e)
            {
               // A failed page request is only logged. m_arMores stays null, so the return
               // runnable takes it as the end.
               e.printStackTrace();
            } // catch
            
            finally
            {
               if (null != inputStream)
               {
                  try
                  {
                     inputStream.close();
                  } // try
                  
                  catch(Exception e2)
                  {
                  } // catch
               } // if

               if (null != m_connection)
                  m_connection.disconnect();
            } // finally
            
            // Posted after the finally block, so both success and failure end in
            // loadMoreItemsReturnRun.
            m_activity.runOnUiThread(loadMoreItemsReturnRun);
         } // else
      } // run
   };

   /**
    * Runnable run on UI thread once more items are loaded from pagination
    */
   private Runnable loadMoreItemsReturnRun = new Runnable()
   {
      public void run()
      {
         boolean bReachEnd = false;
         
         // Runs on the UI thread. Any non-empty page is added to the rows, unless it is the single
         // end marker.
         if (null != m_arMores && 0 < m_arMores.size())
         {
            // A single item with order -1 marks the end of the list
            if (1 == m_arMores.size())
            {
               UItem uItem = m_arMores.get(0);
               // Example: a page holding only one row whose order is -1 adds nothing and ends
               // paging.
               if (null == uItem || -1 == uItem.getOrder())
               {
                  bReachEnd = true;
               } // if
            } // if
            
            if (!bReachEnd)
            {
               // New rows go at the end of the current list. The adapter is then told to redraw.
               m_arItems.addAll(m_arMores);
               if (null != m_uItemAdapter)
               {
                  m_uItemAdapter.notifyDataSetChanged();
               } // if
            } // if
         } // if

         else
         {
            // A failed, missing or empty page also ends paging.
            bReachEnd = true;
         } // else
         
         if (bReachEnd)
         {
            m_bEndOfListReached = true;
            if (null != m_activity)
            {
               String szToast = getString(R.string.no_more_data);
               // The user is told by a short toast that there is no more data.
               Toast.makeText(m_activity, szToast, Toast.LENGTH_SHORT).show();
            } // if
         } // if
         
         // Clears the loading state, which also hides the "loading more" dialog and re-enables the
         // menu items.
         setLoading(false);
      } // run
   };

} // FragmentListTab
