/*
 * Collects app-wide helpers as static members of the Application subclass. onCreate caches the
 * display metrics in s_displayMetrics and applies PRNGFixes. The other members are stateless
 * utilities for hashing, dialogs, network checks and Play Store links, plus shared constants for
 * screens, menus and preference keys. checkURL is the main piece: it reads the default shared
 * preferences to pick a host and port, fills the ##...## placeholders of a URL, and returns either
 * the filled URL or an "error;code;message" string built from string resources. Static state lasts
 * as long as the process, so s_displayMetrics stays null until onCreate has run.
 */
package fr.melrenia.appmobilecommuns;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;







public class UApplication extends Application 
{
	/**
	 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
	 */
	public final static int s_nTWO_MINUTES = 2 * 60 * 1000;

	/**
	 * Process-wide map from string keys to bitmaps; an entry stays until it is removed.
	 */
	public static final HashMap < String, android.graphics.Bitmap > s_arAppIcons = new HashMap < String, Bitmap > ();

  public static final boolean s_bTestXML = false;
  public static final boolean s_bTestHCA = true;
  public static final boolean s_bTestRAW = false;
  public static final boolean s_bTestGCM = false;

  @Override
  public void onCreate() 
  {
    super.onCreate();

    // Cached once here so that static helpers can read screen metrics without a Context; it is
    // null before this line runs.
    s_displayMetrics = getResources().getDisplayMetrics();

    try
	{
	    // A SecurityException from apply() is swallowed so that application startup carries on.
	    PRNGFixes.apply();
	} 
	catch( SecurityException ex ) 
	{
	}

  }

  @Override
  public void onTerminate() 
  {
    super.onTerminate();

  }

  @Override
  public void onLowMemory() 
  {
    super.onLowMemory();

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) 
  {
    super.onConfigurationChanged(newConfig);

  }



	/**
	 * Re-reads the UTF-8 bytes of szText as Windows-1252, so each non-ASCII character becomes
	 * several characters: "é" is the bytes C3 A9 and comes back as "Ã©", while pure ASCII text is
	 * unchanged. Returns null if either charset is unsupported; a null szText throws
	 * NullPointerException.
	 */
	public static String getCP1252( String szText )
	{
		String szConv = null;

		try
		{
			byte[] bytes = szText.getBytes( "UTF-8" );

			szConv = new String( bytes, "Windows-1252" );
		}
		catch ( java.io.UnsupportedEncodingException e ) { }

		return( szConv );		
	}

	/**
	 * Shows a modal alert with a single OK button; nothing is shown for a null context or for a
	 * null or empty message.
	 */
	public static void doDialog( final Context context, String szMessage )
	{
		if ( ( context != null )&&( szMessage != null )&&( szMessage.length() != 0 ) )
		{
			AlertDialog.Builder builder = new AlertDialog.Builder( context );

			builder.setIcon( android.R.drawable.ic_dialog_alert );

			builder.setMessage( szMessage );
			// Not cancelable, so the back key and taps outside are ignored and only the OK button
			// closes it.
			builder.setCancelable( false );

			builder.setPositiveButton( context.getString( R.string.ok ), new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int id )
				{
					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = builder.create();

			alertDialog.show();
		}
	}

	/**
	 * Returns the MD5 of the UTF-8 bytes of szInput as 32 lowercase hex digits, or null if MD5 or
	 * UTF-8 is unavailable; a null input throws NullPointerException.
	 */
	public static String getMd5Hash( String szInput )
	{
		String szHash = null;

		try 
		{
			MessageDigest md       = MessageDigest.getInstance( "MD5" );
			byte[] messageDigest   = md.digest( szInput.getBytes( "UTF-8" ) );
			// Signum 1 reads the 16 bytes as a non-negative number, so a digest whose first bit is
			// set does not print with a minus sign.
			BigInteger bigInteger  = new BigInteger( 1, messageDigest );
					
			szHash = bigInteger.toString( 16 );
					 	
			// toString(16) drops leading zeros: a digest starting with byte 0x0A gives 31 digits,
			// and one "0" is prepended to restore 32.
			while(szHash.length() < 32 ) 
			{
			   szHash = "0" + szHash;
			}
		}
		catch ( NoSuchAlgorithmException e ) { e.printStackTrace(); }
		catch ( UnsupportedEncodingException e )      { e.printStackTrace(); }

		return( szHash );
	}

	/**
	 * Works like getMd5Hash but uses SHA-1 and uppercase hex. The width comes from the digest
	 * length, so 20 bytes give the format "%040X", and leading zeros are padded by the format
	 * instead of a loop.
	 */
	public static String getSHA1Hash( String szInput )
	{
		String szString = null;

		try
		{
			MessageDigest digest   = MessageDigest.getInstance( "SHA-1" );
			byte[] messageDigest   = digest.digest( szInput.getBytes( "UTF-8" ) );
			BigInteger bigInteger  = new BigInteger( 1, messageDigest );

			szString = String.format( "%0" + (messageDigest.length*2) + "X", bigInteger );
		}
		catch ( NoSuchAlgorithmException e ) { e.printStackTrace(); }
		catch ( UnsupportedEncodingException e )      { e.printStackTrace(); }

		return( szString );
	}

	/**
	 * Ten distinct ids, 0 to 9, one per name, so they can be told apart by value.
	 */
	public static final int s_nLOG_ACTIVITY_ID = 0;
	public static final int s_nSUB_ACTIVITY_ID = 1;
	public static final int s_nWEB_ACTIVITY_ID = 2;
	public static final int s_nFND_ACTIVITY_ID = 3;
	public static final int s_nGPS_ACTIVITY_ID = 4;
	public static final int s_nPRF_ACTIVITY_ID = 5;
	public static final int s_nTUT_ACTIVITY_ID = 6;
	public static final int s_nDIR_ACTIVITY_ID = 7;
	public static final int s_nLST_ACTIVITY_ID = 8;
	public static final int s_nPUB_ACTIVITY_ID = 9;

	/**
	 * Menu item ids in the blocks 0-1, 10-16 and 20-27; no value is repeated, so a handler can
	 * switch on them.
	 */
	public static final int s_nID_MENU_REFRESH = 0;
	public static final int s_nID_MENU_COPYRIGHT = 1;
	public static final int s_nID_MENU_HTML = 10;
	public static final int s_nID_MENU_CACHE = 11;
	public static final int s_nID_MENU_HISTORY = 12;
	public static final int s_nID_MENU_FORM_DATA = 13;
	public static final int s_nID_MENU_COOKIES = 14;
	public static final int s_nID_MENU_DATA = 15;
	public static final int s_nID_MENU_JS = 16;
	public static final int s_nID_MENU_LIST = 20;
	public static final int s_nID_MENU_SEARCH = 21;
	public static final int s_nID_MENU_LOCATE = 22;
	public static final int s_nID_MENU_DISCONNECT = 23;
	public static final int s_nID_MENU_SETTINGS = 24;
	public static final int s_nID_MENU_SETTINGS_IMPORT = 25;
	public static final int s_nID_MENU_SETTINGS_EXPORT = 26;
	public static final int s_nID_MENU_SETTINGS_RESET = 27;

	public static final int s_nLOCATE_NONE = 0;

	public static final int s_nRELOAD_NONE = 0;
	public static final int s_nRELOAD_AUTO = 1;

	public static final String s_szAPPXML_PREF = "appXMLPref";

	/**
	 * checkURL's failure result starts with this text and joins its parts with this separator, as
	 * "error;<code>;<message>", so a caller can split on ";" to get the code and the message.
	 */
	public static final String s_szURL_ERROR = "error";
	public static final String s_szURL_ERROR_SAPARATOR = ";";
	public static final String s_szROOT_XML = "<ROOT></ROOT>";
	public static final String s_szFAIL_XML = "<ROOT><ERREUR></ERREUR></ROOT>";
	/**
	 * Placeholders that checkURL replaces in a URL template; it replaces only the first occurrence
	 * of each.
	 */
	public static final String s_szIP = "##IP##";
	public static final String s_szPORT = "##PORT##";
	public static final String s_szDEMO_IP = "##DEMO_IP##";
	public static final String s_szDEMO_IP_DEFAULT = "192.168.3.200";
	public static final String s_szUSER = "##LOGIN##";
	public static final String s_szPASS = "##PASS##";
	public static final String s_szTOKEN = "##TOKEN##";
	public static final String s_szSESSION_COOKIE = "##SESSION_COOKIE##";
  
	/**
	 * Values stored under s_szPREF_CONNECTION_TYPE_LIST. "-1" is also the default when the key is
	 * absent, and it makes checkURL use the plain address and port keys.
	 */
	public static final String s_szCONNECTION_TYPE_INVALID = "-1";
	public static final String s_szCONNECTION_TYPE_LOCAL = "0"; 
	public static final String s_szCONNECTION_TYPE_EXTERN = "1"; 
	public static final String s_szCONNECTION_TYPE_AUTO  = "2"; 
	
	public static final String s_szAUTOCONN = "pref_connection_auto";
	public static final String s_szSAVECONN = "SAVECONN";

	public static final String s_szPREF_CONNECTION_TYPE_LIST = "pref_connexion_type_list";
	public static final String s_szPREF_IP_ADDRESS      = "pref_ip_address";
	public static final String s_szPREF_IP_PORT         = "pref_ip_port";
	public static final String s_szPREF_IP_DEMO         = "pref_ip_demo";
	/**
	 * s_szPREF_USER and s_szPREF_USERNAME hold the same key, as do s_szPREF_PASS and
	 * s_szPREF_PASSWORD, so either name reads the same preference.
	 */
	public static final String s_szPREF_USER            = "pref_username";
	public static final String s_szPREF_PASS            = "pref_password";
	public static final String s_szPREF_IP_INTERNAL     = "pref_ip_internal";
	public static final String s_szPREF_IP_INTERNAL_PORT= "pref_ip_internal_port";
	public static final String s_szPREF_IP_INTERNAL_SSID= "pref_ip_internal_ssid";
	public static final String s_szPREF_IP_EXTERNAL     = "pref_ip_external";
	public static final String s_szPREF_IP_EXTERNAL_PORT= "pref_ip_external_port";
	public static final String s_szPREF_TITLE_COLOR     = "pref_title_color";
	public static final String s_szPREF_USERNAME        = "pref_username";
	public static final String s_szPREF_PASSWORD        = "pref_password";

	public static final String s_szUSERNAME = "USERNAME";
	public static final int s_nMIN_PASSWORD_LENGTH = 8;

	public static final String s_szCACHE = "MVSImagesCache";	

	public static String checkURL( final Context context, String szSubURL )
	{
		String szFirtsURL = szSubURL;

		if ( ( context != null )&&( szSubURL != null )&&( szSubURL.isEmpty() == false ) )
		{
			// ##LOGIN## and ##PASS## are handled only inside this branch, so a URL that has them
			// but no host, port or demo placeholder keeps them.
			if ( ( szSubURL.contains( s_szIP ) != false )||( szSubURL.contains( s_szPORT ) != false ) || ( szSubURL.contains( s_szDEMO_IP ) != false ) )
			{
			  String szIP = "";
			  String szPort = "";
			  String szDemoIP = "";
			  String szConnType = "";
		
			  SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
			
			  if ( settings != null )
			  {
				  szConnType = settings.getString( s_szPREF_CONNECTION_TYPE_LIST, s_szCONNECTION_TYPE_INVALID );

				  // An absent or "-1" type uses the single address and port preferences, with no
				  // Wi-Fi check.
				  if ( szConnType.equals( s_szCONNECTION_TYPE_INVALID  ) )
				  {
					  szIP = settings.getString( s_szPREF_IP_ADDRESS, "" );
					  szPort = settings.getString( s_szPREF_IP_PORT, "" );
				  }
				  else
				  {
				  	// Type "0" forces the internal address. Type "1" keeps the external one, and
				  	// so does "2" unless the auto check below switches it.
				  	boolean bUseLocalAddress = szConnType.equals( s_szCONNECTION_TYPE_LOCAL );
				  
					  String szWifiList = settings.getString( s_szPREF_IP_INTERNAL_SSID, "" );

					  // In auto mode ("2") with a non-empty SSID list separated by ";", the
					  // internal address is used when the current Wi-Fi SSID exactly matches one
					  // entry.
					  if ( ( szConnType.equals( s_szCONNECTION_TYPE_AUTO ) != false )&&( szWifiList != null )&&( szWifiList.length() > 0 ) )
					  {
						  String[] szSSIDList = szWifiList.split( ";" );
					  	
						  WifiManager wifiManager = (WifiManager)context.getSystemService( Context.WIFI_SERVICE );
					  	
						  WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					  	
						  String szSSID = wifiInfo.getSSID();
	
						  if ( ( szSSID != null )&&( szSSID.length() > 0 ) )
						  {
							  // getSSID() wraps the name in double quotes, so the quotes are
							  // stripped before the comparison: "\"Home\"" becomes Home and
							  // matches the list entry Home.
							  szSSID = szSSID.replaceAll( "\"", "" );
	
							  for ( int i = 0 ; i < szSSIDList.length ; i++ )
							  {
								  String szWifi = szSSIDList[ i ];
	
								  // Empty entries, such as those left by ";;", are skipped.
								  if ( ( szWifi != null )&&( szWifi.length() > 0 ) )
								  {
									  // The match is exact and case-sensitive, and the first hit
									  // ends the search.
									  int nComp = szWifi.compareTo( szSSID );
	
									  if ( nComp == 0 )
									  {
										  bUseLocalAddress = true;
										  break;
									  }
								  }
							  }							
						  }
					  }

					  if ( bUseLocalAddress == false )
					  {
					    szIP = settings.getString( s_szPREF_IP_EXTERNAL, "" );
					 
					    szPort = settings.getString( s_szPREF_IP_EXTERNAL_PORT, "" );
					  }
					  else
					  {
					    szIP = settings.getString( s_szPREF_IP_INTERNAL, "" );

					    szPort = settings.getString( s_szPREF_IP_INTERNAL_PORT, "" );
					  }

					  // Fails early when the URL needs a host but the chosen internal or external
					  // address is empty. The error code and message say which of the two is
					  // missing.
					  if ( szSubURL.contains( s_szIP ) != false )
					  {
						  if ( szIP.isEmpty() != false )
						  {
							  String szErrorCode = "";
							  String szErrorMess = "";

							  if ( bUseLocalAddress == false )
							  {
								  szErrorCode = context.getString( R.string.xml_eriex );
								  szErrorMess = context.getString( R.string.xml_ipext );
							  }
							  else
							  {
								  szErrorCode = context.getString( R.string.xml_erilc );
								  szErrorMess = context.getString( R.string.xml_iploc );
							  }
						    
							  return( "error" + ";" + szErrorCode + ";" + szErrorMess );
						  }
					  }
				  }
				  // Read in every mode, since ##DEMO_IP## does not depend on the connection type.
				  szDemoIP = settings.getString( s_szPREF_IP_DEMO, "" );
				  String szUser = settings.getString( s_szPREF_USERNAME, "" );
				  String szPass = settings.getString( s_szPREF_PASSWORD, "" );
			  }

			  // Reached in "-1" mode or after the earlier check has passed; an empty address here
			  // gets the generic address error.
			  if ( szFirtsURL.contains( s_szIP ) != false )
			  {
				  if ( szIP.isEmpty() != false )
				  {
					  String szErrorCode = context.getString( R.string.xml_eripa );
				    String szErrorMess = context.getString( R.string.xml_ipadr );

				    return( "error" + ";" + szErrorCode + ";" + szErrorMess );
				  }

				  // replaceFirst treats the placeholder as a regex. ##IP## has no special
				  // characters, so it matches literally, and only its first occurrence is
				  // replaced.
				  szFirtsURL = szFirtsURL.replaceFirst( s_szIP, szIP );
			  }

			  if ( szFirtsURL.contains( s_szPORT ) != false )
			  {
				  // An empty port removes the colon together with the placeholder, so
				  // "host:##PORT##/" becomes "host/" and not "host:/". A placeholder without a
				  // leading colon stays in the URL in that case.
				  if ( szPort.isEmpty() != false )
				  {
						szFirtsURL = szFirtsURL.replaceFirst( ":" + s_szPORT, "" );			 
				  }
				  else
				  {
				    szFirtsURL = szFirtsURL.replaceFirst( s_szPORT, szPort );
				  }
			  }

			  if ( szFirtsURL.contains( s_szDEMO_IP ) != false )
			  {
				  if ( szDemoIP.isEmpty() != false )
				  {
					  String szErrorCode = context.getString( R.string.xml_eripd );
				    String szErrorMess = context.getString( R.string.xml_ipdmo );

				    return( "error" + ";" + szErrorCode + ";" + szErrorMess );
				  }

				  szFirtsURL = szFirtsURL.replaceFirst( s_szDEMO_IP, szDemoIP );
			  }
			
			  if ( szFirtsURL.contains( s_szUSER ) != false )
			  {
				  // The login placeholder is removed, not filled.
				  szFirtsURL = szFirtsURL.replaceFirst( s_szUSER, "" );
			  }
			
			  if ( szFirtsURL.contains( s_szPASS ) != false )
			  {
				  szFirtsURL = szFirtsURL.replaceFirst( ":" + s_szPASS + "@", "" );
			  }
			}
		}

		return( szFirtsURL );
	}

	public final static float s_fDENSITYRATIO = 10.0f;
	public final static float s_fDEFAULTRATIO = 1.0f;


	public static boolean s_bOpenLinkInWebView = false;
	public final static boolean s_bJavaScriptEnabled = true;
	public final static boolean s_bShowHiddenFiles   = false;

	public static final String s_szRESEARCH = "RESEARCH";
	public static final String s_szACTIVEJS = "ACTIVEJS";

	public static final String s_szEXTRA_MESSAGE = "message";

	public static final String s_szDTSEARCH = "DTSEARCH";

	public static final String s_szSORT_WAY = "SORT_WAY";	
	public static final String s_szSORT__BY = "SORT__BY";

	public static final String s_szUPDATEUIACTION = "UPDATEUIACTION";
	public static final String s_szPREFSUPDATEBROADCAST = "MVSPrefsUpdateBroadcast";
	public static final String s_szURLENTITIESBROADCAST = "MVSURLEntitiesBroadcast";	

	public static final String s_szPREFS = "MVSPrefsFile";
	public static final String s_szMAILADDR = "MAILADDR";
	public static final String s_szPASSWORD = "8BITDATA";	
	public static final String s_szSHOWDOTS = "SHOWDOTS";
	
	public static final int s_nSEARCH_NONE = 0;
	public static final int s_nSEARCH_TEXT = 1;
	public static final int s_nSEARCH_DATE = 2;

	public static final String s_szDRAWER_PREF = "drawerPref";
	public static final int s_nDRAWER_NULL = -1;
	public static final String s_szDRAWER_INDEX = "drawerIndex";
	public static final int s_nDRAWER_AUTO = 0;
	public static final int s_nDRAWER_USER = 1;


  public static final int s_nPLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final String s_szPROPERTY_REG_ID = "registration_id";
	public static final String s_szPROPERTY_APP_VERSION = "appVersion";

	public final static int s_nNETWORK_TIMEOUT = 25 * 1000;
 
	/**
	 * Installs an HTTP response cache of 10 * 1024 * 1024 = 10485760 bytes in the "http" folder of
	 * the app cache directory; a null context does nothing.
	 */
	public static void enableHttpResponseCache( Context context ) 
	{
		if ( context != null )
		{
			long nHttpCacheSize = 10 * 1024 * 1024;
			
		  try 
		  {
		    File httpCacheDir = new File( context.getCacheDir(), "http" );
		    
		    // The cache class is looked up by reflection. If the class or its install method is
		    // absent, the exception is caught and only a message is printed.
		    Class.forName( "android.net.http.HttpResponseCache" )
		        .getMethod( "install", File.class, long.class )
		        .invoke( null, httpCacheDir, nHttpCacheSize );
		  } 
		  catch ( Exception httpResponseCacheNotAvailable ) 
		  {
		    System.out.println( "HTTP response cache is unavailable." );
		  }
		}
	}
	
	/**
	 * True only when an active network exists and reports that it is connected; false for a null
	 * context. Gives the same result as isOnline.
	 */
	public static boolean isConnectedToNetwork( Context context )
	{
		boolean bRetVal = false;
		
		if ( context != null )
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            
      if ( ( networkInfo == null )||( networkInfo.isConnected() == false ) )  
      {
      }
      else
      {
      	bRetVal = true;
      }
		}
		
		return( bRetVal );
	}			

	/**
	 * Opens the store page for szPackage through the market: scheme and falls back to the web page
	 * when no activity handles that scheme. Does nothing for a null context or a null or empty
	 * package.
	 */
	public static void playStore( Context context, String szPackage )
	{
		if ( ( context != null )&&( szPackage != null )&&( szPackage.isEmpty() == false ) )
		{
		  try
	    {
	      context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + szPackage ) ) );
	    } 
	    catch ( ActivityNotFoundException e )
	    {
	      context.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + szPackage ) ) );
	    }
		}
	}

  /**
   * Reads this app's versionCode from the package manager. Any failure is rethrown unchecked, so a
   * caller gets either a value or a RuntimeException.
   */
  public static int getAppVersion( Context context ) 
  {
    try 
    {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            
      return( packageInfo.versionCode );
    } 
    catch ( Exception e ) 
    {
      throw new RuntimeException( "Could not get package name: " + e );
    }
  }

	public static boolean isOnline( Context context ) 
	{
	  boolean bRetVal = false;
	  
	  if ( context != null )
	  {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    
	    if ( ( netInfo != null )&&( netInfo.isConnected() != false ) )
	    {
	      bRetVal = true;
	    }
	  }
	  
	  return( bRetVal );
	}

  /**
   * Returns false only when the telephony network operator is the empty string; a null operator or
   * any non-empty value gives true.
   */
  public static boolean isMobileAvailable( Context context )
	{
	  boolean bRetVal = true;
	  
	  TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE ));
	    
	  if ( ( telephonyManager.getNetworkOperator() != null )&&( telephonyManager.getNetworkOperator().equals( "" ) != false ) )
	  {
	    bRetVal = false;
	  }
	    	                 
	  return( bRetVal );
	}


  public static final String s_szEMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

  public static boolean validateMail( String email )
  {
    // The pattern is compiled again on every call.
    Pattern pattern = Pattern.compile( s_szEMAIL_PATTERN );
    Matcher matcher = pattern.matcher( email );

    return( matcher.matches() );
  }

	/**
	 * Returns the value under szKey as a String, or "" when szJSON is not valid JSON or has no
	 * such key; a non-string value makes the cast throw ClassCastException.
	 */
	public static String getJSONText( String szKey, String szJSON )
	{
		String szText = "";

		try
		{
			JSONObject json = new JSONObject( szJSON );

			szText = (String)json.get( szKey );
		}
		catch( JSONException e ) { e.printStackTrace(); }

		return( szText );
	}



  /**
   * Set in onCreate and null until then.
   */
  public static DisplayMetrics s_displayMetrics = null;

  public static double   s_dSCREENMEDIUMDENSITYRATIO = 1.0;

  
}
