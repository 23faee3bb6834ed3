package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps links in the WebView, except: after setUseExternalBrowser(true) (a long click) the next
 * link goes to the outside browser and the flag resets; with setUseWebView4Browser(true) links open in ActivityWeb. The built-in zoom setting is
 * applied again to the view when each page finishes.
 */
public class UWebViewClient extends WebViewClient
{
	private Activity m_activity;
	private boolean m_bBuiltInZoomControls = true;
	private boolean m_bUseWebView4Browser = false;
	private boolean m_bUseExternalBrowser = false;
	
	public UWebViewClient(Activity activity)
	{
		m_activity = activity;
	}
	
	public void setBuiltInZoomControls(boolean bBuiltInZoomControls)
	{
		m_bBuiltInZoomControls = bBuiltInZoomControls;
	}
	
	public void setUseWebView4Browser(boolean bUseWebView4Browser)
	{
		m_bUseWebView4Browser = bUseWebView4Browser;
	}
	
	public void setUseExternalBrowser(boolean bUseExternalBrowser)
	{
		m_bUseExternalBrowser = bUseExternalBrowser;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String szURL)
	{
		if (m_activity == null || szURL == null)
		{
			return false;
		}
		
		Intent intent = null;
		if (m_bUseExternalBrowser)
		{
			m_bUseExternalBrowser = false;
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(szURL));
		}
		else if (m_bUseWebView4Browser)
		{
			intent = new Intent(m_activity, ActivityWeb.class);
			intent.putExtra("Link", szURL);
		}
		
		if (intent == null)
		{
			return false;
		}
		
		try
		{
			m_activity.startActivity(intent);
		}
		catch (ActivityNotFoundException ex)
		{
		}
		return true;
	}
	
	@Override
	public void onPageFinished(WebView view, String szURL)
	{
		super.onPageFinished(view, szURL);
		view.getSettings().setBuiltInZoomControls(m_bBuiltInZoomControls);
	}
}
