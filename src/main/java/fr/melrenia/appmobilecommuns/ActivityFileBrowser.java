/*
 * Lets the user pick a file to open, name a file to save, or choose a folder, depending on the
 * "Type" extra (FILEOPEN, FILESAVE or FOLDERCHOOSE). The activity starts on a wait layout and
 * hands listPath to a UPausableThread. listPath canonicalizes the start folder, fills m_arSubDirs
 * and posts setInterface to the UI thread, which builds the list, path label, name field and
 * buttons. After that, every navigation step changes m_szFolder and m_szSelectedFileName and calls
 * updateDirectory, which refills m_arSubDirs in place and refreshes the menu, label and field.
 * Select returns RESULT_OK with "Path" and "Type" extras and finishes.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityFileBrowser extends Activity {

	/**
	 * Default name and type; in save mode a name with no extension keeps "txt", so the name
	 * becomes a yyyyMMdd_HHmmss timestamp plus ".txt".
	 */
	private static final String DEFAULT_TXT = "default";
	private static final String DEFAULT_EXT = "txt";

	/**
	 * A list entry with this name moves up one level instead of descending.
	 */
	private static final String PARENT_DIR = "..";

	/**
	 * Values for the "Type" extra; the chosen value is also echoed back in the result bundle.
	 */
	public static final int FILEOPEN   = 0;
	public static final int FILESAVE   = 1;
	public static final int FOLDERCHOOSE   = 2;

	private int     m_nSelectType         = FILEOPEN;
	private String  m_szDefaultFileName   = DEFAULT_TXT;
	/**
	 * The name part of the selection. Save mode keeps it across folder changes, while going back
	 * or home clears it in the other modes.
	 */
	private String  m_szSelectedFileName  = "";
	private String  m_szDefaultFileType   = DEFAULT_EXT;

	private EditText m_fileText;
	/**
	 * Current folder. It is empty until the first listing, then holds the canonical path from
	 * listPath, which later navigation extends or trims by string edits.
	 */
	private String  m_szFolder = "";
	private TextView m_pathView;

	/**
	 * The adapter holds this same list object, so updateDirectory refills it with clear and addAll
	 * rather than replacing it.
	 */
	private List<UFileInfo> m_arSubDirs = null;
	private UFileInfoAdapter m_listAdapter = null;
	private ListView m_listView = null;

	private ActionBar m_actionBar = null;

	/**
	 * Null until setInterface runs; onConfigurationChanged uses that to choose between this view
	 * and the wait layout.
	 */
	private View m_mainView = null;
	private UPausableThread m_dirThread = null;
	/**
	 * The menu items are cached by onPrepareOptionsMenu so updateDirectory can refresh them after
	 * navigation; each is null until the menu has been prepared.
	 */
	private MenuItem m_parentItem = null;

	private SharedPreferences m_sharedPreferences = null;
	private boolean m_bShowHiddenFiles = false;
	private MenuItem m_hiddenItem = null;
	private MenuItem m_gohomeItem = null;
	/**
	 * Home folder for the home menu item, made canonical in onCreate so it can be compared as a
	 * string with m_szFolder.
	 */
	private String   m_szGoHome = "";
	private MenuItem m_newdirItem = null;

	private Button m_selectButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The wait layout stays on screen until listPath posts setInterface.
		setContentView(R.layout.wait);

		m_actionBar  = getActionBar();

		m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		m_bShowHiddenFiles = m_sharedPreferences.getBoolean("SHOWDOTS", false);

		m_szGoHome = Environment.getExternalStorageDirectory().getAbsolutePath();

		// Canonicalizing makes the string comparison in the home checks match the canonical
		// m_szFolder; on IOException the absolute path is kept.
		try {
			File fMain = new File(m_szGoHome);
			m_szGoHome = fMain.getCanonicalPath();
		} catch (IOException e) {
		}	

		// l'activité a été relancée --> va récupérer les infos passées et exécuter dir/fichier
		String szDir = "";
		String szHome = "";
		
		int nIcon = 0;
		String szColor = "";
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Bundle.getInt returns 0 for a missing key, which is FILEOPEN.
			m_nSelectType   = bundle.getInt("Type");
			szDir  			= bundle.getString("Path");

			// pour la sauvegarde
			String szDefaultFileName = "";
			
			szDefaultFileName = bundle.getString("Name");
			
			if (szDefaultFileName == null)
				szDefaultFileName = "";
			
			// The name is split at dots, keeping the first piece as the name and the second as the
			// type: "notes.txt" gives "notes" and "txt", while "README" gives "README" and an
			// empty type, so no extension is appended later.
			if (0 < szDefaultFileName.length()) {
				String szFileParams[] = szDefaultFileName.split("\\.");
				m_szDefaultFileType = "";
				szDefaultFileName =  szFileParams[0];
				if (1 < szFileParams.length) {
					m_szDefaultFileType =  szFileParams[1];
				} else {
					m_szDefaultFileType =  "";  	// if name has no extension, we must omit extension :-(
				}
			}	

			m_szDefaultFileName = szDefaultFileName;
			
			
			// titre et icône
			nIcon = bundle.getInt("Icon");
			
			szHome = bundle.getString("Home");
			if (szHome != null && szHome.length() > 0)
				setTitle(szHome);
		}
		
		// -1 is accepted as an alias for FILEOPEN.
		if (-1 == m_nSelectType)
			m_nSelectType = FILEOPEN;

		if (m_nSelectType == FILEOPEN)
		{
			if (szHome == null || szHome.length() == 0)
				setTitle(getString(R.string.dialog_file_open));
			
			if (nIcon == 0)
				nIcon = R.drawable.folder_open_file;
		}
		
		// Save mode prefills the selected name so that the select button is enabled as soon as the
		// interface appears.
		if (FILESAVE == m_nSelectType)
		{
			if (szHome == null || szHome.length() == 0)
				setTitle(getString(R.string.dialog_file_save));

			String szDefaultFileName = m_szDefaultFileName;
			// An empty name is replaced by the current time in yyyyMMdd_HHmmss form.
			if (szDefaultFileName == null || szDefaultFileName.length() == 0) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
				Date today = new Date();
				szDefaultFileName = simpleDateFormat.format(today);
			}
			
			if (m_szDefaultFileType != null && m_szDefaultFileType.length() > 0)
				szDefaultFileName += "." + m_szDefaultFileType;

			m_szSelectedFileName = szDefaultFileName;

			if (nIcon == 0)
				nIcon = R.drawable.folder_save_disquette;
		}
		
		if (FOLDERCHOOSE == m_nSelectType)
		{
			if (szHome == null || szHome.length() == 0)
				setTitle(getString(R.string.dialog_file_browse_folder));
			
			if (nIcon == 0)
				nIcon = R.drawable.folder_icon;
		}
		
		// init
		if (m_actionBar != null)
		{
			// Each mode above sets a default icon when none was passed, so nIcon is still 0 here
			// only for an unrecognized type, and then the bar icon is left unchanged.
			if (nIcon > 0)
			{
				m_actionBar.setDisplayHomeAsUpEnabled(false);
				Drawable resDrawable = getResources().getDrawable( nIcon );
				if (resDrawable != null)
				{
					m_actionBar.setIcon(resDrawable);
				}
			}
			
			if (bundle != null)
				szColor = bundle.getString("ActionBarColor");
			// Color.parseColor throws on an unparsable string; the exception is caught and the bar
			// keeps its own background.
			if (szColor != null && szColor.length() > 0)
			{
				try
				{
					final ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(szColor));
					m_actionBar.setBackgroundDrawable(colorDrawable);
				}
				catch (Exception x)
				{
				   x.printStackTrace();
				}
			}
		}

		// The anonymous Runnable needs a final copy. listPath ends by posting setInterface with
		// runOnUiThread.
		final String f_szDir = szDir;
		Runnable runnable = new Runnable() {
			public void run() {
				listPath(f_szDir);
			}
		};
		m_dirThread = new UPausableThread(null, runnable);
		m_dirThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_file_browser, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// These rules match updateDirectory; here they run whenever the menu is prepared, and
		// updateDirectory reapplies them after navigation through the cached items.
		boolean bCanGoBack = canGoBack();
		
		if (m_actionBar != null)
		    m_actionBar.setDisplayHomeAsUpEnabled(bCanGoBack);
		
		Drawable resDrawable;

		m_parentItem = menu.findItem(R.id.menu_parent_folder);
		if (m_parentItem != null)
		{
			resDrawable = getResources().getDrawable(R.drawable.ic_action_move_up);
			if (!bCanGoBack)
			{
				// mutate gives this drawable its own state, so the gray filter does not spread to
				// other uses of the same resource.
				resDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}		
			 	
			m_parentItem.setIcon(resDrawable);

			m_parentItem.setEnabled(bCanGoBack);
		}

		m_hiddenItem = menu.findItem(R.id.menu_show_hidden_files);
		if (m_hiddenItem != null)
		{
			m_hiddenItem.setCheckable(true);
			m_hiddenItem.setChecked(m_bShowHiddenFiles);
		}
		

		m_gohomeItem = menu.findItem(R.id.menu_home_folder);
		if (m_gohomeItem != null)
		{
			
			boolean bCanGohome = false;
			// Home is enabled only when both paths are known and differ as strings.
			if (m_szFolder != null && m_szFolder.length() > 0 && m_szGoHome != null && m_szGoHome.length() > 0)
			{
				if (m_szFolder.compareTo(m_szGoHome) != 0)
					bCanGohome = true;
			}
			resDrawable = getResources().getDrawable(R.drawable.ic_action_home);		
			if (!bCanGohome)
			{
				resDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}		
		 	
			m_gohomeItem.setIcon(resDrawable);		
			
			m_gohomeItem.setEnabled(bCanGohome);
		}

		m_newdirItem = menu.findItem(R.id.menu_new_folder);
		if (m_newdirItem != null)
		{
			// Creating folders is offered only in save and folder-choose modes.
			boolean bEnableNewFolder = (FOLDERCHOOSE == m_nSelectType || FILESAVE == m_nSelectType);
			m_newdirItem.setEnabled(bEnableNewFolder);
			m_newdirItem.setVisible(bEnableNewFolder);
		}
		
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
        // The existing view is reattached so the listing and the typed name survive; before the
        // first listing there is nothing to keep, so the wait layout is shown.
        if (m_mainView != null)
        {
			setContentView(m_mainView);
        }
        else
        {
    		setContentView(R.layout.wait);
        }
	}

	@Override
	public void onBackPressed() {
		// Back climbs the folder tree first and closes the activity only at "/" or before the
		// first listing.
		if (canGoBack()) {
			goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		int nId = item.getItemId();
		// The up arrow and the parent item both go up one level. If that is not possible, control
		// falls through to super.
		if (android.R.id.home == nId ||
				R.id.menu_parent_folder == nId) {
			if (canGoBack()) {
				goBack();
				return true;
			}
		} else if (nId == R.id.menu_show_hidden_files) {
			boolean bShowHiddenFiles = toggleHiddenFiles();
			// m_hiddenItem is set here because this item was found while the menu was being
			// prepared.
			m_hiddenItem.setChecked(bShowHiddenFiles);
		} else if (nId == R.id.menu_home_folder) {
			m_szFolder = m_szGoHome;
			// In save mode the typed name is kept when jumping to home.
			if (FILESAVE != m_nSelectType)
				m_szSelectedFileName = "";
			updateDirectory ();
		} else if (nId == R.id.menu_new_folder) {
	        final EditText f_editText = new EditText(this);
	        f_editText.setText(getString(R.string.dialog_file_new_folder_default_name));
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.dialog_file_new_folder_name));
			builder.setView(f_editText);
			// This empty listener is replaced by the button handler set after show() below.
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
			{ 
			  @Override
			  public void onClick(DialogInterface dialog, int whichButton){}
			});

			builder.setNegativeButton(getString(R.string.cancel), null);

			// set the alert dialog to be cancelable by touching outside the dialog
			// display the alert dialog
			final AlertDialog f_alertDialog = builder.create();
			f_alertDialog.setCanceledOnTouchOutside(true);

	        f_editText.requestFocus();
	        f_editText.selectAll();

			// showKeyboard waits 100 ms, so by then the dialog shown just below is on screen.
			showKeyboard(f_editText);
			
			f_alertDialog.show();

			// the positive button is only available once the dialog is shown; it keeps the dialog open on failure
			f_alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view) 
				{
					Editable newDir = f_editText.getText();			
						
					String szNewDirName = newDir.toString();
					// The new folder is made inside the current one; createSubDir returns false
					// both when the name already exists and when mkdir fails.
					boolean bCreated = createSubDir(m_szFolder + "/" + szNewDirName);
					if (bCreated)
					{
						m_szFolder = m_szFolder + "/" + szNewDirName;
						updateDirectory ();
						
						f_alertDialog.dismiss();
					}
					else
					{
	                	// The failure text comes from a resource in which "%s" is replaced by the
	                	// name; a second text is appended when the path already exists.
	                	String szFail = getString(R.string.dialog_file_new_folder_failure).replace("%s", szNewDirName);

	        			File file = new File(m_szFolder + "/" + szNewDirName);
	        			if (file != null)
	        			{
	        				if (file.exists())
	        				{
	        					szFail += getString(R.string.dialog_file_new_folder_failure_already_exists);
	        				}
	        			}
	                	
						Toast.makeText(ActivityFileBrowser.this, szFail, Toast.LENGTH_LONG).show();
						
						// The name is reselected so the user can type a new one over it.
						f_editText.selectAll();
					}
				}
			});
		}

		// Branches that handle the item without returning still pass it to super.
		if (!bReturn) {
			bReturn = super.onOptionsItemSelected(item);
		}

		return bReturn;
	}


	/**
	 * Builds the main view and wires its widgets. It runs on the UI thread from listPathReturnRun
	 * after each listPath, and updateDirectory relies on the fields it sets.
	 */
	private void setInterface()
	{
		
        m_mainView = View.inflate(this, R.layout.activity_file_dialog, null);
        
		setContentView(m_mainView);

		// The adapter wraps m_arSubDirs itself, not a copy.
		m_listAdapter = createListAdapter(m_arSubDirs);

        m_listView = (ListView)m_mainView.findViewById(R.id.listView);
        m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// Saved so that a click on a file can restore the folder.
	        	String szOld = m_szFolder;
	        	UFileInfo fileInfo = m_listAdapter.getItem(position);
	        	if (fileInfo != null)
	        	{
		        	String szSel = fileInfo.getName();
		        	if (szSel != null && szSel.length() != 0)
		        	{
		                // Unreadable entries are ignored in open and folder modes, and unwritable
		                // ones in save mode; this applies to files as well as folders.
		                if ((FILEOPEN == m_nSelectType || FOLDERCHOOSE == m_nSelectType) && !fileInfo.isReadable())
		                	return;
		                if ((FILESAVE == m_nSelectType) && !fileInfo.isWritable())
		                	return;

	                	if (szSel.equals(PARENT_DIR))
	                	{
	                		// At the root ".." has nowhere to go.
	                		if (m_szFolder.compareTo("/") == 0)
	                			return;
	                		
	                		// "/a/b" becomes "/a"; "/a" becomes "", which is turned into "/" just
	                		// below.
	                		m_szFolder = m_szFolder.substring(0, m_szFolder.lastIndexOf("/"));
	                	}
	                	else
	                	{
	                		// A separator is added unless the path already ends in "/": "/a" plus
	                		// "x" gives "/a/x", while "/" plus "x" gives "/x".
	                		if ('/' != m_szFolder.charAt(m_szFolder.length() - 1))
	                			m_szFolder += ("/" + szSel);
	                		else
	                			m_szFolder += szSel;
	                	}

	                	if (m_szFolder.length() == 0)
	                		m_szFolder = "/";
	    				
	                	// Save mode ensures there is always a proposed name after moving, using
	                	// the same default rules as onCreate.
	                	if (FILESAVE == m_nSelectType)
	                	{
		                	if (m_szSelectedFileName == null ||
		                			m_szSelectedFileName.length() == 0)
		                	{
		                		String szDefaultFileName = m_szDefaultFileName;
		            			if (szDefaultFileName == null || szDefaultFileName.length() == 0)
		            			{
		            				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
		            				Date today = new Date();
		            				szDefaultFileName = simpleDateFormat.format(today);
		            			}

		        				if (m_szDefaultFileType != null && m_szDefaultFileType.length() > 0)
		        					szDefaultFileName = szDefaultFileName + "." + m_szDefaultFileType;

		            			m_szSelectedFileName = szDefaultFileName;
		                	}
		            	}
	                	
	                	// a file was clicked: stay in the folder and select the file
	                	File file = new File(m_szFolder);
	                	// A clicked file replaces any typed name, and updateDirectory copies that
	                	// name into the text field.
	                	if (file.isFile())
	                	{
	                		m_szFolder = szOld;
	                		m_szSelectedFileName = szSel;
	                	}
	                	
	                	// The folder is relisted even when a file was clicked and the folder did
	                	// not change.
	                	updateDirectory ();
    	        	}
	        	}
        	}
        });

        m_pathView  = (TextView)m_mainView.findViewById(R.id.pathView);
        m_pathView.setGravity(Gravity.CENTER_VERTICAL);
        
        m_pathView.setText(m_szFolder);

        m_fileText      = (EditText)m_mainView.findViewById(R.id.editText);
        m_fileText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// The button follows the text, so an empty name can never be submitted; the name typed
			// is kept for the next folder.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
	            String szText = m_fileText.getText().toString();
	            m_szSelectedFileName = szText;

	            if (m_selectButton != null)
	            	m_selectButton.setEnabled(szText != null && szText.length() > 0);
			}
        });

        
        // setText fires the watcher, which stores the name in m_szSelectedFileName. On the first
        // build m_selectButton is still null at this point, so the button's state is set after it
        // is wired below.
        if (FILESAVE == m_nSelectType) {
        	String szDefaultFileName = m_szDefaultFileName;
			if (szDefaultFileName == null || szDefaultFileName.length() == 0)
			{
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
				Date today = new Date();
				szDefaultFileName = simpleDateFormat.format(today);
			}

			if (m_szDefaultFileType != null && m_szDefaultFileType.length() > 0)
				szDefaultFileName += ("." + m_szDefaultFileType);

        	m_fileText.setText(szDefaultFileName);
        } else if (m_nSelectType == FILEOPEN) {
        	// Removing the key listener makes the field read-only; in open mode the name comes
        	// only from tapping a file.
        	m_fileText.setKeyListener(null);
        } else {	// FOLDERCHOOSE
        	// Folder mode has no name to enter; the result is the current folder.
        	m_fileText.setVisibility(View.GONE);
        }
        
        Button cancelButton = (Button)m_mainView.findViewById(R.id.cancelbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
        });

        m_selectButton = (Button)m_mainView.findViewById(R.id.selectbutton);
        m_selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				// In folder mode the result is the current folder itself.
				String szFile = m_szFolder;
				
				if (FILEOPEN == m_nSelectType || FILESAVE == m_nSelectType) {
					// Concatenating with "" turns the Editable into a String.
					m_szSelectedFileName = "" + m_fileText.getText();
					if (m_szSelectedFileName == null ||
							m_szSelectedFileName.length() == 0) {
						m_selectButton.setEnabled(false);
						return;
					}

					// The join avoids a double slash at the root: "/" and "a.txt" give "/a.txt".
					if (m_szFolder.compareTo("/") != 0)
						szFile = m_szFolder + "/" + m_szSelectedFileName;
					else
						szFile = m_szFolder + m_szSelectedFileName;

					if (FILESAVE == m_nSelectType) {
						File file = new File(szFile);
						if (file != null) {
							if (file.exists()) {
								// A directory with the typed name cannot be saved over, so the
								// user is told and the field is reselected.
								if (file.isDirectory()) {
									String szFail = getString(R.string.dialog_file_new_folder_failure).replace("%s",
											szFile);
									szFail += getString(R.string.dialog_file_select_failure_already_exists);

									Toast.makeText(ActivityFileBrowser.this, szFail, Toast.LENGTH_LONG).show();
									m_fileText.selectAll();
									return;
								}
								
			                	String szFail = getString(R.string.dialog_file_save_failure_already_exists).replace("%s", m_szSelectedFileName);
	
			                	AlertDialog.Builder builder = new AlertDialog.Builder(ActivityFileBrowser.this);
								builder.setTitle(getString(R.string.dialog_confirm));
								builder.setMessage(szFail);
								builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
			                	{ 
			                      @Override
			                      public void onClick(DialogInterface dialog, int whichButton) {
			                		  
			                    	  // On "yes" the path is rebuilt from the current state and
			                    	  // canWrite is checked; only a writable file produces the
			                    	  // result, otherwise a toast is shown and the activity stays
			                    	  // open.
			                    	  Bundle bundle = new Bundle();

										String szFolderFile = "";
										if (m_szFolder.compareTo("/") != 0)
											szFolderFile = m_szFolder + "/" + m_szSelectedFileName;
										else
											szFolderFile = m_szFolder + m_szSelectedFileName;

										File fileSaveAs = new File(szFolderFile);
										if (fileSaveAs.canWrite() == false) {
											String szFail = getString(R.string.dialog_file_save_failure_write_denied)
													.replace("%s", szFolderFile);
											Toast toast = Toast
													.makeText(ActivityFileBrowser.this, szFail, Toast.LENGTH_LONG);
											toast.show();
										} else {
											bundle.putString("Path", szFolderFile);
											bundle.putInt("Type", m_nSelectType);
											Intent intent = new Intent();
											intent.putExtras(bundle);
											setResult(Activity.RESULT_OK, intent);
											finish();
										}
			                      }
			                	});
			                	// On "no" the user is returned to the name field to pick another
			                	// name.
			                	builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
			                	{ 
			                      @Override
			                      public void onClick(DialogInterface dialog, int whichButton){
			                    	  m_fileText.requestFocus();
									  m_fileText.selectAll();
										showKeyboard(m_fileText);

			                      }
			                	});
			                	// set the alert dialog to be cancelable by touching outside the dialog
			                	// display the alert dialog
			                	final AlertDialog f_alertDialog = builder.create();
			                	f_alertDialog.setCanceledOnTouchOutside(true);
		                		f_alertDialog.show();
		                		// For an existing file the result is sent only from the dialog's
		                		// "yes" button.
		                		return;
							} else {
								// check that the file can be created, then remove the probe
								boolean bFile = false;
								String szIOEx = "";
								try {
									// createNewFile returns false or throws when the file cannot
									// be made. The finally block deletes the probe in every case,
									// so nothing is left on disk.
									bFile = file.createNewFile();
								} catch (IOException x) {
									szIOEx = x.getLocalizedMessage();
								} finally {
									file.delete();
								}
								if (bFile == false) {
									String szFail = getString(R.string.dialog_file_save_failure_write_denied);

									szFail = szFail.replace("%s", szFile);

									// The exception's message, when there is one, is appended
									// after a blank line.
									if (szIOEx != null && szIOEx.length() > 0)
										szFail += ("\n\n" + szIOEx);

									Toast toast = Toast.makeText(ActivityFileBrowser.this, szFail, Toast.LENGTH_LONG);
									toast.show();
									return;
								}
							}
						}
					}
				}

            	// The result uses the same "Path" and "Type" keys as the launching extras.
            	Bundle bundle = new Bundle();

            	bundle.putString("Path", szFile);
		        bundle.putInt("Type", m_nSelectType);
		        Intent intent = new Intent();
		        intent.putExtras(bundle);
				setResult(Activity.RESULT_OK, intent);
		        finish();
			}
        });

        // The button starts enabled in folder mode, or when a name is already selected, such as
        // the save-mode default.
        m_selectButton.setEnabled(FOLDERCHOOSE == m_nSelectType || (m_szSelectedFileName != null && m_szSelectedFileName.length() > 0));

        m_listView.setAdapter(m_listAdapter);
        m_listAdapter.notifyDataSetChanged();
	}

	/**
	 * One Runnable is reused for each listing; it rebuilds the whole interface.
	 */
	private Runnable listPathReturnRun = new Runnable() {
		public void run() {
			setInterface();
		}
	};

	
	/**
	 * A start path that does not exist or is not a directory falls back to "/". If canonicalizing
	 * fails, the method returns without posting, and the wait layout remains.
	 */
	public void listPath(String szDir) {
		File file = new File(szDir);
		if (!file.exists() || !file.isDirectory())
			szDir = "/";

		File fMain;

		try {
			fMain = new File(szDir);
			szDir = fMain.getCanonicalPath();
		} catch (IOException e) {
			return;
		}

		{
			// m_szFolder and m_arSubDirs are set before setInterface is posted, because
			// setInterface reads both.
			m_szFolder = szDir;
	
			m_arSubDirs = getDirectories(szDir);
			runOnUiThread(listPathReturnRun);
   	    } 
		
	}

	/**
	 * Returns false when anything already has this name; mkdir creates only the last path
	 * component.
	 */
	private boolean createSubDir(String newDir) {
		File newDirFile = new File(newDir);
		if (!newDirFile.exists()) {
			return newDirFile.mkdir();
		}
		return false;
	}

	private UFileInfoAdapter createListAdapter(List<UFileInfo> items) {
		{
		    return new UFileInfoAdapter(this, items);
		}
    }
    
	/**
	 * Lists a folder as its subfolders followed by its files, each group sorted
	 * case-insensitively. Names starting with "." are skipped unless hidden files are shown, and
	 * files are listed only in open and save modes. A missing folder gives an empty list.
	 */
	private List<UFileInfo> getDirectories(String dir) {
		List<UFileInfo> dirs = new ArrayList<UFileInfo>();
		List<UFileInfo> files = new ArrayList<UFileInfo>();

		try {
			File dirFile = new File(dir);
			// Le repertoire n'est pas interrogeable
			if (!dirFile.exists() || !dirFile.isDirectory()) {
				return dirs;
			}

			// listFiles returns null for a folder that cannot be listed; the resulting exception
			// is caught below, so only the entries collected so far are sorted and returned.
			for (File file : dirFile.listFiles()) {
				String szFile = file.getName();
				UFileInfo fileInfo = new UFileInfo(szFile);
				fileInfo.setReadable(file.canRead());
				fileInfo.setWritable(file.canWrite());
				if ( file.isDirectory()) {
					fileInfo.setFolder(true);
					if (m_bShowHiddenFiles || !szFile.startsWith(".")) 
						dirs.add(fileInfo);
				} else {
					// Add file names to the list if we are doing a file save or file open operation
					if ((FILESAVE == m_nSelectType) || (m_nSelectType == FILEOPEN)) {
						if (m_bShowHiddenFiles || !szFile.startsWith(".")) 
							files.add(fileInfo);
					}
				}
			}
		} catch (Exception e) {
		}

		// Null entries and empty names sort first, then names compare case-insensitively: "b",
		// "A", "c" become "A", "b", "c".
		Collections.sort(dirs, new Comparator<UFileInfo>() 
	    {
			public int compare(UFileInfo o1, UFileInfo o2) {
    			if (o1 == null && o2 == null) {
    				return 0;
    				
    			} 
    			else if (o1 == null) {
    				return -1;
    			} 
    			else if (o2 == null) {
    				return 1;
    			} 
    			else {
            		String sz1 = o1.getName();
            		String sz2 = o2.getName();
            		if ((sz1 == null || sz1.length() == 0) && (sz2 == null || sz2.length() == 0)) {
        				return 0;
            		} 
            		else if (sz1 == null || sz1.length() == 0) {
    		        	return -1;
    		        }
            		else if (sz2 == null || sz2.length() == 0) {
              		  	return 1;
              	    } 
            		else {
            			return sz1.compareToIgnoreCase(sz2);
            		}
        		}
        	}
        });

		// The same ordering as for folders, applied to files.
		Collections.sort(files, new Comparator<UFileInfo>() 
	    {
			public int compare(UFileInfo o1, UFileInfo o2) {
    			if (o1 == null && o2 == null) {
    				return 0;
    				
    			} 
    			else if (o1 == null) {
    				return -1;
    			} 
    			else if (o2 == null) {
    				return 1;
    			} 
    			else {
            		String sz1 = o1.getName();
            		String sz2 = o2.getName();
            		if ((sz1 == null || sz1.length() == 0) && (sz2 == null || sz2.length() == 0)) {
            			return 0;
            		} 
            		else if (sz1 == null || sz1.length() == 0) {
    		        	return -1;
    		        }
            		else if (sz2 == null || sz2.length() == 0) {
              		  	return 1;
              	    } 
            		else {
            			return sz1.compareToIgnoreCase(sz2);
            		}
        		}
        	}
        });
		

		// Folders always come before files in the result.
		List<UFileInfo> all = new ArrayList<UFileInfo>();
		all.addAll(dirs);
		all.addAll(files);
		dirs = all;
		return dirs;
	}
	
	/**
	 * Refreshes everything after m_szFolder or the hidden-file setting changes: menu state by the
	 * same rules as onPrepareOptionsMenu, the shared list, the path label and the name field. It
	 * needs setInterface to have run, because it uses m_arSubDirs, m_pathView, m_listAdapter and
	 * m_selectButton.
	 */
	private void updateDirectory() {
		
		boolean bCanGoBack = canGoBack();
		
		if (m_actionBar != null)
		    m_actionBar.setDisplayHomeAsUpEnabled(bCanGoBack);
		
		Drawable resDrawable;

		if (m_parentItem != null)
		{
			resDrawable = getResources().getDrawable(R.drawable.ic_action_move_up);
			if (!bCanGoBack)
				resDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
				
			m_parentItem.setIcon(resDrawable);
			m_parentItem.setEnabled(bCanGoBack);
		}
		

		if (m_gohomeItem != null)
		{
			boolean bCanGohome = false;
			if (m_szFolder != null && m_szFolder.length() > 0 && m_szGoHome != null && m_szGoHome.length() > 0)
			{
				if (m_szFolder.compareTo(m_szGoHome) != 0)
					bCanGohome = true;
			}
			
			resDrawable = getResources().getDrawable(R.drawable.ic_action_home);		
			if (!bCanGohome)
			{
				resDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
			}		
		 	
			m_gohomeItem.setIcon(resDrawable);		
			m_gohomeItem.setEnabled(bCanGohome);
		}
	
		if (m_newdirItem != null)
		{
			boolean bEnableNewFolder = (FOLDERCHOOSE == m_nSelectType || FILESAVE == m_nSelectType);
			m_newdirItem.setEnabled(bEnableNewFolder);
			m_newdirItem.setVisible(bEnableNewFolder);
		}

			// The list is refilled in place, so the adapter that wraps it sees the new entries
			// after notifyDataSetChanged.
			m_arSubDirs.clear();
			m_arSubDirs.addAll(getDirectories(m_szFolder));
			m_pathView.setText(m_szFolder);
			m_listAdapter.notifyDataSetChanged();
		
		// Folder mode can always select. In open and save modes the field is refilled from the
		// selection; setText fires the watcher, which writes the same text back.
		if (FILESAVE != m_nSelectType && m_nSelectType != FILEOPEN) {
            m_selectButton.setEnabled(true);
		} else {
            m_fileText.setText(m_szSelectedFileName);
            m_selectButton.setEnabled(m_szSelectedFileName != null && m_szSelectedFileName.length() > 0);
		}
	}
	
	// Return true if you can go back up a directory
	public boolean canGoBack() {
		// Relies on m_szFolder being an absolute canonical path, so "/" is the only folder without
		// a parent. It is empty until the first listing sets it.
		return (m_szFolder.length() > 0 && m_szFolder.compareTo("/") != 0);
	}

	// If can go back, then go up one directory
	public void goBack() {
		// "/a/b" becomes "/a"; "/a" becomes "", which is turned into "/".
		if (m_szFolder.compareTo("/") != 0) {
			m_szFolder = m_szFolder.substring(0, m_szFolder.lastIndexOf("/"));
			if (m_szFolder.length() == 0)
				m_szFolder = "/";
			// Save mode keeps the typed name when moving up, while the other modes clear it.
			if (FILESAVE != m_nSelectType)
				m_szSelectedFileName = "";
			updateDirectory();
		}
	}


	/**
	 * Flips the setting, stores it under "SHOWDOTS" (read in onCreate) with a synchronous commit,
	 * relists the folder, and returns the new value.
	 */
	public boolean toggleHiddenFiles() {
		m_bShowHiddenFiles = !m_bShowHiddenFiles;
		if (m_sharedPreferences != null) 
		{
            SharedPreferences.Editor editor = m_sharedPreferences.edit();
            if (editor != null) 
            {
                editor.putBoolean("SHOWDOTS", m_bShowHiddenFiles);
                editor.commit();
            }
            
		}
		updateDirectory ();
		
		return m_bShowHiddenFiles;
	}


	/**
	 * Adapts the shared entry list to rows of a name and an icon. A lock icon marks entries that
	 * the click handler ignores in the current mode.
	 */
	private class UFileInfoAdapter extends BaseAdapter {

		private final Context m_context;
		/**
		 * The empty list is only an initial value; the constructor always replaces it.
		 */
		private List<UFileInfo> m_arFileInfos = Collections.emptyList();

		public UFileInfoAdapter(Context context, List<UFileInfo> arFileInfos) {
			m_context = context;
			m_arFileInfos = arFileInfos;
		}

		@Override
		public int getCount() {
			return m_arFileInfos.size();
		}

		@Override
		public UFileInfo getItem(int position) {
			return m_arFileInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, since entries have no stable id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row; convertView is not reused.
			View viewItem = LayoutInflater.from(m_context).inflate(R.layout.list_file_dialog, parent, false);
			UFileInfo fileInfo = getItem(position);

        	TextView textView1 = (TextView)viewItem.findViewById(R.id.text);
        	if (textView1 != null)
        	{
        		//disable ellipsize else whole text isnt display (just two first row)
        		textView1.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        		textView1.setEllipsize(null);
        		
        		String szText = fileInfo.getName();
        		if (szText != null && szText.length() > 0) {
        			textView1.setText(szText);
        		}
        	}

        	ImageView imageView = (ImageView)viewItem.findViewById(R.id.icon);
        	if (imageView != null)
        	{
	            if (fileInfo.isFolder()) 
	            {
	                // A folder is locked when it is unreadable in open or folder mode, or
	                // unwritable in save mode.
	                if (((FILEOPEN != m_nSelectType && FOLDERCHOOSE != m_nSelectType) || fileInfo.isReadable()) && (FILESAVE != m_nSelectType || fileInfo.isWritable()))
	                	imageView.setBackgroundResource(R.drawable.folder_icon_blue);
	                else
	                	imageView.setBackgroundResource(R.drawable.folder_icon_blue_lock);
	            } 
	            else 
	            {
	                // A file is locked when it is unreadable in open mode or unwritable in save
	                // mode.
	                if ((FILEOPEN == m_nSelectType && !fileInfo.isReadable()) || (FILESAVE == m_nSelectType && !fileInfo.isWritable()))
	                	imageView.setBackgroundResource(R.drawable.folder_open_file_grey_lock);
	                else
	                	imageView.setBackgroundResource(R.drawable.folder_open_file_grey);
	            }
        	}
            return viewItem;
		}
	}

	/**
	 * Holds the name, folder flag and permissions read while listing; the values stay as they were
	 * until the next listing.
	 */
	private class UFileInfo {
		private boolean	 m_bFolder;
		private boolean	 m_bReadable;
		private boolean  m_bWritable;
		private String m_szName;

		public UFileInfo() {
			m_szName = "";
			m_bFolder = false;
			m_bReadable = false;
			m_bWritable = false;
		}

		public UFileInfo(String szName) {
			m_szName = szName;
			m_bFolder = false;
			m_bReadable = false;
			m_bWritable = false;
		}

		public UFileInfo(String szName, boolean bFolder) {
			m_szName = szName;
			m_bFolder = bFolder;
			m_bReadable = false;
			m_bWritable = false;
		}

		public UFileInfo(String szName, boolean bFolder, boolean bReadable, boolean bWritable) {
			m_szName = szName;
			m_bFolder = bFolder;
			m_bReadable = bReadable;
			m_bWritable = bWritable;
		}

		public String getName() {
			return m_szName;
		}

		public boolean isFolder() {
			return m_bFolder;
		}

		public void setFolder(boolean bFolder) {
			m_bFolder = bFolder;
		}

		public boolean isReadable() {
			return m_bReadable;
		}

		public void setReadable(boolean bReadable) {
			m_bReadable = bReadable;
		}

		public boolean isWritable() {
			return m_bWritable;
		}

		public void setWritable(boolean bWritable) {
			m_bWritable = bWritable;
		}

	}

	/**
	 * Asks for the soft keyboard 100 ms later. A Timer thread waits, then the request moves to the
	 * UI thread and is posted to the field's own queue. Each call creates a new Timer.
	 */
	private void showKeyboard(EditText editText) 
	{
		if (editText != null) 
		{
			final EditText f_editText = editText;
			TimerTask timerTask = new TimerTask() 
			{
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							f_editText.post(new Runnable() {
								@Override
								public void run() {
									InputMethodManager f_inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
								}
							});
						}
					});
				}
			};
			// The delay in milliseconds before the keyboard request runs.
			long lDelay = 100;
			Timer time = new Timer();
			time.schedule(timerTask, lDelay);
		}
	}
}
