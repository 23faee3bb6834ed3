/*
 * Runs a sign-in screen whose endpoints, query template, salt, hash type and look all come from
 * the launching intent's extras, and which can store the user name, an encrypted password and a
 * mail address in shared preferences. A sign-in attempt validates both fields, persists the
 * checkbox choices, then runs one HTTP request on a UPausableThread held in m_thread. The reply
 * body is read as an integer: 0 means bad credentials, 1 means success (optionally followed by a
 * second request to a list URL carrying the session cookie), and anything else shows a
 * connection-error dialog. Worker results reach the UI through the *ThreadSafe methods, which post
 * to the UI thread only while m_thread is non-null; clearing m_thread is how cancelling, back and
 * destroy drop a pending reply. A menu item posts the user name and a mail address to a
 * lost-password URL on the same thread field.
 */
package fr.melrenia.appmobilecommuns;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityLogin extends Activity
{

    // UI references.
    private EditText m_usernameEditText;
    private EditText m_passwordEditText;
    private Button m_connectionButton;
    private Button m_createUserButton;

    /**
     * Its checked state is written to "SAVECONN" on every click and decides in doLogin whether the
     * user name and encrypted password are kept or overwritten with empty strings.
     */
    private CheckBox m_saveconnCheckBox;
    /**
     * Enabled only while the save checkbox is checked; its state is written to
     * "pref_connection_auto" and, together with "SAVECONN" and m_bAuto, decides silent sign-in at
     * start.
     */
    private CheckBox m_autoconnCheckBox;
    /**
     * Toggles the password field between hidden and visible text input types.
     */
    private CheckBox m_showpassCheckBox;

    // Values for user name, password and mail address at the time of the login attempt
    private String m_szUser;
    /**
     * Plain password as typed; the salt is appended only to the copy used to build the request, so
     * this value stays unsalted for storage.
     */
    private String m_szPass;
    /**
     * Address sent with a lost-password request, persisted under "MAILADDR" and used to prefill
     * the reset dialog.
     */
    private String m_szMail;

    private ActionBar m_actionBar = null;
    /**
     * Inflated once and kept so onConfigurationChanged can set the same view tree again, keeping
     * typed text and listeners.
     */
    private View m_loginView = null;
    /**
     * Sign-in URL; when m_szData is non-empty, "?" plus that template is appended and the whole
     * string is then used as a String.format pattern.
     */
    private String m_szLink = "";
    /**
     * Optional second URL fetched after a reply of 1; its body becomes m_szXML. Empty or null
     * means sign-in ends after the first request.
     */
    private String m_szList = "";
    /**
     * Query template with two %s slots for user name and password; empty or null switches to
     * posting a form body instead.
     */
    private String m_szData = "";
    /**
     * Appended to the password before it is hashed or sent, for both request styles.
     */
    private String m_szSalt = "";
    /**
     * Lost-password URL; the menu item is visible only when it is non-empty.
     */
    private String m_szLost = "";
    private SharedPreferences m_sharedPreferences = null;
    /**
     * Shared between the worker thread and cancelTask, and reassigned for the list and
     * lost-password requests, so a disconnect from the UI thread aborts whichever request is
     * current.
     */
    private HttpURLConnection m_connection = null;
    /**
     * Returned as the "Link" extra on success; it keeps this default when no list URL is
     * configured.
     */
    private String m_szXML = "<ROOT></ROOT>";
    /**
     * Non-null while a request is pending; attemptLogin ignores calls while it is set, and every
     * result callback acts only while it is set.
     */
    private UPausableThread m_thread = null;
    /**
     * From extra "Auto"; when false the auto-connect checkbox stays hidden and silent sign-in at
     * start never happens.
     */
    private boolean m_bAuto = true;
    /**
     * Passed to setDoOutput for the sign-in, list and lost-password requests.
     */
    private boolean m_bPOST = true;
    private MenuItem m_lostPwdItem = null;
    /**
     * Set-Cookie header of the sign-in reply; sent as the Cookie header of the list request and
     * returned as the "Cook" extra, null when the reply had none.
     */
    private String m_szCookie = null;
    /**
     * From extra "Test"; selects the "MVSPrefsFile" preferences and, when no hash type is given,
     * MD5-hashes the password.
     */
    private boolean m_bTester = false;
    /**
     * "MD5"/"md5" or "SHA1"/"sha1" selects that hash of the salted password; any other non-empty
     * value, such as "Md5", sends it unhashed.
     */
    private String m_szType = "";
    /**
     * Account-creation URL; the button is shown and enabled only when it is non-empty, and a click
     * opens it only if it matches Patterns.WEB_URL.
     */
    private String m_szCrea = "";
    /**
     * When true, the OK button of the connection-error dialog finishes the activity instead of
     * bringing the form back.
     */
    private boolean m_bExitOnAutoConnectionFailure = false;

    // UI references.
    private View m_loginFormView;
    /**
     * Progress panel faded in by showProgress(true) while the form fades out.
     */
    private View m_loginStatusView;
    private TextView m_loginStatusMessageView;

    /**
     * Reads the intent extras, loads any saved credentials, wires every control and then either
     * starts a silent sign-in or shows the form with the keyboard on the user name. The controls
     * must exist before the end, since both branches call methods that touch them.
     */
    @Override
    protected void onCreate(Bundle a_savedInstanceState)
    {
        super.onCreate(a_savedInstanceState);
        // Stays true only when there are no extras at all; with extras, getBoolean("Show")
        // defaults to false, so a missing key allows silent sign-in.
        boolean bShow = true;
        String szName = "";
        m_loginView = View.inflate(this, R.layout.activity_login, null);
        setContentView(m_loginView);

        // Setup the window
        m_actionBar = this.getActionBar();

        // Set up the activity.
        // Get the intent Extra data and set parms accordingly
        Bundle l_Extras = this.getIntent().getExtras();
        if(l_Extras != null)
        {
            // Absent keys return null and replace the "" defaults, which is why every later read
            // of these strings checks for null first.
            m_szLink = l_Extras.getString("Link");
            m_szList = l_Extras.getString("List");
            m_szLost = l_Extras.getString("Lost");
            m_szData = l_Extras.getString("Data");
            m_szSalt = l_Extras.getString("Salt");
            m_bAuto = l_Extras.getBoolean("Auto", m_bAuto);
            m_bPOST = l_Extras.getBoolean("POST", m_bPOST);
            bShow = l_Extras.getBoolean("Show");
            szName = l_Extras.getString("Name");
            m_bTester = l_Extras.getBoolean("Test", m_bTester);
            m_szType = l_Extras.getString("Type");
            m_szCrea = l_Extras.getString("Crea");
            m_bExitOnAutoConnectionFailure = l_Extras.getBoolean("Exit", m_bExitOnAutoConnectionFailure);
            // Title and icon change only when a non-empty name is supplied; the icon also needs
            // the "Icon" key to be found in UApplication.s_arAppIcons.
            if((szName != null) && (szName.length() > 0))
            {
                setTitle(szName);
                if(UApplication.s_arAppIcons != null)
                {
                    String szIcon = l_Extras.getString("Icon");
                    if((szIcon != null) && (szIcon.length() > 0))
                    {
                        Bitmap bmBitmap = UApplication.s_arAppIcons.get(szIcon);
                        if(bmBitmap != null)
                        {
                            Drawable drawable = new BitmapDrawable(getResources(), bmBitmap);
                            if(drawable != null)
                            {
                                ActionBar actionBar = getActionBar();
                                actionBar.setIcon(drawable);
                            }
                        }
                    }
                }
            }
            // The up arrow appears only when "Home" is true; pressing it finishes without setting
            // a result.
            boolean bBack = l_Extras.getBoolean("Home", false);
            m_actionBar.setDisplayHomeAsUpEnabled(bBack);

            // getInt returns 0 for a missing key, so only a positive resource ID replaces the
            // action bar background.
            int nActionBarDrawableID = l_Extras.getInt("ActionBarDrawableID");
            if (nActionBarDrawableID > 0)
            {
                m_actionBar.setBackgroundDrawable(getResources().getDrawable(nActionBarDrawableID));
            }
        }

        // Local flag for silent sign-in, distinct from m_bAuto, which only permits it.
        boolean bAuto = false;
        // Set up the login form.
        m_szUser = "";
        m_szPass = "";
        m_szMail = "";
        boolean bSave = false;
        // Both preference stores hold the same keys; which one is read and written depends only on
        // the "Test" extra.
        if(m_bTester) m_sharedPreferences = getSharedPreferences("MVSPrefsFile", Context.MODE_PRIVATE);
        else
            m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if(m_sharedPreferences != null)
        {
            bSave = m_sharedPreferences.getBoolean("SAVECONN", false);
            // Credentials are loaded only when saving was on at the last attempt; otherwise the
            // fields start empty.
            if(bSave)
            {
                m_szUser = m_sharedPreferences.getString("USERNAME", "");
                String szData = m_sharedPreferences.getString("8BITDATA", "");
                try
                {
                    // If decryption throws, m_szPass stays "", so the password field shows empty
                    // and the connect button starts disabled.
                    m_szPass = UReversibleEncryption.decryptAES(getString(R.string.hexa_values), szData);
                }
                catch(Exception err)
                {
                    // Simply ignore
                }
                m_szMail = m_sharedPreferences.getString("MAILADDR", "");
            }
            // Example: SAVECONN true, extra Auto true (or absent, keeping the default true) and
            // pref_connection_auto true give true; any one false gives false.
            bAuto = (bSave && m_bAuto && m_sharedPreferences.getBoolean("pref_connection_auto", false));
        }
        m_usernameEditText = (EditText)findViewById(R.id.username);
        m_usernameEditText.setText(m_szUser);
        // Each of the two text watchers enables the connect button only when both fields are
        // non-empty, reading its own text from s and the other field directly.
        m_usernameEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Null checks cover changes made before the other field or the button is looked
                // up.
                String szPass = null;
                if(m_passwordEditText != null)
                    szPass = m_passwordEditText.getText().toString();
                if(m_connectionButton != null)
                    m_connectionButton.setEnabled((szPass != null) && (szPass.length() > 0) && (s != null) && (s.length() > 0));
            }
        });
        m_passwordEditText = (EditText)findViewById(R.id.password);
        m_passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView a_textView, int a_nId, KeyEvent a_Event)
            {
                // Triggered by the IME action with ID R.id.login, or by IME_NULL, which the Enter
                // key reports.
                if((a_nId == R.id.login) || (a_nId == EditorInfo.IME_NULL))
                {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // setText at the end of the saved-credential load fires this before m_connectionButton is
        // assigned, which is why the button is null-checked; the button's initial state is set
        // right after it is found.
        m_passwordEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String szUser = null;
                if(m_usernameEditText != null)
                    szUser = m_usernameEditText.getText().toString();
                if(m_connectionButton != null)
                    m_connectionButton.setEnabled((szUser != null) && (szUser.length() > 0) && (s != null) && (s.length() > 0));
            }
        });
        // Filled only when credentials were saved, matching the load above.
        if(bSave) m_passwordEditText.setText(m_szPass);

        m_saveconnCheckBox = (CheckBox)findViewById(R.id.saveconnect);
        // A click persists the save choice at once and enables or disables the auto checkbox to
        // match; stored credentials are only cleared by the next doLogin.
        m_saveconnCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(m_sharedPreferences != null)
                {
                    SharedPreferences.Editor l_Editor = m_sharedPreferences.edit();
                    if(l_Editor != null)
                    {
                        l_Editor.putBoolean("SAVECONN", m_saveconnCheckBox.isChecked());
                        l_Editor.commit();
                    }
                }
                if(m_autoconnCheckBox != null) m_autoconnCheckBox.setEnabled(m_saveconnCheckBox.isChecked());
            }
        });
        // setChecked does not fire the click listener, so restoring the state here writes nothing
        // back to the preferences.
        m_saveconnCheckBox.setChecked(bSave);

        m_autoconnCheckBox = (CheckBox)findViewById(R.id.autoconnect);
        m_autoconnCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(m_sharedPreferences != null)
                {
                    SharedPreferences.Editor l_Editor = m_sharedPreferences.edit();
                    if(l_Editor != null)
                    {
                        boolean bAuto = m_autoconnCheckBox.isChecked();
                        l_Editor.putBoolean("pref_connection_auto", bAuto);
                        l_Editor.commit();
                    }
                }
            }
        });
        // Auto starts checked only when silent sign-in applies, and is usable only while saving is
        // on.
        m_autoconnCheckBox.setChecked(bAuto);
        m_autoconnCheckBox.setEnabled(bSave);
        // GONE rather than INVISIBLE, and setControlsVisible leaves it alone when m_bAuto is
        // false, so it never reappears.
        m_autoconnCheckBox.setVisibility(m_bAuto ? View.VISIBLE : View.GONE);

        m_showpassCheckBox = (CheckBox)findViewById(R.id.showpasswrd);
        m_showpassCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(m_passwordEditText != null)
                {
                    boolean bChecked = m_showpassCheckBox.isChecked();
                    // The selection is saved here and restored after setInputType so switching
                    // visibility keeps the cursor where it was.
                    int nS = m_passwordEditText.getSelectionStart();
                    int nE = m_passwordEditText.getSelectionEnd();
                    if(bChecked) m_passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    else
                        m_passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    m_passwordEditText.setSelection(nS, nE);
                }
            }
        });

        m_loginFormView = findViewById(R.id.login_form);
        m_loginStatusView = findViewById(R.id.login_status);
        m_loginStatusMessageView = (TextView)findViewById(R.id.login_status_message);

        m_connectionButton = (Button)findViewById(R.id.sign_in_button);
        m_connectionButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptLogin();
            }
        });
        // Same rule as the text watchers, applied once for the saved values, since setText on the
        // user name ran before its watcher was added.
        m_connectionButton.setEnabled((m_szUser != null) && (m_szUser.length() > 0) && (m_szPass != null) && (m_szPass.length() > 0));

        m_createUserButton = (Button)findViewById(R.id.newuser_button);
        // Without a creation URL no click listener is set, and the button is disabled and
        // invisible.
        boolean bCrea = ((m_szCrea != null) && (m_szCrea.length() > 0));
        if(bCrea)
        {
            m_createUserButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if((m_szCrea != null) && (m_szCrea.length() > 0))
                    {
                        // Strings that do not match the web URL pattern make the click do nothing.
                        if(Patterns.WEB_URL.matcher(m_szCrea).matches())
                        {
                            Uri uri = Uri.parse(m_szCrea);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
        m_createUserButton.setEnabled(bCrea);
        // INVISIBLE keeps the button's space in the layout so the form does not shift.
        m_createUserButton.setVisibility(bCrea ? View.VISIBLE : View.INVISIBLE);
        // Silent sign-in needs saved credentials with auto enabled and no request to show the
        // form; the keyboard stays hidden and the controls invisible while the request runs.
        // Otherwise handleFailure shows the form and focuses the user name.
        if(bAuto && !bShow)
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            setControlsVisible(false);
            attemptLogin();
        }
        else
        {
            handleFailure(m_usernameEditText);
        }
    }

    /**
     * The forgot-password item is shown only when a lost-password URL came in the extras.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu)
    {
        super.onCreateOptionsMenu(a_Menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, a_Menu);
        m_lostPwdItem = a_Menu.findItem(R.id.menu_forgot_password);
        m_lostPwdItem.setVisible((m_szLost != null) && (m_szLost.length() > 0));
        return true;
    }

    /**
     * Clearing m_thread makes the worker's later callbacks skip the UI, so nothing is posted to a
     * destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if((m_thread != null) && (m_thread.isAlive()))
        {
            m_thread.interrupt();
            m_thread = null;
        }
        super.onDestroy();
    }

    /**
     * Back with a request in flight cancels it and returns to the form; when idle it finishes with
     * RESULT_OK and an intent carrying no extras.
     */
    @Override
    public void onBackPressed()
    {
        if((m_thread != null) && (m_thread.isAlive()))
        {
            m_thread.interrupt();
            m_thread = null;
            handleFailure(m_usernameEditText);
        }
        else
            onVoidResult();
    }

    /**
     * Handles up navigation, the forgot-password dialog and the reset-data item; other items go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item)
    {
        boolean bDone;
        int nId = a_Item.getItemId();
        if(android.R.id.home == nId)
        {
            finish();
            bDone = true;
        }
        else if(R.id.menu_forgot_password == nId)
        {
            // The stored address wins over the one in memory, so the dialog shows what was last
            // saved.
            if(m_sharedPreferences != null) m_szMail = m_sharedPreferences.getString("MAILADDR", "");

            final EditText f_editText = new EditText(this);
            f_editText.setText(m_szMail);
            f_editText.selectAll();
            f_editText.requestFocus();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_connection_password_reset_title));
            builder.setMessage(getString(R.string.dialog_connection_password_reset));
            builder.setView(f_editText);
            builder.setCancelable(true);
            // The placeholder listener makes the dialog create a positive button; the real handler
            // is attached after show so an empty address keeps the dialog open instead of
            // dismissing it.
            builder.setPositiveButton(getString(R.string.dialog_connection_resetpw), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // Override listener so no quick dismiss after button press!
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    dialog.dismiss();
                }
            });
            final AlertDialog f_alertDialog = builder.create();
            f_alertDialog.setCanceledOnTouchOutside(true);
            f_alertDialog.show();
            // getButton returns the button only once the dialog is shown, so this must follow
            // show().
            f_alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Editable ed = f_editText.getText();
                    String szMail = ed.toString();
                    // An empty address reselects the field and keeps the dialog open; nothing is
                    // sent.
                    if((szMail == null) || (szMail.length() == 0))
                    {
                        f_editText.selectAll();
                        f_editText.requestFocus();
                    }
                    else
                    {
                        // The address is stored before forgotPass runs, so it prefills the next
                        // reset dialog as well.
                        m_szMail = szMail;
                        if(m_sharedPreferences != null)
                        {
                            SharedPreferences.Editor l_Editor = m_sharedPreferences.edit();
                            if(l_Editor != null)
                            {
                                l_Editor.putString("MAILADDR", szMail);
                                l_Editor.commit();
                            }
                        }
                        f_alertDialog.dismiss();
                        forgotPass();
                    }
                }
            });

            bDone = true;
        }
        else if(nId == R.id.menu_reset_data)
        {
            // clear the data
            m_szUser = "";
            m_szPass = "";
            m_szMail = "";

            // clear the editable text controls
            if(m_usernameEditText != null) m_usernameEditText.setText(m_szUser);
            if(m_passwordEditText != null) m_passwordEditText.setText(m_szPass);

            // setChecked does not fire the click listeners, so the preferences are written
            // explicitly below.
            m_saveconnCheckBox.setChecked(false);
            m_autoconnCheckBox.setChecked(false);

            // store these empty values immediately
            if(m_sharedPreferences != null)
            {
                SharedPreferences.Editor edit = m_sharedPreferences.edit();
                if(edit != null)
                {
                    edit.putString("USERNAME", "");
                    edit.putString("8BITDATA", "");
                    edit.putBoolean("SAVECONN", false);
                    edit.putBoolean("pref_connection_auto", false);
                    edit.putString("MAILADDR", "");
                    edit.commit();
                }
            }
            bDone = true;
        }
        else
            bDone = super.onOptionsItemSelected(a_Item);
        return bDone;
    }

    /**
     * Setting the same kept view again preserves typed text and listeners across the configuration
     * change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        setContentView(m_loginView);
    }

    /**
     * Brings back the form after an error or at start: hides progress, shows the controls, selects
     * the given field, and 100 ms later asks for the soft keyboard.
     */
    public void handleFailure(final EditText f_editText)
    {
        showProgress(false);
        setControlsVisible(true);
        f_editText.requestFocus();
        f_editText.selectAll();

        // The timer fires on its own thread, so the request hops to the UI thread and is then
        // posted to the field's queue to run once the focus and visibility changes above have been
        // processed.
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
                                InputMethodManager f_inputMethodManager = (InputMethodManager)ActivityLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                                f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                    }
                });
            }
        };
        long lDelay = 100L;
        // A new Timer is created for each call and runs the task once.
        Timer time = new Timer();
        time.schedule(timerTask, lDelay);
    }

    /**
     * Uses the user name field's window token, which belongs to the whole window, so the keyboard
     * is hidden whichever field has focus.
     */
    public void hideKeyboard()
    {
        if(m_usernameEditText != null)
        {
            this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    m_usernameEditText.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            InputMethodManager f_inputMethodManager = (InputMethodManager)ActivityLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                            f_inputMethodManager.hideSoftInputFromWindow(m_usernameEditText.getWindowToken(), 0);
                        }
                    });
                }
            });
        }
    }

    /**
     * INVISIBLE keeps the layout in place. The auto checkbox changes only when m_bAuto is true,
     * and the create button only when a creation URL exists, so both keep their start-up hiding
     * otherwise.
     */
    public void setControlsVisible(boolean a_bShow)
    {
        m_usernameEditText.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        m_passwordEditText.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        m_saveconnCheckBox.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        m_showpassCheckBox.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        m_connectionButton.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        if(m_bAuto) m_autoconnCheckBox.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
        if((m_szCrea != null) && (m_szCrea.length() > 0)) m_createUserButton.setVisibility(a_bShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Does nothing while a request is pending, so repeated taps or Enter presses start only one
     * request.
     */
    public void attemptLogin()
    {
        if(m_thread == null)
        {
            // Reset errors.
            m_usernameEditText.setError(null);
            m_passwordEditText.setError(null);

            // Store values at the time of the login attempt.
            m_szUser = m_usernameEditText.getText().toString();
            m_szPass = m_passwordEditText.getText().toString();

            // Both checks run even when the first fails, so both empty fields get an error;
            // handleFailure then runs twice and focus ends on the password field.
            boolean cancel = false;

            // Check for a user name.
            if(TextUtils.isEmpty(m_szUser))
            {
                m_usernameEditText.setError(getString(R.string.error_field_required));
                handleFailure(m_usernameEditText);
                cancel = true;
            }

            // Check for a password.
            if(TextUtils.isEmpty(m_szPass))
            {
                m_passwordEditText.setError(getString(R.string.error_field_required));
                handleFailure(m_passwordEditText);
                cancel = true;
            }

            if(!cancel) doLogin();
        }
    }

    /**
     * Persists the save choices, switches the screen to progress, and starts the worker that sends
     * the credentials and maps the reply to a result callback.
     */
    public void doLogin()
    {
        if(m_sharedPreferences != null)
        {
            SharedPreferences.Editor edit = m_sharedPreferences.edit();
            if(edit != null)
            {
                boolean bSave = m_saveconnCheckBox.isChecked();
                boolean bAuto = m_autoconnCheckBox.isChecked();
                // With saving off, the user name and password data are overwritten with "",
                // erasing anything stored earlier.
                edit.putString("USERNAME", bSave ? m_szUser : "");
                String szData = "";
                // try/catch here prevents an exception from preventing the login from happening
                if(bSave)
                {
                    // If encryption throws, "" is stored, so the next launch shows an empty
                    // password; the sign-in itself still proceeds.
                    try
                    {
                        szData = UReversibleEncryption.encryptAES(getString(R.string.hexa_values), m_szPass);
                    }
                    catch(Exception err)
                    {
                        // Simply ignore
                    }
                }
                edit.putString("8BITDATA", szData);
                edit.putBoolean("SAVECONN", bSave);
                edit.putBoolean("pref_connection_auto", bAuto);
                edit.commit();
            }
        }
        hideKeyboard();
        m_loginStatusMessageView.setText(R.string.login_progress_signing_in);
        setControlsVisible(false);
        showProgress(true);
        // Runs on the worker thread; it builds either a templated URL or a form body, reads the
        // reply and dispatches on its integer value.
        Runnable l_Runnable = new Runnable()
        {
            @Override
            public void run()
            {
                String szConn = m_szLink;
                // Stays -1 when the reply is not a plain integer, which falls to the default
                // branch and shows the connection-error dialog.
                int nCode = -1;

                String szPass = m_szPass;
                String szCharset = "UTF-8";

                // Example: password "abc" with salt "xyz" becomes "abcxyz" before hashing or
                // sending.
                if((m_szSalt != null) && (m_szSalt.length() > 0)) szPass += m_szSalt;

                OutputStream out = null;
                BufferedReader in = null;
                try
                {
                    if((m_szData != null) && (m_szData.length() > 0))
                    {
                        szConn += "?"+m_szData;

                        if((m_szType != null) && (m_szType.length() > 0))
                        {
                            // Type names match exactly; only these two spellings of each hash are
                            // recognised.
                            if(m_szType.equals("MD5") || m_szType.equals("md5"))
                            {
                                szConn = String.format(szConn, URLEncoder.encode(m_szUser, szCharset), URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                            }
                            else if(m_szType.equals("SHA1") || m_szType.equals("sha1"))
                            {
                                szConn = String.format(szConn, URLEncoder.encode(m_szUser, szCharset), URLEncoder.encode(UApplication.getSHA1Hash(szPass), szCharset));
                            }
                            else szConn = String.format(szConn, URLEncoder.encode(m_szUser, szCharset), URLEncoder.encode(szPass, szCharset));
                        }
                        else
                            if(m_bTester) szConn = String.format(szConn, URLEncoder.encode(m_szUser, szCharset), URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                            else
                                szConn = String.format(szConn, URLEncoder.encode(m_szUser, szCharset), URLEncoder.encode(szPass, szCharset));
                    }
                    URL url = new URL(szConn);

                    m_connection = (HttpURLConnection)url.openConnection();

                    // The sign-in, list and lost-password requests all use the same timeout for
                    // connecting and reading.
                    m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
                    m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
                    m_connection.setDoOutput(m_bPOST);
                    m_connection.setRequestProperty("Accept-Charset", szCharset);
                    m_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+szCharset);

                    // Body mode: without a template, the credentials go in a form-encoded body
                    // with fields login and mdp plus the fixed mobile and system fields.
                    if((m_szData == null) || (m_szData.length() == 0))
                    {
                        String szQuery;
                        if((m_szType != null) && (m_szType.length() > 0))
                        {
                            if(m_szType.equals("MD5") || m_szType.equals("md5"))
                            {
                                szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                        URLEncoder.encode(m_szUser, szCharset),
                                                        URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                            }
                            else if(m_szType.equals("SHA1") || m_szType.equals("sha1"))
                            {
                                szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                        URLEncoder.encode(m_szUser, szCharset),
                                                        URLEncoder.encode(UApplication.getSHA1Hash(szPass), szCharset));
                            }
                            else
                                szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                        URLEncoder.encode(m_szUser, szCharset),
                                                        URLEncoder.encode(szPass, szCharset));
                        }
                        else
                            if(m_bTester)
                                szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                        URLEncoder.encode(m_szUser, szCharset),
                                                        URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                            else
                                szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                        URLEncoder.encode(m_szUser, szCharset),
                                                        URLEncoder.encode(szPass, szCharset));
                        // Opening the output stream starts the request, so the headers above must
                        // be set before it.
                        out = m_connection.getOutputStream();
                        out.write(szQuery.getBytes(szCharset));
                        out.flush();
                    }

                    in = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));
                    String szInputLine;
                    StringBuffer strRet = new StringBuffer();
                    while((szInputLine = in.readLine()) != null)
                    {
                        if(szInputLine.length() > 0) strRet.append(szInputLine);
                    }
                    // The cookie is taken from the sign-in reply before the code is checked, so it
                    // is available for the list request and the result.
                    m_szCookie = m_connection.getHeaderField("Set-Cookie");
                    // When the request was cancelled or the activity destroyed, m_thread is null
                    // and the reply is dropped without any dialog.
                    if((m_thread != null) && (!m_thread.isInterrupted()))
                    {
                        try
                        {
                            // No trimming is done, so a reply such as " 1" fails to parse and
                            // leaves nCode at -1.
                            nCode = Integer.valueOf(strRet.toString());
                        }
                        catch(Exception err)
                        {
                            err.printStackTrace();
                        }

                        switch(nCode)
                        {
                            // 0 means the server rejected the credentials.
                            case 0:
                            {
                                onFailResultThreadSafe();
                                break;
                            }
                            case 1:
                            {
                                if((m_thread != null) && (!m_thread.isInterrupted()))
                                {
                                    String szList = null;
                                    // Without a list URL sign-in ends here and m_szXML keeps its
                                    // default; szList stays null so the block below is skipped.
                                    if((m_szList == null) || (m_szList.length() == 0))
                                    {
                                        if(m_connection != null) m_connection.disconnect();
                                        onDoneResultThreadSafe();
                                    }
                                    else
                                        szList = m_szList;
                                    if(szList != null)
                                    {
                                        try
                                        {
                                            // The sign-in answer is read: its connection goes before the list's
                                            in.close();
                                            if(out != null) out.close();
                                            m_connection.disconnect();
                                            URL l_url = new URL(szList);
                                            m_connection = (HttpURLConnection)l_url.openConnection();

                                            m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
                                            m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
                                            m_connection.setDoOutput(m_bPOST);
                                            m_connection.setRequestProperty("Accept-Charset", szCharset);

                                            // handle if session values set...
                                            m_connection.setRequestProperty("Cookie", m_szCookie);
                                            // In body mode the same credential body is posted to
                                            // the list URL; in template mode the list URL is
                                            // requested without a body.
                                            if((m_szData == null) || (m_szData.length() == 0))
                                            {
                                                m_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+szCharset);
                                                String szQuery;
                                                if((m_szType != null) && (m_szType.length() > 0))
                                                {
                                                    if(m_szType.equals("MD5") || m_szType.equals("md5"))
                                                    {
                                                        szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                                                URLEncoder.encode(m_szUser, szCharset),
                                                                                URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                                                    }
                                                    else if(m_szType.equals("SHA1") || m_szType.equals("sha1"))
                                                    {
                                                        szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                                                URLEncoder.encode(m_szUser, szCharset),
                                                                                URLEncoder.encode(UApplication.getSHA1Hash(szPass), szCharset));
                                                    }
                                                    else
                                                        szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                                                URLEncoder.encode(m_szUser, szCharset),
                                                                                URLEncoder.encode(szPass, szCharset));
                                                }
                                                else
                                                    if(m_bTester)
                                                        szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                                                URLEncoder.encode(m_szUser, szCharset),
                                                                                URLEncoder.encode(UApplication.getMd5Hash(szPass), szCharset));
                                                    else
                                                        szQuery = String.format("login=%s&mdp=%s&mobile=1&system=android",
                                                                                URLEncoder.encode(m_szUser, szCharset),
                                                                                URLEncoder.encode(szPass, szCharset));
                                                out = m_connection.getOutputStream();
                                                out.write(szQuery.getBytes(szCharset));
                                                out.flush();
                                            }
                                            in = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));
                                            szInputLine = null;
                                            strRet = new StringBuffer();
                                            while((szInputLine = in.readLine()) != null)
                                            {
                                                if(szInputLine.length() > 0) strRet.append(szInputLine);
                                            }
                                            // The whole list reply, lines joined, is what
                                            // onDoneResult returns as "Link".
                                            m_szXML = strRet.toString();
                                            onDoneResultThreadSafe();
                                            // Cleared after the done callback was posted, since
                                            // that callback posts only while m_thread is non-null.
                                            m_thread = null;
                                        }
                                        catch(Exception err)
                                        {
                                            err.printStackTrace();
                                            // Any failure while fetching the list is shown as a
                                            // connection error, not as bad credentials.
                                            onNullResultThreadSafe();
                                        }
                                        finally
                                        {
                                            if(out != null) try { out.close(); } catch(Exception err) { /* NOP */ }
                                            if(in != null) try { in.close(); } catch(Exception err) { /* NOP */ }
                                            if(m_connection != null) m_connection.disconnect();
                                        }
                                    }
                                }
                                break;
                            }
                            // Any other code, including the -1 left by an unreadable reply, shows
                            // the connection-error dialog.
                            default:
                                onNullResultThreadSafe();
                                break;
                        }
                    }
                }
                catch(Exception err)
                {
                    err.printStackTrace();
                    // Malformed URLs, encoding errors, timeouts and read errors all end here and
                    // show the connection-error dialog.
                    onNullResultThreadSafe();
                }
                finally
                {
                    // Runs after the list stage too, closing the streams and connection whichever
                    // request they belong to.
                    if(out != null) try { out.close(); } catch(Exception err) { /* NOP */ }
                    if(in != null) try { in.close(); } catch(Exception err) { /* NOP */ }
                    if(m_connection != null) m_connection.disconnect();
                }
            }
        };

        // m_thread is assigned before start so the runnable's checks see it non-null from the
        // first step.
        m_thread = new UPausableThread(null, l_Runnable);
        m_thread.start();
    }

    /**
     * Disconnecting first ends a blocked read in the worker; clearing m_thread then makes its
     * callbacks skip the UI, and the form is shown again only when a worker was alive.
     */
    public void cancelTask()
    {
        if(m_connection != null) m_connection.disconnect();
        if((m_thread != null) && (m_thread.isAlive()))
        {
            m_thread.interrupt();
            m_thread = null;
            handleFailure(m_usernameEditText);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean a_bShow)
    {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            // Both views are made VISIBLE before fading so the fade can be seen; the end listeners
            // then set the final GONE or VISIBLE state. Showing fades the status to 1 and the form
            // to 0, hiding does the reverse.
            int nShortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            m_loginStatusView.setVisibility(View.VISIBLE);
            m_loginStatusView.animate().setDuration(nShortAnimTime).alpha(a_bShow ? 1 : 0).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    m_loginStatusView.setVisibility(a_bShow ? View.VISIBLE : View.GONE);
                }
            });
            m_loginFormView.setVisibility(View.VISIBLE);
            m_loginFormView.animate().setDuration(nShortAnimTime).alpha(a_bShow ? 0 : 1).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    m_loginFormView.setVisibility(a_bShow ? View.GONE : View.VISIBLE);
                }
            });
        }
        else
        {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            m_loginStatusView.setVisibility(a_bShow ? View.VISIBLE : View.GONE);
            m_loginFormView.setVisibility(a_bShow ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Posts only while a request is still registered; onNullResult checks again on the UI thread
     * because a cancel can run between the two.
     */
    public void onNullResultThreadSafe()
    {
        if(m_thread != null) runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onNullResult();
            }
        });
    }

    /**
     * Clears m_thread so a new attempt is accepted and shows a non-cancelable connection-error
     * dialog. The controls stay invisible until OK reaches handleFailure, unless the exit flag
     * makes OK finish, which leaves the default RESULT_CANCELED.
     */
    public void onNullResult()
    {
        if(m_thread != null)
        {
            m_thread = null;
            showProgress(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(getString(R.string.no_connection));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    if(m_bExitOnAutoConnectionFailure)
                    {
                        finish();
                    }
                    else handleFailure(m_usernameEditText);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Same guard as onNullResultThreadSafe, for a reply of 0.
     */
    public void onFailResultThreadSafe()
    {
        if(m_thread != null) runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onFailResult();
            }
        });
    }

    /**
     * Clears m_thread and shows a non-cancelable invalid-credentials dialog whose OK brings the
     * form back focused on the user name.
     */
    public void onFailResult()
    {
        if(m_thread != null)
        {
            m_thread = null;
            showProgress(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage(getString(R.string.error_invalid_username_or_password));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.dismiss();
                    handleFailure(m_usernameEditText);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Same guard as the other thread-safe callbacks, leading to onVoidResult.
     */
    public void onVoidResultThreadSafe()
    {
        if(m_thread != null) runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onVoidResult();
            }
        });
    }

    /**
     * Finishes with RESULT_OK and no extras; unlike the other results it runs whether or not a
     * request is pending.
     */
    public void onVoidResult()
    {
        m_thread = null;
        showProgress(false);
        Intent l_Return = new Intent();
        setResult(Activity.RESULT_OK, l_Return);
        finish();
    }

    public void onDoneResultThreadSafe()
    {
        if(m_thread != null) runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                onDoneResult();
            }
        });
    }

    /**
     * Success result: "Link" carries the list reply or the default XML, "User" the user name used,
     * and "Cook" the cookie, which can be null.
     */
    public void onDoneResult()
    {
        m_thread = null;
        showProgress(false);
        // Prepare data intent
        Bundle l_Extras = new Bundle();
        l_Extras.putString("Link", m_szXML);
        l_Extras.putString("User", m_szUser);
        l_Extras.putString("Cook", m_szCookie);
        Intent l_Return = new Intent();
        l_Return.putExtras(l_Extras);
        setResult(Activity.RESULT_OK, l_Return);
        finish();
    }

    /**
     * Cancels any sign-in, then posts the on-screen user name and m_szMail to the lost-password
     * URL on a new worker; whatever the reply, the form is restored afterwards.
     */
    public void forgotPass()
    {
        cancelTask();
        // The reset is for the user name on screen, typed with or without a sign-in attempt
        m_szUser = m_usernameEditText.getText().toString();
        if(m_szLost != null && m_szLost.length() != 0)
        {
            // Only the progress view is shown here; the controls keep their current visibility
            // while the form fades out.
            showProgress(true);

            Runnable l_Runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    String szConn = m_szLost;
                    if(szConn != null && szConn.length() != 0)
                    {
                        // Drops any connection left from an earlier request before m_connection is
                        // reassigned.
                        if(m_connection != null) m_connection.disconnect();
                        OutputStream out = null;
                        BufferedReader in = null;
                        String szCharset = "UTF-8";
                        Integer nCode = -1;

                        try
                        {
                            URL url = new URL(szConn);
                            m_connection = (HttpURLConnection)url.openConnection();

                            m_connection.setConnectTimeout(UApplication.s_nNETWORK_TIMEOUT);
                            m_connection.setReadTimeout(UApplication.s_nNETWORK_TIMEOUT);
                            m_connection.setDoOutput(m_bPOST);
                            m_connection.setRequestProperty("Accept-Charset", szCharset);
                            m_connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset="+szCharset);
                            // Always sent as a form body, with fields login and mail plus the
                            // fixed mobile and system fields.
                            String szQuery = String.format("login=%s&mail=%s&mobile=1&system=android",
                                                           URLEncoder.encode(m_szUser, szCharset),
                                                           URLEncoder.encode(m_szMail, szCharset));
                            out = m_connection.getOutputStream();
                            out.write(szQuery.getBytes(szCharset));
                            out.flush();

                            in = new BufferedReader(new InputStreamReader(m_connection.getInputStream()));
                            String szInputLine;
                            StringBuffer strRet = new StringBuffer();
                            while((szInputLine = in.readLine()) != null)
                            {
                                if(szInputLine.length() > 0) strRet.append(szInputLine);
                            }
                            try
                            {
                                nCode = Integer.valueOf(strRet.toString());
                            }
                            catch(Exception err1)
                            {
                                err1.printStackTrace();
                            }

                            // The switch has only a default branch, so every reply value,
                            // including -1, leads to the same restore below.
                            switch(nCode)
                            {
                                default:
                                    break;
                            }
                        }
                        catch(Exception err)
                        {
                            err.printStackTrace();
                        }
                        finally
                        {
                            if(out != null) try { out.close(); } catch(Exception err) { /* NOP */ }
                            if(in != null) try { in.close(); } catch(Exception err) { /* NOP */ }
                            if(m_connection != null) m_connection.disconnect();
                        }

                        // Cleared before the form is restored so attemptLogin accepts a new
                        // attempt; this runs after success and after caught errors alike.
                        m_thread = null;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                handleFailure(m_usernameEditText);
                            }
                        });
                    }
                }
            };
            // Uses the same m_thread field as sign-in, so attemptLogin is ignored until this
            // request ends.
            m_thread = new UPausableThread(null, l_Runnable);
            m_thread.start();
        }
    }
}
