/*
 * Hosts a preference screen whose look and content come from Intent extras: action bar background,
 * icon, title, menu flags, and either a header list or a single settings fragment. onBuildHeaders
 * and onCreate share m_arHeaders, m_nHeaders and m_nSettings, and resetSettings and
 * onActivityResult use them again to rebuild the screen after the stored values change. Export and
 * import go through a file browser started by loadActivity. Its result reaches onActivityResult,
 * which calls the static exportSettings or importSettings. Those write or read the default
 * SharedPreferences as one serialized map.
 */
package fr.melrenia.appmobilecommuns;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ActivitySettingsSwitch extends PreferenceActivity {
    private ActionBar m_actionBar = null;
    private String m_szIcon = null;
    private String m_szName = null;
    private int m_nHeaders = 0;
    private List<Header> m_arHeaders;
    boolean m_bExportSettingsMenuItem = false;
    boolean m_bImportSettingsMenuItem = false;
    boolean m_bResetSettingsMenuItem = false;
    private String m_szChosenPrefPath = "";
    private String m_szActionBarColor = "";
    private int m_nActionBarDrawableID = 0;
    private int m_nSettings = 0;
    private String m_szExportDefaultFileName = "";

    /**
     * Class names importSettings may deserialize: the map, the boxed preference values and a set
     * type. Number must be listed because reading an Integer, Long or Float also resolves its
     * superclass Number descriptor.
     */
    private static final Set<String> s_setSettingsClasses = new HashSet<String>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.String"));

//--------------------------------------------------------------------------------------------------

    private static ObjectInputStream openSettingsStream(InputStream in) throws IOException {
        // resolveClass runs for every class descriptor met in the stream, superclasses included,
        // before any instance is built. Any name outside s_setSettingsClasses throws
        // InvalidClassException. That is an IOException, so importSettings catches it and returns
        // false.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!s_setSettingsClasses.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                }
                return super.resolveClass(desc);
            }
        };
    }

//--------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // In a PreferenceActivity, super.onCreate triggers onBuildHeaders, so m_arHeaders already
        // holds the dummy headers when the extras are read below.
        super.onCreate(savedInstanceState);

        m_actionBar = this.getActionBar();
        m_actionBar.setDisplayHomeAsUpEnabled(true);

        // Start folder offered to the file browser. If canonicalising fails, the absolute path is
        // kept as is.
        m_szChosenPrefPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            m_szChosenPrefPath = (new File(m_szChosenPrefPath)).getCanonicalPath();
        }
        catch (IOException ioe) {
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt yields 0 for a missing key, so 0 means no drawable was supplied.
            m_nActionBarDrawableID = extras.getInt("ActionBarDrawableID");

            if (0 < m_nActionBarDrawableID) {
                m_actionBar.setBackgroundDrawable(getResources().getDrawable(m_nActionBarDrawableID));
            }
            //---
            m_szIcon = extras.getString("Icon");
            // The icon extra is a key into the map of bitmaps kept in UApplication; nothing
            // changes if the key or the map is absent.
            if ((null != m_szIcon && 0 < m_szIcon.length()) && (null != UApplication.s_arAppIcons)) {
                Bitmap bmBitmap = UApplication.s_arAppIcons.get(m_szIcon);
                if (null != bmBitmap) {
                    Drawable drawable = new BitmapDrawable(getResources(), bmBitmap);
                    if (null != drawable) {
                        m_actionBar.setIcon(drawable);
                    }
                }
            }
            //---
            m_szName = extras.getString("Name");
            if (null != m_szName && 0 < m_szName.length()) {
                m_actionBar.setTitle(m_szName);
            }
            //---
            m_szActionBarColor = extras.getString("ActionBarColor");
            if (null != m_szActionBarColor && 0 < m_szActionBarColor.length()) {
                try {
                    // Color.parseColor throws on an unrecognised string, and the exception is only
                    // logged. When both extras are given, this colour replaces the drawable set
                    // above.
                    m_actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(m_szActionBarColor)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //---
            m_bExportSettingsMenuItem = extras.getBoolean("ExportMenuItem");
            m_bImportSettingsMenuItem = extras.getBoolean("ImportMenuItem");
            m_bResetSettingsMenuItem = extras.getBoolean("ResetMenuItem");
            //---
            m_szExportDefaultFileName = extras.getString("ExportFileName");
            //---
            m_nHeaders = extras.getInt("Hxml");
            // With exactly one header left, it is taken to be the dummy one from onBuildHeaders
            // and removed, so real headers loaded next are not listed after it.
            if (null != m_arHeaders) {
                if (1 == m_arHeaders.size()) {
                    m_arHeaders.remove(0); // remove the "dummy" header
                }
            }
            // Header mode, where each header opens its own page, wins over single-fragment mode.
            // Rxml is read only when Hxml is 0 or missing, or when no header list was built.
            if (0 < m_nHeaders && null != m_arHeaders) {
                loadHeadersFromResource(m_nHeaders, m_arHeaders);
                setListAdapter(new UPrefsCheckBoxHeaderAdapter(this, m_arHeaders));
            }
            else { // No headers => no multiple pages for the preference activity
                m_nSettings = extras.getInt("Rxml");
                if (0 < m_nSettings) {
                    FragmentSettings fragmentSettings = new FragmentSettings();
                    fragmentSettings.setSettings(m_nSettings);

                    // The fragment is tagged with its resource id as text, for example 2131034112
                    // becomes "2131034112". resetSettings and onActivityResult rebuild that tag to
                    // find the fragment and reload it.
                    getFragmentManager().beginTransaction().replace(android.R.id.content, fragmentSettings, ""+m_nSettings).commit();
                }
            }
        }
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each item appears only when its Intent flag was true. The ids come from UApplication so
        // onOptionsItemSelected can recognise them.
        super.onCreateOptionsMenu(menu);

        if (m_bExportSettingsMenuItem) {
            menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_EXPORT, Menu.NONE, getString(R.string.menu_export_settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (m_bImportSettingsMenuItem) {
            menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_IMPORT, Menu.NONE, getString(R.string.menu_import_settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
        if (m_bResetSettingsMenuItem) {
            menu.add(Menu.NONE, UApplication.s_nID_MENU_SETTINGS_RESET, Menu.NONE, getString(R.string.menu_reset_settings)).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }

        return true;
    }

//--------------------------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();

        // In single-fragment mode the list adapter is not a UPrefsCheckBoxHeaderAdapter, so
        // nothing is forwarded.
        if (getListAdapter() instanceof UPrefsCheckBoxHeaderAdapter) {
            ((UPrefsCheckBoxHeaderAdapter) getListAdapter()).resume();
        }
    }

//--------------------------------------------------------------------------------------------------

    @Override
    protected void onPause() {
        super.onPause();

        if (getListAdapter() instanceof UPrefsCheckBoxHeaderAdapter) {
            ((UPrefsCheckBoxHeaderAdapter) getListAdapter()).pause();
        }
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public void onBuildHeaders(List<Header> target) {
        // The framework owns target. Keeping the same reference lets later reloads fill the list
        // the activity displays.
        loadHeadersFromResource(R.xml.dummy_headers, target); // load dummy headers, then (maybe) loaded from Extra Intent after
        m_arHeaders = target;
    }

//--------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRes = true;
        int nId = item.getItemId();

        // The home (up) arrow closes the screen instead of navigating to a parent.
        if (android.R.id.home == nId) {
            finish();
        }
        else if (R.id.menu_export_settings == nId || UApplication.s_nID_MENU_SETTINGS_EXPORT == nId) {
            exportSettings();
        }
        else if (R.id.menu_import_settings == nId || UApplication.s_nID_MENU_SETTINGS_IMPORT == nId) {
            importSettings();
        }
        else if (R.id.menu_reset_settings == nId || UApplication.s_nID_MENU_SETTINGS_RESET == nId) {
            resetSettings();
        }
        else {
            bRes = super.onOptionsItemSelected(item);
        }

        return bRes;
    }

//--------------------------------------------------------------------------------------------------

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three fragment classes may be created from headers; any other name is refused.
        return FragmentSettings.class.getName().equals(fragmentName) || FragmentSettingsSwitch.class.getName().equals(fragmentName) || FragmentSettingsCheckBox.class.getName().equals(fragmentName);
    }

//--------------------------------------------------------------------------------------------------

    public void resetSettings() {
        // Nothing is erased until the user confirms. Cancel, back and a touch outside only dismiss
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingsSwitch.this);
        builder.setTitle(getString(R.string.dialog_confirm));
        builder.setMessage(getString(R.string.dialog_confirm_reset_settings));
        builder.setCancelable(true);

        builder.setPositiveButton(getString(R.string.yes),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ActivitySettingsSwitch.this);
                    if (null != preferences) {
                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                        if (null != preferencesEditor) {
                            // clear followed by commit removes every key in the default
                            // preferences synchronously before the screen is rebuilt.
                            preferencesEditor.clear();
                            preferencesEditor.commit();

                            Toast.makeText(ActivitySettingsSwitch.this, getString(R.string.toast_settings_reset), Toast.LENGTH_SHORT).show();

                            if (null != m_arHeaders && 0 < m_arHeaders.size()) {
                                // The list is emptied first because loadHeadersFromResource
                                // appends, so reloading without this would show each header twice.
                                m_arHeaders.clear(); // first remove all the old headers
                            }
                            if (0 < m_nHeaders) {
                                loadHeadersFromResource(m_nHeaders, m_arHeaders);
                                setListAdapter(new UPrefsCheckBoxHeaderAdapter(ActivitySettingsSwitch.this, m_arHeaders));
                            }
                            else { // No headers => no multiple pages for the preference activity
                                if (0 < m_nSettings) {
                                    // Without headers, the single fragment is found by its numeric
                                    // tag and told to reread the now empty preferences.
                                    Fragment fragment = getFragmentManager().findFragmentByTag(""+m_nSettings);
                                    if (null != fragment && fragment instanceof FragmentSettings) {
                                        FragmentSettings fragmentSettings = (FragmentSettings)fragment;
                                        fragmentSettings.reloadSettings();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        );

        builder.setNegativeButton(getString(R.string.cancel),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }
        );

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }

//--------------------------------------------------------------------------------------------------

    private void loadActivity(int nActivityType, int nID) {
        // The request code equals nActivityType, so onActivityResult can match the reply. nID is
        // passed as "Type" and comes back unchanged: 1 means export and 0 means import.
        switch (nActivityType) {
            //---
            case UApplication.s_nDIR_ACTIVITY_ID: // file browser
                Class<?> c = ActivityFileBrowser.class;
                Bundle b = new Bundle();
                b.putInt("Type", nID);
                b.putString("Path", m_szChosenPrefPath);
                switch (nID) {
                    case 1: // export
                        // Only export gets a suggested file name. Import picks an existing file.
                        b.putString("Name", m_szExportDefaultFileName);
                        break;

                    default:
                        break;
                }
                // The browser is given the same action bar colour so it looks like this screen.
                b.putString("ActionBarColor", m_szActionBarColor);
                Intent i = new Intent(this, c);
                i.putExtras(b);
                if (null != i) {
                    startActivityForResult(i, nActivityType);
                }
                break;
            //---
            default:
                break;
        }
    }

//--------------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bundle extras = null;
        if (null != data) {
            extras = data.getExtras();
        }

        switch (requestCode) {
            case UApplication.s_nDIR_ACTIVITY_ID: // file browser
                if (null != extras) {
                    int nType = extras.getInt("Type");
                    // The returned path names the chosen file, and file is built from it before
                    // trimming. The trimmed folder is then remembered for the next browse. For
                    // example, "/sdcard/backup/app.cfg" gives "/sdcard/backup".
                    m_szChosenPrefPath = extras.getString("Path");
                    final File file = new File(m_szChosenPrefPath);

                    if (null != m_szChosenPrefPath && 0 < m_szChosenPrefPath.length()) { // if the return path is a file, split it and get only the dir path
                        int nPos = m_szChosenPrefPath.lastIndexOf("/");
                        if (-1 < nPos) { m_szChosenPrefPath = m_szChosenPrefPath.substring(0, nPos); }
                    }

                    switch (nType) {
                        case 0: // Import settings from an external file
                            if (importSettings(file, ActivitySettingsSwitch.this)) {
                                // After a successful import, the headers or the single fragment
                                // are rebuilt the same way resetSettings does, so the screen shows
                                // the new values.
                                if (null != m_arHeaders && 0 < m_arHeaders.size()) {
                                    m_arHeaders.clear(); // first remove all the old headers
                                }
                                if (0 < m_nHeaders) {
                                    loadHeadersFromResource(m_nHeaders, m_arHeaders);
                                    setListAdapter(new UPrefsCheckBoxHeaderAdapter(ActivitySettingsSwitch.this, m_arHeaders));
                                }
                                else { // No headers => no multiple pages for the preference activity
                                    if (0 < m_nSettings) {
                                        Fragment fragment = getFragmentManager().findFragmentByTag("" + m_nSettings);
                                        if (null != fragment && fragment instanceof FragmentSettings) {
                                            FragmentSettings fragmentSettings = (FragmentSettings) fragment;
                                            fragmentSettings.reloadSettings();
                                        }
                                    }
                                }
                                Toast.makeText(ActivitySettingsSwitch.this, getString(R.string.settings_import_success), Toast.LENGTH_SHORT).show();
                            }
                            else {
                                Toast.makeText(ActivitySettingsSwitch.this, getString(R.string.settings_import_failure), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 1: // Export settings to an external file
                            if (exportSettings(file, ActivitySettingsSwitch.this)) {
                                // The URI is made before the dialog so the share button's listener
                                // can capture it as a final local.
                                final Uri f_fileUri = Uri.fromFile(file);
                                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettingsSwitch.this);
                                builder.setTitle(getString(R.string.dialog_export_title));
                                builder.setMessage(getString(R.string.dialog_export_success));

                                builder.setPositiveButton(getString(R.string.share),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) { // send...
                                            // ACTION_SEND with the file as EXTRA_STREAM and a
                                            // generic binary type lets the user pick any app that
                                            // accepts a file.
                                            Intent i = new Intent();
                                            i.setAction(Intent.ACTION_SEND);
                                            i.putExtra(Intent.EXTRA_STREAM, f_fileUri);
                                            i.setType("application/octet-stream");
                                            startActivity(Intent.createChooser(i, getResources().getText(R.string.share)));
                                        }
                                    }
                                );

                                builder.setNegativeButton(getString(R.string.close),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) { // do nothing...
                                        }
                                    }
                                );

                                AlertDialog f_alertDialog = builder.create();
                                f_alertDialog.setCanceledOnTouchOutside(true);
                                f_alertDialog.show();
                            }
                            else {
                                Toast.makeText(ActivitySettingsSwitch.this, getString(R.string.settings_export_failure), Toast.LENGTH_SHORT).show();
                            }
                            break;

                        default:
                            break;
                    }
                }
                break;

            default:
                break;
        }
    }

//--------------------------------------------------------------------------------------------------

    public void exportSettings() {
        // Opens the file browser in export mode. The writing itself happens in onActivityResult
        // once a file is chosen.
        loadActivity(UApplication.s_nDIR_ACTIVITY_ID, 1);
    }

//--------------------------------------------------------------------------------------------------

    public static boolean exportSettings(File dst, Context context) {
        boolean bRes = false;

        if (null != context && null != dst) {
            // dst must not be a folder, and its parent folder must exist and be writable.
            // Otherwise nothing is written and false is returned.
            if (!dst.isDirectory()) {
                File dir = dst.getParentFile();
                if (null != dir && dir.isDirectory() && dir.canWrite()) {
                    ObjectOutputStream objectOutputStream = null;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    try {
                        Map<String, ?> prefs = preferences.getAll();
                        // The password key is dropped before writing so the saved file never
                        // contains it.
                        prefs.remove("pref_password"); // never export the password
                        objectOutputStream = new ObjectOutputStream(new FileOutputStream(dst));
                        objectOutputStream.writeObject(prefs);
                        // true only after writeObject completes. Any IOException leaves false,
                        // although a partial file may remain on disk.
                        bRes = true;
                    }
                    catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    finally {
                        if (null != objectOutputStream) {
                            try {
                                // Flushing and closing in finally releases the file even when
                                // writeObject fails part way.
                                objectOutputStream.flush();
                                objectOutputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        return bRes;
    }

//--------------------------------------------------------------------------------------------------

    public void importSettings() {
        // Opens the file browser in import mode. The reading happens in onActivityResult.
        loadActivity(UApplication.s_nDIR_ACTIVITY_ID, 0);
    }

//--------------------------------------------------------------------------------------------------

    public static boolean importSettings(File src, Context context) {
        boolean bRes = false;

        if (null != context && null != src) {
            // The source must be an existing, readable, non-folder file. Otherwise the preferences
            // are left untouched and false is returned.
            if (src.exists() && !src.isDirectory() && src.canRead()) {
                ObjectInputStream objectInputStream = null;
                FileInputStream fileInputStream = null;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                try {
                    fileInputStream = new FileInputStream(src);
                    objectInputStream = openSettingsStream(fileInputStream);
                    SharedPreferences.Editor prefEdit = preferences.edit();
                    // clear is only staged in the editor, so the imported map replaces every
                    // stored key once commit runs. If reading fails before commit, the old
                    // preferences stay as they were.
                    prefEdit.clear();
                    //---
                    @SuppressWarnings("unchecked")
                    Map<String, ?> entries = (Map<String, ?>) objectInputStream.readObject();
                    // Each value is stored with the putter that matches its boxed type. Values of
                    // any other type, such as a string set, are skipped, so those keys end up
                    // removed by the clear above.
                    for (Map.Entry<String, ?> entry : entries.entrySet()) {
                        Object v = entry.getValue();
                        String key = entry.getKey();
                        if (v instanceof Boolean) {
                            prefEdit.putBoolean(key, (Boolean)v);
                        }
                        else if (v instanceof Float) {
                            prefEdit.putFloat(key, (Float)v);
                        }
                        else if (v instanceof Integer) {
                            prefEdit.putInt(key, (Integer)v);
                        }
                        else if (v instanceof Long) {
                            prefEdit.putLong(key, (Long)v);
                        }
                        else if (v instanceof String) {
                            prefEdit.putString(key, (String)v);
                        }
                    }
                    // Applied synchronously, so callers that reload the screen right after see the
                    // new values.
                    prefEdit.commit();
                    //---
                    bRes = true;
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                finally {
                    // Closing the object stream also closes the file stream it wraps.
                    if (null != objectInputStream) {
                        try {
                            objectInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Not a settings file: the object stream was never made, the file is closed alone
                    else if (null != fileInputStream) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return bRes;
    }

//--------------------------------------------------------------------------------------------------
}
