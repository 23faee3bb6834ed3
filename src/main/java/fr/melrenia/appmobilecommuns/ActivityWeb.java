/*
 * Shows one web page or one HTML snippet in a WebView, set up from intent extras: title, subtitle,
 * icon, action bar colour, full-screen mode, geolocation policy, URL text substitutions and an
 * ordered list of articles for previous/next. onCreate reads the extras and then calls setPage or
 * setHtml; both call setInterface to inflate the layout and wire a fresh WebView before loading.
 * Loading state lives in m_bLoading and changes only through setLoading, which updates the
 * progress bar, refreshes the cached menu items through updateMenuItems and tells an enclosing
 * IActivity parent. The back key and finish walk WebView history first, then cancel a running
 * load, and only then close with the current URL as the result. When the "Ksoc" extra is set,
 * lifecycle calls are forwarded by reflection to an optional social library.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MotionEventCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements IActivity so an enclosing activity can ask isLiving; breathMe and forgetMe do nothing
 * here, because this class only calls them on its parent.
 */
public class ActivityWeb extends Activity implements IActivity {

	static final String s_szMVS = "MVS - WebActivity";

	/**
	 * URL as last passed to setPage, before entity substitution and checkURL. It is used for
	 * sharing, the external browser, reloads and the "Link" result. It stays null when the page
	 * came from setHtml.
	 */
	private String				m_szURL = null;
	private WebView				m_webView = null;
	/**
	 * True from setLoading(true) until progress reaches 100 or a load is stopped; drives menu
	 * icons and isLiving.
	 */
	private boolean				m_bLoading = false;
	/**
	 * Set by the first back press during a load, which stops it; only onCreate resets it, so a
	 * later back press during a load goes on to the wait toast.
	 */
	private boolean				m_bCancel = false;
	/**
	 * Built on the second back press during a load; once it exists, the next back press during a
	 * load falls through and closes the activity.
	 */
	private Toast				m_toast = null;
	private ActionBar			m_actionBar = null;
	private MenuItem			m_refreshItem = null;
	private String 				m_szInfo = null;
	private String 				m_szIcon = null;
	private String 				m_szName = null;
	private String 				m_szHead = null;
	private String 				m_szHTM = null;
	private String 				m_szSubT = null;
	private String 				m_szID = "";
	private SharedPreferences	m_sharedPreferences = null;
	private boolean 			m_bJavaScriptEnabled = false;
	private MenuItem			m_jsexecItem = null;
	private MenuItem			m_nodataItem = null;
	/**
	 * Substitution pairs written as "from;to", read from extras URLEntity0 to URLEntity(n-1); a
	 * missing key leaves a null slot, which setPage skips.
	 */
	private String[]			m_aszURLEntities = null;
	/**
	 * Prefixed to every title and subtitle this class sets, including the full-screen toast text.
	 */
	private String 				m_szTitleFrontPadding = "";
	private boolean				m_bFullScreenMode = false;
	private boolean				m_bAskUser4Location = true;
	private boolean				m_bKeepLocationData = true;
	/**
	 * Null when the "Navi" extra is absent or empty; null hides the previous and next menu items.
	 */
	private ArrayList<SURLsHolder>m_arNavigationData = null;
	/**
	 * Index in m_arNavigationData of the page now shown, or -1 when setPage found no matching
	 * link.
	 */
	private int					m_nCurrentID = -1;
	private MenuItem			m_toprevItem = null;
	private MenuItem			m_tonextItem = null;
	private boolean				m_bEnableShareProvider = false;
	private UWebViewClient		m_webViewClient = null;
	private WebChromeClient		m_webChromeClient = null;
	private String 				m_szActionBarColor = "";
	private ProgressBar			m_progressBar = null;
	private MenuItem			m_browserItem = null;
	private TextView			m_actionBarTextView;
	/**
	 * Holds the video view while it is shown full size. m_customView being non-null is what
	 * inCustomView tests.
	 */
	private FrameLayout			m_customViewContainer; 
	private WebChromeClient.CustomViewCallback m_customViewCallback;
	private View 				m_customView;
	private boolean				m_bSocialize = false;
	private View				m_socializeActionBarView = null;
	/**
	 * Social entity key. Set from the "Kurl" extra and replaced by the social part of the matched
	 * navigation row when socializing.
	 */
	private String				m_szKurl = "";

	/**
	 * One navigation row, parsed from "link}title}social" in the "Navi" extra.
	 */
	static class SURLsHolder
	{
		public String		_szURL;
		public String		_szSOC;
		public String		_szTTL;
	}

	/**
	 * Reads every extra before any content view exists, because requestWindowFeature must be
	 * called before setContentView, which only runs later in setPage, setHtml or setInterface.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			m_bFullScreenMode = bundle.getBoolean("Full", false);
			if (m_bFullScreenMode) {
				// Hide title bar.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				// Hide status bar.
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
				// Hide system navigation bar.
				View decorView = getWindow().getDecorView();
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
					}
				});
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | 
											    View.SYSTEM_UI_FLAG_FULLSCREEN);
			}

			// Read before Head and SubT because both are shown with this prefix.
			m_szTitleFrontPadding = bundle.getString("TitleFrontPadding", m_szTitleFrontPadding);

			m_szHead = bundle.getString("Head");
			if (m_szHead != null && m_szHead.length() > 0) {
				setTitle(m_szTitleFrontPadding + m_szHead);
			}
			m_szName = bundle.getString("Name");
			m_szID = bundle.getString("Apid");

			// Geolocation.
			m_bAskUser4Location = bundle.getBoolean("AskUserAllowLocation", m_bAskUser4Location);
			m_bKeepLocationData	= bundle.getBoolean("RememberLocationData", m_bKeepLocationData);

			m_bSocialize = bundle.getBoolean("Ksoc", m_bSocialize);
			m_szKurl = bundle.getString("Kurl");

			int nCount = 0;

			// Reads the number of substitution entries; zero or absent leaves m_aszURLEntities
			// null.
			nCount = bundle.getInt("URLEntities_count", 0);

			if (nCount > 0) {

				m_aszURLEntities = new String[nCount];

				for (int i = 0; i < nCount; i++) {

					m_aszURLEntities[i] = bundle.getString("URLEntity" + i);
				}
			}

			String szNavigationData = bundle.getString("Navi");
			if (szNavigationData != null && !szNavigationData.isEmpty()) {

				m_arNavigationData = new ArrayList<SURLsHolder>();

				// Rows are split on '{' and fields on '}'. For example "a}A}s{b}B}" gives rows
				// "a}A}s" and "b}B}", and the second row becomes ["b","B",""]. A leading '{'
				// yields an empty first row, whose one value fails the length check.
				String[] aszParams = szNavigationData.split("\\{");

				for (int i = 0; i < aszParams.length; i++) {

					String szParams = aszParams[i];

					// -1 keeps an empty social part ("link}title}"); rows without a link (section headers) are left out.
					String[] aszValues = szParams.split("\\}", -1);
					if (3 == aszValues.length && !aszValues[0].isEmpty()) {

						SURLsHolder sURLsHolder = new SURLsHolder();

						sURLsHolder._szURL = aszValues[0];
						sURLsHolder._szTTL = aszValues[1];
						sURLsHolder._szSOC = aszValues[2];

						m_arNavigationData.add(sURLsHolder);
					}
				}
			}

			m_bEnableShareProvider = bundle.getBoolean("Send", m_bEnableShareProvider);

			// In full-screen mode m_actionBar stays null, so every later action bar step,
			// including the icon and toggleFullScreen titles, is skipped.
			if (!m_bFullScreenMode) {

				m_actionBar = getActionBar();
				m_actionBar.setDisplayHomeAsUpEnabled(true);

				m_szActionBarColor = bundle.getString("ActionBarColor");
				if (m_szActionBarColor != null && m_szActionBarColor.length() > 0) {

					try {

						// parseColor throws on an unknown colour string; the catch keeps the theme
						// background in that case.
						int nColor = Color.parseColor(m_szActionBarColor);
						m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
					}
					catch (Exception e) {

						e.printStackTrace();
					}
				}

				m_szSubT = bundle.getString("SubT");
				if (m_szSubT != null && m_szSubT.length() > 0)
					m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);
			}
			else {

				// With no action bar, the title and subtitle are shown as one toast instead,
				// joined by a newline when both exist.
				String szToast = "";

				if (m_szHead != null && m_szHead.length() > 0) {

					szToast = m_szTitleFrontPadding + m_szHead;
				}

				m_szSubT = bundle.getString("SubT");
				if (m_szSubT != null && m_szSubT.length() > 0) {

					if (szToast.length() > 0)
						szToast += "\n";

					szToast += m_szTitleFrontPadding + m_szSubT;
				}

				if (szToast.length() > 0) {

					final String f_szToast = szToast;

					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {

							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									try {

										// Shown toast text is centred when the toast exposes a
										// standard message view.
										Toast toast = Toast.makeText(ActivityWeb.this, f_szToast, Toast.LENGTH_LONG);
										// A text toast has no view of its own in apps that target Android 11 or later.
										TextView textView = toast.getView() == null ? null : (TextView) toast.getView().findViewById(android.R.id.message);
										if (textView != null)
											textView.setGravity(Gravity.CENTER);
										toast.show();
									}
									catch (ClassCastException e) {

										// Reached when the message view is not a TextView; shows
										// the same text without centring.
										Toast.makeText(ActivityWeb.this, f_szToast, Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					};

					// Timer runs the task on its own thread after one second, so the toast is
					// posted back to the UI thread through runOnUiThread.
					long lDelay = 1 * 1000;

					Timer time = new Timer();
					time.schedule(timerTask, lDelay);
				}
			}
		}
		else {

			// No extras at all: plain action bar with back arrow, and setInterface below builds an
			// empty WebView.
			m_actionBar = getActionBar();
			m_actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (m_sharedPreferences == null)
			m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// JavaScript starts on for every page regardless of the stored ACTIVEJS preference; only
		// toggleJavaScript changes it afterwards.
		m_bJavaScriptEnabled = true;
		m_bCancel = false;

		// The social library is reached only by reflection, so a missing class or method only
		// prints a stack trace and the page still loads.
		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onCreate", Activity.class, Bundle.class);
				if (method != null)
					method.invoke(null, this, savedInstanceState);
			}
			catch (Exception e) {

				e.printStackTrace();
			}
		}

		if (bundle != null) {

			// Icon bitmaps come from the shared UApplication.s_arAppIcons map keyed by the "Icon"
			// extra; an unknown key leaves the theme icon.
			if (UApplication.s_arAppIcons != null && m_actionBar != null) {

				m_szIcon = bundle.getString("Icon");
				if (m_szIcon != null && m_szIcon.length() > 0) {

					Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
					if (bmBitmap != null) {

						Drawable drawable = new BitmapDrawable(getResources(), bmBitmap);
						if (drawable != null)
							m_actionBar.setIcon(drawable);
					}
				}
			}

			// URL for the About item; its presence also selects the menu layout that contains
			// About.
			m_szInfo = bundle.getString("Info");

			// A non-empty "Link" wins over "Html"; setHtml ignores null or empty HTML.
			String szURL = bundle.getString("Link");
			if (szURL != null && szURL.length() > 0) {

				setPage(szURL);
			}
			else {

				String szHTML = bundle.getString("Html");
				setHtml(szHTML);
			}
		}
		else {

			setInterface();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

        // On vérifie le menu About (copyright info).
		boolean bCopyright = m_szInfo != null && m_szInfo.length() > 0;
      
        getMenuInflater().inflate(bCopyright ? R.menu.activity_sub_tab_copyright_html : R.menu.activity_sub_tab_html, menu);
		return true;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Items are cached in fields so updateMenuItems can change them later from loading and
        // navigation events.
        m_refreshItem = menu.findItem(R.id.menu_refresh);

		m_toprevItem = menu.findItem(R.id.menu_prev);
		// Previous and next are hidden without a navigation list; updateMenuItems also hides them
		// when the list has fewer than two rows.
		if ((m_toprevItem != null) && (m_arNavigationData == null)) {

			m_toprevItem.setEnabled(false);
			m_toprevItem.setVisible(false);
		}

		m_tonextItem = menu.findItem(R.id.menu_next);
		if ((m_tonextItem != null) && (m_arNavigationData == null)) {

			m_tonextItem.setEnabled(false);
			m_tonextItem.setVisible(false);
		}

		final MenuItem shareItem = menu.findItem(R.id.menu_share);
		// Share is shown only when the "Send" extra was true.
		if ((shareItem != null) && !m_bEnableShareProvider) {

			shareItem.setEnabled(false);
			shareItem.setVisible(false);
		}

		m_browserItem = menu.findItem(R.id.menu_external);

		updateMenuItems();

        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int nId = item.getItemId();
		// Home goes through the overridden finish, so it may step back in history or cancel a load
		// instead of closing.
		if (android.R.id.home == nId) {

			finish();
			return true;
		}
		else if (nId == R.id.menu_refresh) {

			reloadMe();
		}
		else if (nId == R.id.menu_about) {

			// About opens a second instance of this activity with the Info URL as its Link and an
			// About title, optionally followed by the name. It passes the icon key on so the child
			// shows the same icon.
			if (m_szInfo != null && m_szInfo.length() > 0) {

				Bundle bundle = new Bundle();
				bundle.putString("Link", m_szInfo);

				String szHead;
				if (m_szName != null && m_szName.length() > 0)
					szHead = m_szTitleFrontPadding + getString(R.string.about_title) + m_szName;
				else
					szHead = m_szTitleFrontPadding + getString(R.string.about_title);

				bundle.putString("Head", szHead);

				if (m_szIcon != null && m_szIcon.length() > 0)
					bundle.putString("Icon", m_szIcon);

		    	Intent intent = new Intent(this, ActivityWeb.class);
		    	intent.putExtras(bundle);

		        startActivityForResult(intent, UApplication.s_nWEB_ACTIVITY_ID);
			}
		}
		else if (nId == R.id.menu_prev) {

			prevArticle();
		}
		else if (nId == R.id.menu_next) {

			nextArticle();
		}
		else if (nId == R.id.menu_share) {

			shareArticle();
		}
		else if (nId == R.id.menu_external) {

			externalBrowser();
		}

		// Items handled above still fall through to the superclass, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
	}

	public void shareArticle() {

        Intent shareIntent = createShareIntent();
        if (shareIntent != null)
        	startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share)));
	}

    /**
     * Sends m_szURL as plain text: the URL before substitution and checkURL, and null for an HTML
     * page.
     */
    public Intent createShareIntent() {

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, m_szURL);
        shareIntent.setType("text/plain");

        return shareIntent;
    }

    public void externalBrowser() {

    	// Opens the current URL in another app only when one is set; HTML-only pages do nothing.
    	if (m_szURL != null && !m_szURL.isEmpty()) {

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(m_szURL));
			startActivity(intent);
    	}
    }

	@Override
	protected void onStart() {

		super.onStart();

		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onStart", Activity.class);
				if (method != null)
					method.invoke(null, this);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {

		super.onPause();

		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onPause", Activity.class);
				if (method != null)
					method.invoke(null, this);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		// Pauses the WebView along with the activity; onResume resumes it.
		if (m_webView != null)
			m_webView.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onResume", Activity.class);
				if (method != null)
					method.invoke(null, this);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		if (m_webView != null)
		    m_webView.onResume();
	}

	/**
	 * Each call inflates the layout anew, so every setPage or setHtml gets a new WebView with its
	 * own clients, listeners and empty history. It must run before anything is loaded into
	 * m_webView.
	 */
	private void setInterface() {

		setContentView(R.layout.web);

		if (m_bSocialize) {

			try {

				// The social action bar is styled by calling, through reflection, every
				// ActionBarOptions setter whose name matches, with one int colour each.
				// showActionBar then wraps R.layout.web, and the returned view replaces the
				// content. On any failure the plain layout set above stays.
				Class<?> classActionBarOptionsClass = Class.forName("com.socialize.ui.actionbar.ActionBarOptions");
				Object 	 objectActionBarOptions = classActionBarOptionsClass.newInstance();
				Method[] methods = classActionBarOptionsClass.getMethods();

				int nBlackColor = Color.parseColor("#000000");

				for (Method m : methods) {

					if (m != null) {

						String szMethod = m.getName();

						if (szMethod.equals("setStrokeColor") ||
							szMethod.equals("setAccentColor") ||
							szMethod.equals("setFillColor") ||
							szMethod.equals("setBackgroundColor") ||
							szMethod.equals("setHighlightColor"))
						{

							m.invoke(objectActionBarOptions, nBlackColor);
						}
						else if (szMethod.equals("setTextColor")) {

							m.invoke(objectActionBarOptions, Color.parseColor("#ccffffff"));
						}
					}
				}

				Object objectEntity = null;

				Class<?> classEntity = Class.forName("com.socialize.entity.Entity");
				Method methodNewInstance = classEntity.getMethod("newInstance", String.class, String.class);
				if (methodNewInstance != null)
					objectEntity = methodNewInstance.invoke(null, m_szKurl, m_szHead);

				Class<?> classActionBarUtils = Class.forName("com.socialize.ActionBarUtils");
				Method methodShowActionBar = classActionBarUtils.getMethod("showActionBar", Activity.class, int.class, classEntity, classActionBarOptionsClass);
				if (methodShowActionBar != null) {

					Object objectActionBarView = methodShowActionBar.invoke(null, this, R.layout.web, objectEntity, objectActionBarOptions);
					if (objectActionBarView != null && objectActionBarView instanceof View) {

						m_socializeActionBarView = (View)objectActionBarView;

						setContentView(m_socializeActionBarView);
					}
				}
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		// The WebView is found in either the plain layout or the wrapped social view.
		m_webView = (WebView) findViewById(R.id.webview);

		WebSettings webSettings = m_webView.getSettings();

		webSettings.setJavaScriptEnabled(m_bJavaScriptEnabled);

		// Pinch zoom stays on while the on-screen zoom buttons are hidden; UWebViewClient is given
		// the same setting.
		boolean bBuiltInZoomControls = true;

		webSettings.setBuiltInZoomControls(bBuiltInZoomControls);

		webSettings.setDisplayZoomControls(false);
		// The geolocation database is placed in app files only when location data is to be
		// remembered.
		if (m_bKeepLocationData)
			webSettings.setGeolocationDatabasePath(getFilesDir().getPath());
		webSettings.setLoadWithOverviewMode(true);

		m_webViewClient = new UWebViewClient(this);
		m_webViewClient.setBuiltInZoomControls(bBuiltInZoomControls);
		m_webView.setWebViewClient(m_webViewClient);

		m_progressBar = (ProgressBar)findViewById(R.id.progress);

		// Video.
		m_customViewContainer = (FrameLayout)findViewById(R.id.customViewContainer);
		
		m_webChromeClient = new WebChromeClient()
		{
			// -1 means no progress was reported since the last completed load; it is used only
			// when the layout has no progress bar.
			int m_nProgress = -1;

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{
				// Only one custom view at a time: a second request is refused at once by reporting
				// it as hidden.
				if(m_customView != null)
				{
					callback.onCustomViewHidden();
					return;
				}
				
				m_customView = view;
				m_webView.setVisibility(View.GONE);
				if(m_customViewContainer != null)
				{
					m_customViewContainer.setVisibility(View.VISIBLE); 
					m_customViewContainer.addView(view);
					m_customViewCallback = callback;
				}

				// Greys and blacks out the action bar and hides the status bar while the video
				// shows, and hides the menu items through updateMenuItems.
				toggleFullScreen(true);
			}
			
			private View m_videoProgressView;
			
			@Override	
			public View getVideoLoadingProgressView()
			{
				// Inflated on first use and reused for every later video.
				if (m_videoProgressView == null)
				{
					LayoutInflater inflater = LayoutInflater.from(ActivityWeb.this);
					m_videoProgressView = inflater.inflate(R.layout.video_wait_layout, null);
				}

			    return m_videoProgressView;
			}

			@Override
			public void onHideCustomView()
			{
				super.onHideCustomView();

				// Undoes onShowCustomView: it shows the WebView, removes the video and tells the
				// callback. Clearing m_customView makes inCustomView false, so
				// toggleFullScreen(false) brings the menu items back.
				if(m_customView != null && m_customViewContainer != null)
				{
					m_webView.setVisibility(View.VISIBLE);
					m_customViewContainer.setVisibility(View.GONE);
					m_customView.setVisibility(View.GONE);
					m_customViewContainer.removeView(m_customView);
					m_customViewCallback.onCustomViewHidden();
					m_customView = null;

					toggleFullScreen(false);
				}
			}
			
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
				if (m_progressBar != null)
				{
					if (!m_progressBar.isShown())
						m_progressBar.setVisibility(View.VISIBLE);
						
					m_progressBar.setProgress(progress);
				}

				// For reports 10, 60 and 100, loading is set true twice and then false at 100,
				// which also resets m_nProgress.
				if (100 == progress)
				{
					m_nProgress = -1;
					setLoading(false);
				}
				else
				{
					setLoading(true);
				}
				
				// Turn the loader on at the first progress report when there is no progress bar.
				if (100 != progress && m_progressBar == null && -1 == m_nProgress)
				{
					m_nProgress = progress;
					setLoading(true);
				}
			}
			
			// HTML5 : Geolocation.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
			{
				// When asking is on, Allow and Deny pass the choice to WebKit, which keeps it for
				// later visits only when m_bKeepLocationData is true.
				if (m_bAskUser4Location)
				{
					final String f_szOrigin = origin;
					final GeolocationPermissions.Callback f_callback = callback;

					AlertDialog.Builder builder = new AlertDialog.Builder(ActivityWeb.this);
					builder.setTitle(getString(R.string.dialog_locations));
					builder.setMessage(getString(R.string.dialog_ask_for_locations));
					builder.setCancelable(true);
					builder.setPositiveButton(getString(R.string.dialog_ask_for_locations_allow),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
						    f_callback.invoke(f_szOrigin, true, m_bKeepLocationData);
						}
					});
					builder.setNegativeButton(getString(R.string.dialog_ask_for_locations_deny),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
				           f_callback.invoke(f_szOrigin, false, m_bKeepLocationData);
				        }
					});
		
					AlertDialog alert = builder.create();
					alert.show();
				}
				else
				{
					// When asking is off, every origin that requests location is allowed.
					callback.invoke(origin, true, m_bKeepLocationData);
				}
			}
		};
		m_webView.setWebChromeClient(m_webChromeClient);

		if (m_bFullScreenMode)
		{
			// In full-screen mode, lifting the finger schedules the system bars to be hidden again
			// one second later, unless a finger is down by then.
			m_webView.setOnTouchListener(new View.OnTouchListener() {

				private boolean m_bDown = false;

				public void hideControls() {

					if (!m_bDown) {

						View decorView = getWindow().getDecorView();
						if (decorView != null)
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									View.SYSTEM_UI_FLAG_FULLSCREEN);
					}
				}

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Masked action drops the pointer index, so multi-touch events compare against
					// the plain constants.
					final int action = MotionEventCompat.getActionMasked(event);

					switch (action) {

						case MotionEvent.ACTION_DOWN: {

							m_bDown = true;
							break;
						}
						
						case MotionEvent.ACTION_UP: {

							m_bDown = false;
							if (m_bFullScreenMode) {

								TimerTask timerTask = new TimerTask() {

									@Override
									public void run() {

										runOnUiThread(new Runnable() {

											@Override
											public void run() {

												hideControls();
											}
										});
									}
								};

								long lDelay = 1 * 1000;

								Timer time = new Timer();
								time.schedule(timerTask, lDelay);
							}

							break;
						}
						
						case MotionEvent.ACTION_MOVE: {

							break;
						}

						case MotionEvent.ACTION_CANCEL: {

							m_bDown = false;
							break;
						}
						
						case MotionEvent.ACTION_OUTSIDE: {

							m_bDown = false;
							break;
						}
						
						// Any other action, such as a second pointer going down, also clears the
						// pressed flag.
						default: {

							m_bDown = false;
							break;
						}
					}

					// The WebView handles the event here, and its result is returned as this
					// listener's result.
					return m_webView.onTouchEvent(event);
				}
			});
		}
		
		// Marquee effect on the action bar title.
		try {
			
			// Looks up the framework's action bar title view by resource name; a missing id gives
			// 0 and a null view, and any exception is ignored.
			int nActionBarTitle = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");

			m_actionBarTextView = (TextView)getWindow().findViewById(nActionBarTitle);
			
			if (m_actionBarTextView != null) {
				
				m_actionBarTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// -1 repeats the marquee forever; it scrolls only while the view is focused and
				// selected, hence the calls below.
				m_actionBarTextView.setMarqueeRepeatLimit(-1);
				m_actionBarTextView.setFocusable(true);
				m_actionBarTextView.setFocusableInTouchMode(true);
				m_actionBarTextView.setClickable(true);
				m_actionBarTextView.requestFocus();
				m_actionBarTextView.setSelected(true);			
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Loads the row before the current one. For example, with three rows at index 1 it loads row
	 * 0; at index 0 or -1 nothing happens. setPage then recomputes m_nCurrentID from the loaded
	 * URL.
	 */
	public void prevArticle() {

		if (m_arNavigationData != null && m_arNavigationData.size() != 0) {

			if ((m_nCurrentID > 0) && (m_nCurrentID < m_arNavigationData.size())) {

				SURLsHolder sURLsHolder = m_arNavigationData.get(m_nCurrentID - 1);
				if ((sURLsHolder != null) && (sURLsHolder._szURL != null) && (!sURLsHolder._szURL.isEmpty())) {

					// The title changes only when an action bar is shown and the row has a title.
					if ((!m_bFullScreenMode) && (sURLsHolder._szTTL != null) && (!sURLsHolder._szTTL.isEmpty())) {

						m_szHead = sURLsHolder._szTTL;
						setTitle(m_szTitleFrontPadding + m_szHead);
					}

					setPage(sURLsHolder._szURL);
				}
			}
		}
	}

	/**
	 * Loads the row after the current one. For example, with three rows at index 2 nothing
	 * happens. When the current page is not in the list (-1), nothing happens either.
	 */
	public void nextArticle() {

		if (m_arNavigationData != null && m_arNavigationData.size() != 0) {

			if ((m_nCurrentID >= 0) && (m_nCurrentID < m_arNavigationData.size() - 1)) {

				SURLsHolder sURLsHolder = m_arNavigationData.get(m_nCurrentID + 1);
				if ((sURLsHolder != null) && (sURLsHolder._szURL != null) && (!sURLsHolder._szURL.isEmpty())) {

					if ((!m_bFullScreenMode)  && (sURLsHolder._szTTL != null) && (!sURLsHolder._szTTL.isEmpty())) {

						m_szHead = sURLsHolder._szTTL;
						setTitle(m_szTitleFrontPadding + m_szHead);
					}

					setPage(sURLsHolder._szURL);
				}
			}
		}
	}

	/**
	 * Recomputes every cached item from m_bLoading, m_nCurrentID and inCustomView; items not yet
	 * found by onPrepareOptionsMenu are skipped.
	 */
	public void updateMenuItems() {

		if (m_refreshItem != null) {

			if (m_bLoading) {
				
				m_refreshItem.setTitle(R.string.menu_stop);
				m_refreshItem.setIcon(R.drawable.ic_action_cancel);			
			}
			else {
				
				m_refreshItem.setTitle(R.string.menu_refresh);
				m_refreshItem.setIcon(R.drawable.ic_action_refresh);
			}

			// All items are hidden while a video custom view is shown.
			m_refreshItem.setVisible(inCustomView() ? false : true);
		}

		if (m_jsexecItem != null) {

			// The checked state follows the stored ACTIVEJS preference, defaulting to true.
			boolean bEnabled = m_sharedPreferences.getBoolean("ACTIVEJS", true);

			m_jsexecItem.setChecked(bEnabled);

			Drawable drawable = getResources().getDrawable(R.drawable.ic_action_javascript);
			
			// mutate gives this drawable its own state, so the grey filter does not tint other
			// users of the same resource.
			if (m_bLoading)
				drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

			m_jsexecItem.setIcon(drawable);

			m_jsexecItem.setEnabled(!m_bLoading);
			m_jsexecItem.setVisible(inCustomView() ? false : true);
		}

		if (m_nodataItem != null) {

			Drawable drawable = getResources().getDrawable(R.drawable.ic_action_discard);
			
			if (m_bLoading)
				drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

			m_nodataItem.setIcon(drawable);

			m_nodataItem.setEnabled(!m_bLoading);
			m_nodataItem.setVisible(inCustomView() ? false : true);
		}

		// For three rows at index 0, previous is grey and disabled and next is enabled; at index
		// -1 both are grey and disabled.
		if ((m_arNavigationData != null) && (m_arNavigationData.size() > 1)) {

			if (m_toprevItem != null) {

				boolean bEnabled = (m_nCurrentID > 0) && (m_nCurrentID < m_arNavigationData.size());

				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_previous_item);
				if (!bEnabled) {

					drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}
				m_toprevItem.setIcon(drawable);
				m_toprevItem.setVisible(inCustomView() ? false : true);

				m_toprevItem.setEnabled(bEnabled);
			}

			if (m_tonextItem != null) {

				boolean bEnabled = (m_nCurrentID >= 0) && (m_nCurrentID < m_arNavigationData.size() - 1);

				Drawable drawable = getResources().getDrawable(R.drawable.ic_action_next_item);
				if (!bEnabled) {

					drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				}
				m_tonextItem.setIcon(drawable);
				m_tonextItem.setVisible(inCustomView() ? false : true);

				m_tonextItem.setEnabled(bEnabled);
			}
		}
		else {

			if (m_toprevItem != null) {

				m_toprevItem.setEnabled(false);
				m_toprevItem.setVisible(false);
			}

			if (m_tonextItem != null) {

				m_tonextItem.setEnabled(false);
				m_tonextItem.setVisible(false);
			}
		}

		if (m_browserItem != null) {
			
			Drawable drawable = getResources().getDrawable(R.drawable.ic_action_launch);
			
			if (m_bLoading)
				drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);

			m_browserItem.setIcon(drawable);

			m_browserItem.setEnabled(!m_bLoading);
			m_browserItem.setVisible(inCustomView() ? false : true);
		}
	}

	@Override
	public void finish() {

		// Every finish request, including Home, closes the activity only when finishMe agrees.
		if (finishMe())
			super.finish();
	}

	/**
	 * Acts as a toggle matching the refresh item's icon: reload when idle, stop when loading.
	 */
	public void reloadMe() {

		if (m_webView != null) {

			if (!m_bLoading) {

				setLoading(true);

				m_webView.reload();
			}
			else {

				m_webView.stopLoading();

				setLoading(false);
			}
		}
	}

	/**
	 * Back sequence: step back in WebView history if possible. During a load, the first call stops
	 * it and shows "cancelling", the second shows the wait toast, and the third closes. Each call
	 * that returns false keeps the activity open.
	 */
	public boolean finishMe() {

		if (m_webView != null) {

			if (m_webView.canGoBack()) {

				m_webView.goBack();
				return false;
			}
			
			if (m_bLoading) {

				if (!m_bCancel) {
					
					m_bCancel = true;
					
					String szStop = getString(R.string.cancelling);
					Toast.makeText(this, szStop, Toast.LENGTH_SHORT).show();
					
					m_webView.stopLoading();
					
					return false;
				}
				
				if (m_toast == null) {
					
					String szWait = getString(R.string.wait);
			    
					LayoutInflater inflater = getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast_wait_layout, (ViewGroup)findViewById(R.id.toast_layout_root));

					TextView text = (TextView)layout.findViewById(R.id.text);
					text.setText(szWait);

					m_toast = new Toast(getApplicationContext());
					m_toast.setDuration(Toast.LENGTH_LONG);
					m_toast.setView(layout);
					
					m_toast.show();
					
					return false;
				}
			}	
		}

		Bundle bundle = new Bundle();

		// The caller receives the URL as given to setPage, which is null for HTML pages.
		bundle.putString("Link", m_szURL);

		Intent intent = new Intent();
		intent.putExtras(bundle);

		setResult(Activity.RESULT_OK, intent);

		return true;
	}

	@Override
	public void forgetMe() {

	}

	@Override
	public void breathMe() {

	}

	@Override
	public boolean isLiving() {

		return m_bLoading;
	}
	
	public void setLoading(boolean bLoading) {

		// Stored at once, while the progress bar change is posted to the UI thread and reads the
		// field when it runs.
		m_bLoading = bLoading;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (m_progressBar != null)
					m_progressBar.setVisibility(m_bLoading ? View.VISIBLE : View.INVISIBLE);
			}
		});
		
		updateMenuItems();

		// getParent is non-null only when this activity is embedded in another; that parent is
		// told about starts (breathMe) and stops (forgetMe).
		Activity f_activity = getParent();
		if (f_activity != null && f_activity instanceof IActivity) {

			IActivity iActivity = (IActivity)f_activity;

			if (bLoading)
				iActivity.breathMe();
			else
				iActivity.forgetMe();
		}
	}
	
	/**
	 * Empty or null URLs are ignored. Otherwise the URL is remembered, matched against the
	 * navigation list, the interface is rebuilt, and the URL is rewritten, checked and loaded.
	 */
	public void setPage(String szURL) {

		if (szURL != null && szURL.length() != 0) {

			m_szURL = szURL;

			setLoading(true);

			m_nCurrentID = -1;
			if (m_arNavigationData != null) {

				String szUrl = m_szURL;

				// Only this parameter is dropped before matching rows. For example,
				// "x?system=android" becomes "x", and "x?system=android&a=1" becomes "x&a=1".
				if (szUrl.contains("system=android")) {

					szUrl = szUrl.replace("?system=android", "");
					szUrl = szUrl.replace("&system=android", "");
				}

				for (int i = 0; i < m_arNavigationData.size(); i++) {

					SURLsHolder sURLsHolder = m_arNavigationData.get(i);
					if ((sURLsHolder != null) && (szUrl.equals(sURLsHolder._szURL))) {

						m_nCurrentID = i;

						// With social on, the row's key and title replace the current ones before
						// setInterface builds the social bar from them.
						if (m_bSocialize) {

							m_szKurl = sURLsHolder._szSOC;
							m_szHead = sURLsHolder._szTTL;
						}
						
						break;
					}
				}
			}

			setInterface();

			if (m_webView != null) {

				String szError = "";
				// %23 becomes '#', and fromHtml turns HTML entities into text. For example,
				// "p?a=1&amp;b=2%23top" becomes "p?a=1&b=2#top".
				String szURL1 = Html.fromHtml(szURL.replace("%23", "#")).toString();
				if (m_aszURLEntities != null) {

					for (String szURLEntity : m_aszURLEntities) {

						if ((szURLEntity != null) && (szURLEntity.length() > 0)) {

							String[] split = szURLEntity.split(";", -1);

							// Both sides of a "from;to" entry must be non-empty; each one is
							// replaced as plain text in order, so later entries see earlier
							// results.
							if ((split.length > 1) && (split[0] != null) && (split[0].length() > 0) &&
							    (split[1] != null) && (split[1].length() > 0)) {
								
								szURL1 = szURL1.replace(split[0], split[1]);
							}
						}
					}
				}

				String szURL2 = UApplication.checkURL(this, szURL1);
				if (szURL2 != null && szURL2.length() != 0) {

					// A result starting with "error" is read as "error;title;label". For example,
					// "error;Offline;Retry later" renders a warning image, "Offline" as a heading
					// and "Retry later" below it. Any other field count only ends the loading
					// state.
					if (szURL2.startsWith("error")) {

						String[] aszStrings = szURL2.split(";");
						if (3 == aszStrings.length) {

							String szTitle = aszStrings[1];
							String szLabel = aszStrings[2];
							szError = "<html><body><div>" +
									  "<p style=\"float: left;\"><img src=\"file:///android_res/raw/ic_default_warn.png\" height=\"62px\" width=\"80px\" border=\"0\"></p>" +
									  "<p><H3>" + szTitle + "</H3></p>" +
									  "<p>" + szLabel + "</p>" + 
									  "</div></body></html>";

							m_webView.loadDataWithBaseURL(null, szError, "text/html", "utf-8", null);
						}
						else {

							setLoading(false);
						}
					}
					else {
						
						// Workaround for "ERROR (second attempt): BrowserFrame.java:473 error code:0java.io.IOException: Unknown error".
						String szView = "https://docs.google.com/";
						// Removes every cookie of the app's WebViews, not only those of that host.
						if (szURL2.startsWith(szView))
						{
							// Clear all cookies before loading.
							CookieSyncManager.createInstance(this);
							CookieManager cookieManager = CookieManager.getInstance();
							cookieManager.removeAllCookie();
						}

						m_webView.loadUrl(szURL2);
					}
				}
				else {

					setLoading(false);
				}
			}
		}
	}

	/**
	 * Wraps the text in a paragraph and keeps it in m_szHTM so askForReload can render it again;
	 * m_szURL keeps its old value.
	 */
	public void setHtml(String szHTM) {

		if (szHTM != null && szHTM.length() != 0) {

			m_szHTM = szHTM;

			setInterface();

			if (m_webView != null) {

				String szError = "<html><body><p>" + szHTM + "</p></body></html>";

				m_webView.loadDataWithBaseURL(null, szError, "text/html", "utf-8", null);
			}
		}
	}

	/**
	 * Asks for confirmation first; clearCache(true) also deletes the disk cache.
	 */
	public void clearCache() {

		if (m_webView != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.dialog_clear));
			builder.setMessage(getString(R.string.dialog_clear_cache));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					m_webView.clearCache(true);

					Toast.makeText(ActivityWeb.this, getString(R.string.toast_clear_cache), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks for confirmation, then clears the back/forward history of the current WebView.
	 */
	public void clearHistory() {

		if (m_webView != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.dialog_clear));
			builder.setMessage(getString(R.string.dialog_clear_history));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					m_webView.clearHistory();

					Toast.makeText(ActivityWeb.this, getString(R.string.toast_clear_history), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks for confirmation, then clears form data that the WebView stored.
	 */
	public void clearFormData() {

		if (m_webView != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.dialog_clear));
			builder.setMessage(getString(R.string.dialog_clear_form_data));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					m_webView.clearFormData();

					Toast.makeText(ActivityWeb.this, getString(R.string.toast_clear_form_data), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks for confirmation, then removes all cookies through CookieManager.
	 */
	public void clearCookies() {

		if (m_webView != null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(getString(R.string.dialog_clear));
			builder.setMessage(getString(R.string.dialog_clear_cookies));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(R.string.yes),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					CookieSyncManager.createInstance(ActivityWeb.this);
					CookieManager cookieManager = CookieManager.getInstance();
					cookieManager.removeAllCookie();

					Toast.makeText(ActivityWeb.this, getString(R.string.toast_clear_cookies), Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void clearBrowserData() {

		if (m_webView != null) {

			// All four choices start checked. Their order must match R.array.cache_array: cache,
			// history, form data, cookies.
			final boolean[] f_arbCheckedItems = { true,
												  true,
												  true,
												  true};

			final CharSequence[] aszCache = getResources().getStringArray(R.array.cache_array);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle(getString(R.string.dialog_clear_data));
		    builder.setCancelable(true);
		    builder.setMultiChoiceItems(aszCache, f_arbCheckedItems,
		    new DialogInterface.OnMultiChoiceClickListener()
			{
		           public void onClick(DialogInterface dialog, int which, boolean isChecked)
		           {
		               f_arbCheckedItems[which] = isChecked;

		               ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(f_arbCheckedItems[0] || f_arbCheckedItems[1] ||
		            		   																	   f_arbCheckedItems[2] || f_arbCheckedItems[3]);
		           }
		    });

		    builder.setPositiveButton(getString(R.string.ok),
		    new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();

					clearBrowserData(f_arbCheckedItems[0], f_arbCheckedItems[1], f_arbCheckedItems[2], f_arbCheckedItems[3]);
				}
			});
		    builder.setNegativeButton(getString(R.string.cancel),
		    new DialogInterface.OnClickListener() 
		    {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
		    builder.setOnCancelListener( 
		    new DialogInterface.OnCancelListener() 
		    {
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
	 * Clears only the chosen kinds, and shows one toast afterwards.
	 */
	public void clearBrowserData(boolean bCache, boolean bHistory, boolean bFormData, boolean bCookies) {

		if (m_webView != null) {

			if (bCache)
				m_webView.clearCache(true);
			if (bHistory)
				m_webView.clearHistory();
			if (bFormData)
				m_webView.clearFormData();
			if (bCookies)
			{
				CookieSyncManager.createInstance(this);
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
			}

			Toast.makeText(this, getString(R.string.toast_clear_data), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Flips JavaScript, saves it as ACTIVEJS, and reloads m_szURL directly with loadUrl, without
	 * substitution or checkURL. Returns the new state.
	 */
	public boolean toggleJavaScript() {

		m_bJavaScriptEnabled = !m_bJavaScriptEnabled;

		if (m_sharedPreferences != null) {

			SharedPreferences.Editor editor = m_sharedPreferences.edit();
			if (editor != null) {

				editor.putBoolean("ACTIVEJS", m_bJavaScriptEnabled);
				editor.commit();
			}
		}

		updateMenuItems();

		if (m_webView != null) {

			WebSettings webSettings = m_webView.getSettings();

			webSettings.setJavaScriptEnabled(m_bJavaScriptEnabled);

			m_webView.loadUrl(m_szURL);
		}

		return m_bJavaScriptEnabled;
	}

	/**
	 * Offered only when there is a URL or HTML to show again; a URL is preferred over HTML.
	 */
	public void askForReload() {

		if (m_webView != null) {

			if ((m_szURL != null && m_szURL.length() > 0) ||
				(m_szHTM != null && m_szHTM.length() > 0)) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(getString(R.string.dialog_clear_complete));
				builder.setMessage(getString(R.string.dialog_clear_reload));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();

						if (m_szURL != null && m_szURL.length() > 0)
							m_webView.loadUrl(m_szURL);
						else if (m_szHTM != null && m_szHTM.length() > 0) {

							String szError = "<html><body><p>" + m_szHTM + "</p></body></html>";
							m_webView.loadDataWithBaseURL(null, szError, "text/html", "utf-8", null);
						}
					}
				});
				builder.setNegativeButton(getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Back first closes a shown video, then steps back in WebView history after turning built-in
	 * zoom back on if it was off. Only otherwise does the superclass handle the key.
	 */
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean bRet = true;
		
		// Do not close the activity when the back button is hit.
		if (inCustomView() && keyCode == KeyEvent.KEYCODE_BACK)
			hideCustomView();
		else if (m_webView != null && keyCode == KeyEvent.KEYCODE_BACK && m_webView.canGoBack()) 
		{
			WebSettings webSettings = m_webView.getSettings();
			boolean bBuiltInZoomControls = webSettings.getBuiltInZoomControls();
			if (!bBuiltInZoomControls)
				webSettings.setBuiltInZoomControls(true);

			m_webView.goBack();
		}
		else
			bRet = super.onKeyDown(keyCode, event);

		return bRet;
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onStop", Activity.class);
				if (method != null)
					method.invoke(null, this);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		// A video still shown is closed when the activity stops.
		if (inCustomView())
			hideCustomView();
	}

	@Override
	protected void onDestroy()
	{
		// The social library is told before the activity is destroyed.
		if (m_bSocialize) {

			try {

				Class<?> classSocialize = Class.forName("com.socialize.Socialize");
				Method method = classSocialize.getMethod("onDestroy", Activity.class);
				if (method != null)
					method.invoke(null, this);
			}
			catch (Exception ex) {

				ex.printStackTrace();
			}
		}

		super.onDestroy(); 
	}
	
	public boolean inCustomView()
	{
		return (m_customView != null);
	}
	
	public void hideCustomView()
	{
		m_webChromeClient.onHideCustomView();
	}
	
	/**
	 * Called with true when a video custom view opens and with false when it closes. It switches
	 * the status bar flag, restyles the action bar title, subtitle and background, and swaps the
	 * icon for a grey version or the normal one.
	 */
	private void toggleFullScreen(boolean bFullScreenMode) {

		Window window = getWindow();
		if (window != null) {

			WindowManager.LayoutParams attrs = window.getAttributes();
			
			if (bFullScreenMode) {

				attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; 	 // Hide statusbar.
			
				if (m_actionBar != null) {
					
					// m_szHead may be null here, in which case the concatenation shows the text
					// "null".
					m_actionBar.setTitle(Html.fromHtml("<font color=\"#808080\">" + m_szTitleFrontPadding + m_szHead + "</font>"));
					if (m_szSubT != null && !m_szSubT.isEmpty())
						m_actionBar.setSubtitle(Html.fromHtml("<font color=\"#808080\">" + m_szTitleFrontPadding + m_szSubT + "</font>"));

					try {

						m_actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
					}
					catch (Exception e) {

						e.printStackTrace();
					}
				}
			}
			else {

				attrs.flags &= ~(WindowManager.LayoutParams.FLAG_FULLSCREEN);  // Show statusbar.
				
				if (m_actionBar != null) {
					
					m_actionBar.setTitle(m_szTitleFrontPadding + m_szHead);
					if (m_szSubT != null && !m_szSubT.isEmpty())
						m_actionBar.setSubtitle(m_szTitleFrontPadding + m_szSubT);

					if (m_szActionBarColor != null && m_szActionBarColor.length() > 0) {

						try {

							int nColor = Color.parseColor(m_szActionBarColor);
							m_actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
						}
						catch (Exception e) {

							e.printStackTrace();
						}
					}
					else {

						// Without a colour, the theme's own action bar background.
						TypedArray typedArray = obtainStyledAttributes(null, new int[] { android.R.attr.background }, android.R.attr.actionBarStyle, 0);
						m_actionBar.setBackgroundDrawable(typedArray.getDrawable(0));
						typedArray.recycle();
					}
				}	
			}
			
			// The changed flags take effect only once the attributes are written back to the
			// window.
			window.setAttributes(attrs);

			Resources resources = getResources();

			if (m_actionBar != null && resources != null) {

				Drawable drawable = null;

				// With the shared icon map and an icon key, a missing bitmap leaves the icon
				// unchanged. Without them, the app's ic_launcher drawable is looked up by name.
				if (UApplication.s_arAppIcons != null && m_szIcon != null && m_szIcon.length() > 0) {

					Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
					if (bmBitmap != null)
						drawable = new BitmapDrawable(resources, bmBitmap);
				}
				else {

					int nDrawableId = resources.getIdentifier("ic_launcher", "drawable", getPackageName());
					if (nDrawableId > 0)
						drawable = resources.getDrawable(nDrawableId);
				}

				if (drawable != null) {

					if (bFullScreenMode) {

					   	ColorMatrix matrix = new ColorMatrix();
					   	// Saturation 0 makes the icon greyscale while the video is shown.
					   	matrix.setSaturation(0);

					   	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
					   	drawable.mutate().setColorFilter(filter); 
					}

					m_actionBar.setIcon(drawable);
				}					
			}

			// Hides or shows the menu items to match inCustomView.
			updateMenuItems();
		}
	}
}
