/*
 * Hosts a WebView in a tab, loads a page from a URL, and reports the start and end of each load to
 * the hosting activity through IOnCompleteListener. setPage is the central path: when the layout
 * is inflated it configures the WebView and creates its two clients, then rewrites the URL with
 * the search/replace pairs, passes it to UApplication.checkURL, and loads either the result or an
 * inline error page. The anonymous WebChromeClient turns progress reports into loading state,
 * shows HTML5 video in a separate container in full screen, and answers geolocation prompts. If
 * setPage runs before onCreateView, it only records the URL, and onCreateView replays it once the
 * view exists.
 */
package fr.melrenia.appmobilecommuns;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.Toast;

/**
 * One instance per tab; the hosting activity must implement IOnCompleteListener, and a few
 * features do more when that activity is an ActivitySubTab.
 */
public class FragmentHtmlTab extends Fragment implements ITabFragment {
	
	/**
	 * Non-null exactly while a full-screen video view is shown; inCustomView, canGoBack, goBack
	 * and onStop all test this field.
	 */
	private View m_customView;
	private FrameLayout m_customViewContainer;
	private WebChromeClient.CustomViewCallback m_customViewCallback;
	
	/**
	 * The last URL given to setPage, kept so that onCreateView, reloadMe, toggleJavaScript and
	 * askForReload can load it again.
	 */
	private String m_szURL = null;
	
	/**
	 * Set in onCreateView; until then setPage records the URL but cannot reach the WebView.
	 */
	private View m_fragmentView = null;
	/**
	 * Stays null until setPage runs with an inflated layout, which is why nearly every method
	 * checks it first.
	 */
	private WebView m_webView = null;
	private U1Tab m_u1Tab = null;
	
	/**
	 * Drives the progress bar's visibility, the refresh/stop menu item, and whether reloadMe
	 * reloads or stops.
	 */
	private boolean m_bLoading = false;
	private MenuItem m_refreshItem = null;

	/**
	 * Makes doLoadMe load the tab's link only once per created view; onCreateView resets it.
	 */
	private boolean m_bLoaded = false;

	private boolean m_bJavaScriptEnabled = true;
	
	private IOnCompleteListener m_onCompleteListener = null;
	
	/**
	 * Each entry has the form "search;replace" and is applied to the URL in setPage, in array
	 * order.
	 */
	private String [] m_aszURLEntities = null;
	
	/**
	 * When false, geolocation requests are granted without showing a dialog.
	 */
	private boolean m_bAskUser4Location = true;
	/**
	 * Passed as the retain flag to the geolocation callback, and decides whether setPage sets a
	 * geolocation database path.
	 */
	private boolean m_bKeepLocationData = true;
	
	// The activity this fragment is attached to
	private Activity m_activity = null;
	
	// The progress bar
	private ProgressBar m_progressBar = null;
	
	/**
	 * Both clients are recreated on each setPage call that finds the inflated layout.
	 */
	private UWebViewClient m_webViewClient = null;
	private WebChromeClient m_webChromeClient = null;
	
	/**
	 * Parsed with Color.parseColor when full screen ends; an empty value falls back to the theme's
	 * action bar background.
	 */
	private String m_szActionBarColor = "";
	
	/**
	 * Prefixed to the greyed title and subtitle in full screen; m_szHead and m_szSubT hold the
	 * original texts so they can be restored afterwards.
	 */
	private String m_szTitleFrontPadding = "";
	private String m_szIcon = "";
	private String m_szHead = "";
	private String m_szSubT = "";
	private boolean m_bFullScreenMode = false;
	
	// =========================================================================
	
	public FragmentHtmlTab()
	{
				
	}

	// =========================================================================
	
	public void setTab(U1Tab u1Tab)
	{
		this.m_u1Tab = u1Tab;
	}
	
	// =========================================================================
	
	public void setURLEntities(String[] aszURLEntities)
	{
		this.m_aszURLEntities = aszURLEntities;
	}
	
	// =========================================================================

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		this.m_activity = activity;
		
		// This makes sure that the container activitySubTab has implemented
		// the callback interface. If not, it throws an exception
		try
		{
			// The cast fails unless the activity implements the listener; it is rethrown with a
			// clearer message.
			m_onCompleteListener = (IOnCompleteListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement IOnCompleteListener");
		}
	}
	
	// =========================================================================
	
	@Override
	public void onDetach()
	{
		// Cleared so that the UI runnables, toasts and dialog callbacks that check m_activity skip
		// their work once the fragment is detached.
		this.m_activity = null;
		
		super.onDetach();
	}
	
	// =========================================================================

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// A new view means a new WebView, so the next doLoadMe must load the link again.
		this.m_bLoaded = false;
		
		// Required so that onPrepareOptionsMenu is called and the refresh item can be captured.
		setHasOptionsMenu(true);
		
		this.m_fragmentView = inflater.inflate(R.layout.web, container, false);

		// Replays a URL that was requested before the layout existed.
		if (this.m_szURL != null && this.m_szURL.length() > 0)
			setPage(this.m_szURL);
		
		return m_fragmentView;
	}
	
	// =========================================================================
	
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// The item stays null if the menu has no such id; updateMenuItems then does nothing.
		this.m_refreshItem = menu.findItem(UApplication.s_nID_MENU_REFRESH);
		
		updateMenuItems();
	}
	
	// =========================================================================
	
	@Override
	public void onPause()
	{
		super.onPause();

		if (this.m_webView != null)
			this.m_webView.onPause();
	}

	// =========================================================================
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (this.m_webView != null)
			this.m_webView.onResume();
	}

	// =========================================================================
	
	@Override
	public boolean isLoading()
	{
		return this.m_bLoading;
	}

	// =========================================================================
	
	public void setLoading(boolean bLoading)
	{
		this.m_bLoading = bLoading;
		
		if (this.m_activity != null)
		{
			// The visibility change is posted to the UI thread, so the progress bar is updated
			// correctly from whichever thread calls setLoading.
			m_activity.runOnUiThread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	            	// Hide/show the progress bar
	            	if (m_progressBar != null)
	            		m_progressBar.setVisibility(m_bLoading ? View.VISIBLE : View.INVISIBLE);
	            }
	        });
		}

		// Called on every progress report below 100, so onStarting can fire many times during one
		// load, while onComplete fires when progress reaches 100 or a load is stopped.
		if (this.m_onCompleteListener != null)
		{
			if (this.m_bLoading)
				this.m_onCompleteListener.onStarting();
			else
				this.m_onCompleteListener.onComplete();
		}
		
		updateMenuItems();
	}

	// =========================================================================
	
	@Override
	public void cancelMe() 
	{
		// Acts only during a load: it shows a toast, stops the WebView, and clears the loading
		// state so the listener gets onComplete.
		if (this.m_webView != null && this.m_bLoading)
		{
			if (this.m_activity != null)
			{
				String szStop = this.getString(R.string.cancelling);
				Toast.makeText(m_activity, szStop, Toast.LENGTH_SHORT).show();
			}
			
			this.m_webView.stopLoading();
			setLoading(false);
		}
	}
	
	// =========================================================================

	public void updateMenuItems()
	{
		// Shows "stop" with a cancel icon while loading and "refresh" otherwise, matching what
		// reloadMe does when the item is pressed.
		if (this.m_refreshItem != null)
		{
			if (this.m_bLoading)
			{
				this.m_refreshItem.setTitle(this.getString(R.string.menu_stop));
				this.m_refreshItem.setIcon(R.drawable.ic_action_cancel);
			}
			else
			{
				this.m_refreshItem.setTitle(this.getString(R.string.menu_refresh));
				this.m_refreshItem.setIcon(R.drawable.ic_action_refresh);
			}
		}
	}
	
	// =========================================================================

	@Override
	public boolean canGoBack()
	{
		// Back first closes a full-screen video; only after that does it go through the WebView
		// history.
		return inCustomView() || (this.m_webView != null && this.m_webView.canGoBack());
	}
	
	// =========================================================================

	@Override
	public void goBack()
	{
		if (inCustomView()) 
		{
			hideCustomView();
		}
		else if (this.m_webView != null && this.m_webView.canGoBack())
			this.m_webView.goBack();
	}
	
	// =========================================================================

    @SuppressLint("SetJavaScriptEnabled")
	public void setPage(String szURL)
    {
    	// A null or empty URL is ignored and the previous m_szURL is kept.
    	if (szURL == null || szURL.length() == 0)
    		return;
	
    	// Stored before the layout check so that onCreateView can load it later.
    	this.m_szURL = szURL;
    	
    	// Set the progress bar to start
    	setLoading(true);

		// Configuration runs again on every call while the layout exists, so JavaScript and
		// location settings follow the current fields and the clients are replaced.
		if (this.m_fragmentView != null) 
		{
			this.m_webView = (WebView) this.m_fragmentView.findViewById(R.id.webview);
			
	    	WebSettings webSettings = this.m_webView.getSettings();
	    	webSettings.setJavaScriptEnabled(this.m_bJavaScriptEnabled);
	    	webSettings.setBuiltInZoomControls(true);
	    	// Pinch zoom stays on, but the on-screen zoom buttons are hidden.
	    	webSettings.setDisplayZoomControls(false);
	    	// Store the geolocation permissions in the app's files directory
	    	if (this.m_bKeepLocationData)
	    		webSettings.setGeolocationDatabasePath(m_activity.getFilesDir().getPath());
	    	webSettings.setLoadWithOverviewMode(true);
	    	
	    	this.m_webViewClient = new UWebViewClient(this.m_activity);
	    	// The global UApplication flag decides whether links open inside this WebView or
	    	// elsewhere.
	    	this.m_webViewClient.setUseWebView4Browser(UApplication.s_bOpenLinkInWebView);
	    	this.m_webView.setWebViewClient(this.m_webViewClient);
	    	
	    	// The progress bar
	    	this.m_progressBar = (ProgressBar) this.m_fragmentView.findViewById(R.id.progress);
	    	
	    	// Container for full screen video
	    	this.m_customViewContainer = (FrameLayout) this.m_fragmentView.findViewById(R.id.customViewContainer);  
	    	this.m_webChromeClient = new WebChromeClient() {

				// Progress recorded while there is no progress bar
				int m_nProgress = -1;
				
				// Shows HTML5 videos in the custom view container
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback)
				{
					// A second request while a video view is already shown is refused at once by
					// calling its hidden callback.
					if (m_customView != null) 
					{
						callback.onCustomViewHidden();
						return;
					}
					
					m_customView = view;
					// The WebView is hidden so that the video container takes over the area.
					m_webView.setVisibility(View.GONE);  
					
					// If the layout has no container, the view is recorded but not added, and no
					// callback is stored.
					if (m_customViewContainer != null) 
					{
					  m_customViewContainer.setVisibility(View.VISIBLE);  
					  m_customViewContainer.addView(view);  
					  m_customViewCallback = callback;  
					}
					
					// Need this to make the video full screen
					toggleFullScreen(true);
				}
				
				// View shown while a video is loading
				private View m_videoProgressView = null;
				@Override
				public View getVideoLoadingProgressView() 
				{
					// The view is inflated once on first use and then reused for later videos.
					if (m_videoProgressView == null)
					{
		                // Create a new view if does not exist
						LayoutInflater inflater = LayoutInflater.from(m_activity);
						m_videoProgressView = inflater.inflate(R.layout.video_wait_layout, null);
					}
	
					return m_videoProgressView;
				}

				@Override
				public void onHideCustomView()
				{  
					super.onHideCustomView(); 
					
					// Undoes onShowCustomView: it shows the WebView again, hides and detaches the
					// video view, tells WebView through the stored callback, clears m_customView
					// so inCustomView returns false, and leaves full screen.
					if (m_customView != null && m_customViewContainer != null) 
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
					// Any progress report makes the bar visible, even if setLoading had hidden it.
					if (m_progressBar != null)
					{
						if (!m_progressBar.isShown())
						{
							m_progressBar.setVisibility(View.VISIBLE);  
						}
						
						m_progressBar.setProgress(progress);
					}

					// At 100 the load is finished: the fallback counter is reset, the listener
					// gets onComplete, and an ActivitySubTab is asked, on the UI thread, to update
					// its home button for this tab.
					if (100 == progress)
					{
						m_nProgress = -1;

						setLoading(false);

						if (m_activity != null)
						{
							m_activity.runOnUiThread(new Runnable()
								{
							        @Override
							        public void run()
							        {
							        	if (m_activity != null && m_activity instanceof ActivitySubTab)
							        	{
								    		ActivitySubTab subTabActivity = ((ActivitySubTab) m_activity);
								     		subTabActivity.updateActionTabHomeButton(FragmentHtmlTab.this);
							        	}
							        }
								});
						}
					}
					else
					{
						// Every value other than 100 marks the page as loading.
						setLoading(true);
					}

					// This runs only when the layout has no progress bar: the first value of a
					// load is recorded, for example 30, and stays until progress reaches 100 and
					// resets it to -1.
					if (100 != progress && m_progressBar == null && -1 == m_nProgress)
					{
						m_nProgress = progress;

						setLoading(true);
					}
				}
				
				// Triggered by Location based web sites
				@Override
			    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) 
				{
					// When asking is on, a dialog lets the user allow or deny this origin;
					// otherwise the origin is allowed directly.
					if (m_bAskUser4Location)
					{
						// Get the final variables
						final String f_szOrigin = origin;
						final GeolocationPermissions.Callback f_callback = callback;
	
						// Do a builder
						AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
						builder.setTitle(getString(R.string.dialog_locations));
						builder.setMessage(getString(R.string.dialog_ask_for_locations));
			
						builder.setCancelable(true);
						builder.setPositiveButton(getString(R.string.dialog_ask_for_locations_allow), new DialogInterface.OnClickListener()
							{
					           public void onClick(DialogInterface dialog, int id)
					           {
					        	   // The third argument tells WebView whether to remember the
					        	   // decision, following m_bKeepLocationData.
					        	   f_callback.invoke(f_szOrigin, true, m_bKeepLocationData);
					           }
						} );
						builder.setNegativeButton(getString(R.string.dialog_ask_for_locations_deny), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
								    f_callback.invoke(f_szOrigin, false, m_bKeepLocationData);
								}
							} );
			
						AlertDialog alert = builder.create();
						alert.show();					
					}
					else
					{
						// Told not to ask, it allows all locations
						callback.invoke(origin, true, m_bKeepLocationData);
					}
				}
	        	
		    };
			
			// A long click makes links open in the external browser
			m_webView.setLongClickable(true);
			// A long press switches the client to the external browser for the next link;
			// returning false lets the WebView still handle the long press itself.
			m_webView.setOnLongClickListener(new View.OnLongClickListener() 
			{
				@Override
			    public boolean onLongClick(View arg0) 
				{
					// Set to use the external browser
					m_webViewClient.setUseExternalBrowser(true);
					
			        return false;
			    }
			});

			// Set the chrome (pun intended) client
			this.m_webView.setWebChromeClient(this.m_webChromeClient );
		}
	    
		// Loading needs the WebView. The URL is first decoded: "%23" becomes "#", and
		// Html.fromHtml turns entities such as "&amp;" into "&", so "a?x=1&amp;y=2%23top" becomes
		// "a?x=1&y=2#top".
		if (this.m_webView != null)
		{
			// Decode the URL to avoid double URL encodings
			String szLink = Html.fromHtml(szURL.replace("%23", "#")).toString();

			if (this.m_aszURLEntities != null)
			{
				for (String szURLEntity : this.m_aszURLEntities)
				{
					if (szURLEntity != null && szURLEntity.length() > 0)
					{
						String [] szEntitiesSearch = szURLEntity.split(";");
						
						if (szEntitiesSearch.length >= 2 &&
							szEntitiesSearch[0] != null && szEntitiesSearch[0].length() > 0 &&
							szEntitiesSearch[1] != null && szEntitiesSearch[1].length() > 0)
						{
							String szSearch = szEntitiesSearch[0];
							String szReplace = szEntitiesSearch[1];
							
							szLink = szLink.replace(szSearch, szReplace);
						}
					}
				}
			}
			
			// Validate the URL
			String szLinkValidated = UApplication.checkURL(m_activity, szLink);

			// An empty result stops loading. A result starting with "error" must have exactly
			// three ";"-separated parts, "error;title;label", to be shown as an error page; any
			// other error form only stops loading. Every other result is loaded as a URL.
			if (szLinkValidated != null && szLinkValidated.length() != 0)
			{
				if (szLinkValidated.startsWith("error"))
				{
					String [] aszStrings = szLinkValidated.split(";");
					
					if (3 == aszStrings.length)
					{
						String szTitle = aszStrings[1];
						String szLabel = aszStrings[2];
						
						// The title and label are placed into the HTML as they are, next to a
						// warning image read from the app's raw resources.
						String szError = "<html><body><div><p style=\"float: left;\"><img src=\"file:///android_res/raw/ic_default_warn.png\" height=\"62px\" width=\"80px\" border=\"0\"></p>" + "<p><H3>" +
								szTitle + "</H3></p><p>" + szLabel + "</p></div></body></html>";
						this.m_webView.loadDataWithBaseURL(null, szError, "text/html", "utf-8", null);
					}
					else
					{
						// Stop loading
						setLoading(false);
					}
				}
				else
				{
					// Load it
					this.m_webView.loadUrl(szLinkValidated);
				}
			}
			else
			{
				// Stop loading
				setLoading(false);
			}
		}
	}
	
	// =========================================================================

	@Override
	public void reloadMe()
	{
		// Works as a toggle matching the menu item: when idle it goes through setPage again, and
		// while loading it stops the load.
		if (this.m_webView != null)
		{
			if (!m_bLoading)
				setPage(this.m_szURL);
			else
			{
				this.m_webView.stopLoading();
				setLoading(false);
			}
		}
	}
	
	// =========================================================================

	@Override
	public void doLoadMe() 
	{
		// Loads the tab's link on the first call after the view is created; later calls do nothing
		// until onCreateView resets m_bLoaded.
		if (this.m_u1Tab != null && !this.m_bLoaded)
		{
	    	this.m_bLoaded = true;
	    		    	
	    	String szLink = this.m_u1Tab.getLink();
	    	
	    	setPage(szLink);
		}
	}
	
	// =========================================================================

	public void clearCache()
	{
		// Clear CACHE
		if (this.m_webView != null && this.m_activity != null)
		{
			// Asks for confirmation before clearing; true passed to clearCache also deletes the
			// cached disk files.
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);  
		  	builder.setIcon(android.R.drawable.ic_dialog_alert);
		  	builder.setTitle(this.getString(R.string.dialog_clear));
		  	builder.setMessage(this.getString(R.string.dialog_clear_cache));

			builder.setCancelable(true);
			builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.dismiss();
		                
			    		// Do the actual clearing of the web view
			    		m_webView.clearCache(true);

			    		// The activity may have detached while the dialog was open.
			    		if (m_activity != null)
			    			Toast.makeText(m_activity, getString(R.string.toast_clear_cache), Toast.LENGTH_SHORT).show();
		           }
			} );
			builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// =========================================================================

	public void clearHistory()
	{
		// Clear HISTORY
		if (this.m_webView != null && this.m_activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);  
		  	builder.setIcon(android.R.drawable.ic_dialog_alert);
		  	builder.setTitle(this.getString(R.string.dialog_clear));
		  	builder.setMessage(this.getString(R.string.dialog_clear_history));

			builder.setCancelable(true);
			builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.dismiss();
		                
			    		// Do the actual clearing of the web view
			    		m_webView.clearHistory();

			    		if (m_activity != null)
			    			Toast.makeText(m_activity, getString(R.string.toast_clear_history), Toast.LENGTH_SHORT).show();
		           }
			} );
			builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// =========================================================================

	public void clearFormData()
	{
		// Clear FORM-DATA
		if (this.m_webView != null && this.m_activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);  
		  	builder.setIcon(android.R.drawable.ic_dialog_alert);
		  	builder.setTitle(this.getString(R.string.dialog_clear));
		  	builder.setMessage(this.getString(R.string.dialog_clear_form_data));

			builder.setCancelable(true);
			builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.dismiss();
		                
			    		// FORM-DATA
			    		m_webView.clearFormData();

			    		if (m_activity != null)
			    			Toast.makeText(m_activity, getString(R.string.toast_clear_form_data), Toast.LENGTH_SHORT).show();
		           }
			} );
			builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// =========================================================================

	@SuppressWarnings("deprecation")
	public void clearCookies()
	{
		// Clear COOKIES
		if (this.m_webView != null && this.m_activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);  
		  	builder.setIcon(android.R.drawable.ic_dialog_alert);
		  	builder.setTitle(this.getString(R.string.dialog_clear));
		  	builder.setMessage(this.getString(R.string.dialog_clear_cookies));

			builder.setCancelable(true);
			builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.dismiss();
		                
				    	// The sync manager is created before CookieManager is used, as older API
				    	// levels require; removeAllCookie clears cookies for the whole app, not
				    	// only for this tab.
				    	CookieSyncManager.createInstance(m_activity);

				    	CookieManager cookieManager = CookieManager.getInstance();
				    	
				    	cookieManager.removeAllCookie();

			    		if (m_activity != null)
			    			Toast.makeText(m_activity, getString(R.string.toast_clear_cookies), Toast.LENGTH_SHORT).show();
		           }
			} );
			builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// =========================================================================

	public void askForReload()
	{
		// Offered only when there is a URL; it reloads m_szURL directly with loadUrl, so the
		// entity pairs and checkURL are not applied.
		if (this.m_webView != null && this.m_activity != null && 
			this.m_szURL != null && this.m_szURL.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this.m_activity);  
		  	builder.setIcon(android.R.drawable.ic_dialog_info);
		  	builder.setTitle(this.getString(R.string.dialog_clear_complete));
		  	builder.setMessage(this.getString(R.string.dialog_clear_reload));

			builder.setCancelable(true);
			builder.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener()
				{
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.dismiss();
		                
					    // RELOAD
			    		m_webView.loadUrl(m_szURL);
		           }
			} );
			builder.setNegativeButton(this.getString(R.string.no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				} );

			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	// =========================================================================

	@SuppressWarnings("deprecation")
	public void clearBrowserData(boolean bCache, boolean bHistory, boolean bFormData, boolean bCookies)
	{
		// Clears the chosen data at once, with no dialogs. Cookies are cleared only while
		// attached, and the toast is shown even when every flag is false.
		if (this.m_webView != null)
		{
			// Cache
			if (bCache)
				this.m_webView.clearCache(true);

	    	if (bHistory)
	    		this.m_webView.clearHistory();

	    	// FORM-DATA
	    	if (bFormData)
	    	{
	    		this.m_webView.clearFormData();
	    	}
	    	
	    	// Cookies
	    	if (bCookies)
	    	{
		    	if (this.m_activity != null)
		    	{
			    	CookieSyncManager.createInstance(this.m_activity);

			    	CookieManager cookieManager = CookieManager.getInstance();
			    	
			    	cookieManager.removeAllCookie();
			    }
	    	}
	    	
    		if (this.m_activity != null)
    			Toast.makeText(this.m_activity, getString(R.string.toast_clear_data), Toast.LENGTH_SHORT).show();
		}
	}
	
	// =========================================================================

	public boolean isJavaScriptEnabled()
	{
		return this.m_bJavaScriptEnabled;
	}
	
	// =========================================================================

	public void setJavaScriptEnabled(boolean bJavaScriptEnabled)
	{
		// Takes effect for the next page load; unlike toggleJavaScript, it does not reload.
		this.m_bJavaScriptEnabled = bJavaScriptEnabled;
		
		if (this.m_webView != null)
		{
			WebSettings webSettings = this.m_webView.getSettings();
			webSettings.setJavaScriptEnabled(this.m_bJavaScriptEnabled);
		}
	}
	
	// =========================================================================

	public boolean toggleJavaScript()
	{
		// Flips the setting and reloads m_szURL as it is, because the change only applies to newly
		// loaded pages.
		this.m_bJavaScriptEnabled = !this.m_bJavaScriptEnabled;
		
		if (this.m_webView != null)
		{
			WebSettings webSettings = this.m_webView.getSettings();
			webSettings.setJavaScriptEnabled(this.m_bJavaScriptEnabled);
			
			// Need to reload the URL for this change to take effect
			this.m_webView.loadUrl(this.m_szURL);
		}

		return this.m_bJavaScriptEnabled;
	}
	
	// =========================================================================

	@Override
	public void wakenTab()
	{
		// Nothing to do
	}
	
	// =========================================================================

	@Override
	public void pauseTab()
	{
		// Only pauses the WebView; onResume resumes it.
		if (this.m_webView != null)
			this.m_webView.onPause();
	}
	
	// =========================================================================

	public boolean getAskUser4Location()
	{
		return this.m_bAskUser4Location;
	}
	
	// =========================================================================

	public void setAskUser4Location(boolean bAskUser4Location)
	{
		this.m_bAskUser4Location = bAskUser4Location;
	}
	
	// =========================================================================

	public boolean getKeepLocationData()
	{
		return this.m_bKeepLocationData;
	}
	
	// =========================================================================

	public void setKeepLocationData(boolean bKeepLocationData)
	{
		this.m_bKeepLocationData = bKeepLocationData;
	}
	
	// =========================================================================

	public void setActionBarColor(String szActionBarColor)
	{
		this.m_szActionBarColor = szActionBarColor;
	}

	// =========================================================================

	public void setActionBarIcon(String szIcon)
	{
		this.m_szIcon = szIcon;
	}

	// =========================================================================

	public void setTitleFrontPadding(String TitleFrontPadding)
	{
		this.m_szTitleFrontPadding = TitleFrontPadding;
	}
	// =========================================================================
	
	@Override
	public void onStop()
	{
		super.onStop();

		// A video left in full screen is closed when the fragment stops.
		if (inCustomView()) 
		{
			hideCustomView();
		}
	}
	
	// =========================================================================
	
	/**
	* Checks whether a custom video view is being shown in this tab
	* 
	* @return true if a custom video view is being shown
	*/
	public boolean inCustomView() 
	{
		return ( m_customView != null );
	}
	
	// =========================================================================
	
	/**
	* Hides the custom video view, should there be one, in this tab
	*/
	public void hideCustomView() 
	{
		// Relies on the chrome client created in setPage; the callers in this class check
		// inCustomView first, which can only be true after that client has shown a view.
		this.m_webChromeClient.onHideCustomView();
	}
	
	// =========================================================================

	private void toggleFullScreen(boolean bFullScreenMode)
	{
		this.m_bFullScreenMode = bFullScreenMode;
		
		if (this.m_activity != null)
		{
			// An ActivitySubTab handles full screen itself; the early return also skips
			// updateMenuItems at the end.
			if (this.m_activity instanceof ActivitySubTab)
			{
				ActivitySubTab activitySubTab = (ActivitySubTab) this.m_activity;
				activitySubTab.toggleFullScreen(bFullScreenMode);
				return;
			}
			else
			{
				Window window = this.m_activity.getWindow();
				
				if (window == null)
					return;
				
			    WindowManager.LayoutParams attrs = window.getAttributes();  
			    
			    ActionBar actionBar = this.m_activity.getActionBar();

			    if (bFullScreenMode)  
			    {
				    // FLAG_FULLSCREEN hides the status bar. The current title and subtitle are
				    // saved, then shown in grey with the padding prefix, and the bar turns black.
				    attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  

				    if (actionBar != null)
				    {
				    	this.m_szHead = (String) actionBar.getTitle();
				    	// Grey out the title
				    	actionBar.setTitle(Html.fromHtml("<font color=\"" + "#808080" + "\">" + this.m_szTitleFrontPadding + m_szHead  + "</font>"));
						this.m_szSubT = (String) actionBar.getSubtitle();
						if (this.m_szSubT != null && !this.m_szSubT.isEmpty()) {
							// Grey out the subtitle
						actionBar.setSubtitle(Html.fromHtml("<font color=\"" + "#808080" + "\">" + this.m_szTitleFrontPadding + m_szSubT+ "</font>"));
						}
						try {
							actionBar.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
						} catch (Exception e) {
							e.printStackTrace();
						}
				    }
			    }
			    else  
			    {
					// Clears the flag and puts back the title and subtitle saved on entry, but
					// only if they were non-empty.
					attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN );
					
					// Set back the title as it was before, padding included, and the normal action bar color
				    if (actionBar != null)
				    {
				    	if (this.m_szHead != null && !this.m_szHead.isEmpty())
				    		actionBar.setTitle(this.m_szHead);
						if (this.m_szSubT != null && !this.m_szSubT.isEmpty())
							actionBar.setSubtitle(this.m_szSubT);
				    	
				    	int nColor = Color.TRANSPARENT;
				    	
			    		// An invalid colour string makes parseColor throw; the exception is caught
			    		// and the background is left as it is.
			    		if (this.m_szActionBarColor != null && this.m_szActionBarColor.length() > 0)
			    		{
			    			try 
			    			{
			    				nColor = Color.parseColor(this.m_szActionBarColor);
								actionBar.setBackgroundDrawable(new ColorDrawable(nColor));
							} catch (Exception e) {
								e.printStackTrace();
						}
			    		}
			    		else
			    		{
			    			// Without a colour, the theme's own action bar background
			    			TypedArray typedArray = this.m_activity.obtainStyledAttributes(null, new int[] { android.R.attr.background }, android.R.attr.actionBarStyle, 0);
			    			// With no configured colour, the theme's actionBarStyle background is
			    			// read and the TypedArray is recycled.
			    			actionBar.setBackgroundDrawable(typedArray.getDrawable(0));
			    			typedArray.recycle();
			    		}
				    }
			    }

			    // Applies the changed flags; changing the LayoutParams object alone has no effect
			    // on the window.
			    window.setAttributes(attrs);
			    
			    // But wait, do the actionBar's icon next
			    Resources resources = getResources();
			    
			    if (resources != null && actionBar != null)
			    {
			    	// Get main application logo
			    	Drawable drawable = null;
			    	
				     // When an icon key is set, the bitmap is taken from the app icon map, and a
				     // missing key leaves the icon unchanged; otherwise the "ic_launcher" drawable
				     // is looked up by name.
				     if (UApplication.s_arAppIcons != null && this.m_szIcon != null && this.m_szIcon.length() > 0)
				     {
				    	 	Bitmap bmBitmap = UApplication.s_arAppIcons.get(this.m_szIcon);
					    	
					    	if (bmBitmap != null)
					    		drawable = new BitmapDrawable(resources, bmBitmap);
				     }
				     else
				     {
					    	final int nDrawableId = resources.getIdentifier("ic_launcher", "drawable", this.m_activity.getPackageName());
					    	
					    	if (nDrawableId > 0)
					    		drawable = resources.getDrawable(nDrawableId);
				     }
			    	
				     if (drawable != null)
				     {
				    	 	// Turn the drawable into a grayscale icon
				    	 	if (bFullScreenMode)
				    	 	{
				    	 		// Saturation 0 gives a greyscale icon; mutate keeps the filter
				    	 		// from changing other users of the same drawable state.
				    	 		ColorMatrix matrix = new ColorMatrix();
				    	 		matrix.setSaturation(0);
				    	 		
				    	 		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
				    	 		drawable.mutate().setColorFilter(filter);
				    	 	}
				    	 	
				    	 	actionBar.setIcon(drawable);
				     }
			    }
			}
		}
		
		// Keeps the refresh/stop item in step with the loading state after the window change.
		this.updateMenuItems();
	}
}
