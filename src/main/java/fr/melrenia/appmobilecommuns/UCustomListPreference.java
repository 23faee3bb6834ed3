/*
 * Offers a list preference in which one configured entry, the custom index, opens a second dialog
 * where the user types a formula. The constructor reads the custom index and control name from XML
 * attributes and loads the formula stored under "pref_<control>_formula". onPrepareDialogBuilder
 * then registers a change listener. When the custom entry is chosen, that listener shows the
 * formula editor, test-evaluates the text with UCalculator and, on success, saves it and shows it
 * through setSummary. Percent signs are kept doubled in storage and in the summary, and shown
 * single in the editor.
 */
package fr.melrenia.appmobilecommuns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class UCustomListPreference extends ListPreference {

    /**
     * Context used to build dialogs, toasts and the input method service; the keyboard is only
     * raised automatically when it is an Activity.
     */
    private Context m_context;
    /**
     * Integer entry value that triggers the formula editor; the attribute default of -1 disables
     * it.
     */
    private int m_nCustomIndex = -1;
    /**
     * Integer form of the selected entry value, or -1 when a new value is not numeric.
     */
    private int m_nCurrentIndex = -1;

    private Preference.OnPreferenceChangeListener mListener = null;
    /**
     * Formula text, holding single or doubled percent signs depending on where it was last set;
     * setSummary doubles them before use.
     */
    private String m_szFormula = "";
    /**
     * Name from the controlItem attribute, used only to build the key "pref_<control>_formula".
     */
    private String m_szControl = "";
    private SharedPreferences m_sharedPreferences = null;

    public UCustomListPreference (Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;

        // recycle in the finally block returns the TypedArray even if reading an attribute throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.UCustomListPreference, 0, 0);
        try {
            // Extract UCustomListPreference specific attributes
            m_nCustomIndex = a.getInteger(R.styleable.UCustomListPreference_customIndex, -1);
            m_szControl = a.getString(R.styleable.UCustomListPreference_controlItem);
        } finally {
            a.recycle();
        }

        m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_context);
        if (null != m_sharedPreferences) {
            m_szFormula = m_sharedPreferences.getString("pref_" + m_szControl + "_formula", "");
            // A stored "%%" is turned into "%" in memory only, while a stored single "%" is
            // rewritten doubled on disk, so later loads take the first branch; for example a
            // stored "50%" becomes "50%%" in storage and stays "50%" here.
            if (m_szFormula.contains("%%")) {
                m_szFormula = m_szFormula.replace("%%", "%");
            } else if (m_szFormula.contains("%")) {
                String szFormula = m_szFormula.replace("%", "%%");
                SharedPreferences.Editor editor = m_sharedPreferences.edit();
                editor.putString("pref_" + m_szControl + "_formula", szFormula);
                editor.commit();
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // A null or non-numeric value makes parseInt throw, which leaves the previous index
        // unchanged.
        String szValue = getValue();
        try {
            m_nCurrentIndex = Integer.parseInt(szValue);
        } catch (NumberFormatException e) {
        }

        // A new listener is created and registered each time the dialog is prepared, replacing the
        // earlier one; it always returns true, so the chosen value is stored whatever happens in
        // the formula dialog.
        mListener = new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                final String szValue = (String) newValue;
                try {
                    m_nCurrentIndex = Integer.parseInt(szValue);
                } catch (NumberFormatException e) {
                    m_nCurrentIndex = -1;
                }
                if ((-1 < m_nCustomIndex) && (m_nCustomIndex == m_nCurrentIndex)) { // il y a une formule à configurer

                    AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                    builder.setTitle(m_context.getString(R.string.dialog_formula_title));

                    LinearLayout layout = new LinearLayout(m_context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    TextView f_textView = new TextView(m_context);
                    f_textView.setText(m_context.getString(R.string.dialog_formula_explanation));
                    layout.addView(f_textView);

                    final EditText f_editText = new EditText(m_context);
                    f_editText.setSingleLine(true);
                    // The editor shows single percent signs; they are doubled again when the
                    // formula is saved.
                    String szFormula = m_szFormula.replace("%%", "%");
                    f_editText.setText(szFormula);
                    f_editText.requestFocus();
                    f_editText.selectAll();
                    layout.addView(f_editText);

                    // The keyboard is requested 100 ms later from a Timer thread, moved to the UI
                    // thread and posted to the field, so it runs once the dialog view exists.
                    if (m_context instanceof Activity) {

                        final Activity f_activity = (Activity) m_context;
                        final Timer time = new Timer();
                        TimerTask timerTask = new TimerTask() {
                            @Override
                            public void run() {
                                time.cancel(); // its only task: the timer's thread ends after it
                                f_activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        f_editText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                InputMethodManager f_inputMethodManager = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                                f_inputMethodManager.showSoftInput(f_editText, InputMethodManager.SHOW_IMPLICIT);
                                            }
                                        });
                                    }
                                });
                            }
                        };
                        long lDelay = 100;
                        time.schedule(timerTask, lDelay);
                    }

                    builder.setView(layout);
                    builder.setCancelable(true);
                    // These empty handlers only make the dialog create its buttons; the positive
                    // button's real handler is attached after show().
                    builder.setPositiveButton(m_context.getString(R.string.apply), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.setNegativeButton(m_context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                        }
                    });
                    AlertDialog f_alertDialog = builder.create();
                    f_alertDialog.setCanceledOnTouchOutside(true);
                    f_alertDialog.show();
                    // getButton returns the button only after show(); a View listener set here
                    // replaces the dialog's own click handling, so the dialog stays open when
                    // validation fails and closes only through the explicit dismiss().
                    Button b = f_alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String szEquation = f_editText.getText().toString();
                            // Empty input does nothing and keeps the dialog open.
                            if ((null != szEquation) && (0 != szEquation.length())) {
                                String szEnteredEquation = szEquation;
                                try {
                                    // Builds a test expression: #TC# becomes (10), everything from
                                    // the last "##" and then from the last ";" is cut off, and x
                                    // becomes (3); for example "2*x;#TC#" becomes "2*x;(10)", then
                                    // "2*x", then "2*(3)".
                                    szEquation = szEquation.replaceAll("#TC#", "(10)");
                                    int nPos = szEquation.lastIndexOf("##");
                                    if (-1 < nPos) {
                                        szEquation = szEquation.substring(0, nPos);
                                    }
                                    nPos = szEquation.lastIndexOf(";");
                                    if (-1 < nPos) {
                                        szEquation = szEquation.substring(0, nPos);
                                    }

                                    szEquation = szEquation.replaceAll("x", "(3)"); // valeur d'exemple pour tester la syntaxe

                                    // Only the syntax is checked; the result of the evaluation is
                                    // discarded.
                                    UCalculator calculator = new UCalculator(m_context, szEquation);
                                    calculator.evaluateEquation();
                                } catch (UCalculator.USyntaxException ue) {
                                    String szText = ue.getMessage();
                                    Toast.makeText(m_context, szText, Toast.LENGTH_SHORT).show();

                                    if (null != f_editText) {
                                        int nPosition = ue.getPosition();
                                        f_editText.requestFocus();
                                        // A position of 0 or less leaves the selection unchanged.
                                        if (0 < nPosition) {
                                            // Each x turned into (3) before the reported position
                                            // adds two characters, so each one shifts it back by 2.
                                            int nPos = szEnteredEquation.indexOf('x');
                                            // Example: the entered "x+x+)" is tested as
                                            // "(3)+(3)+)"; if position 9 is reported, the loop
                                            // lowers it to 7 and then to 5 for the two x before
                                            // it, selecting characters 4 to 5, the ")" in the
                                            // entered text.
                                            while ((-1 < nPos) && (nPos + 1 < nPosition)) {
                                                nPosition -= 2; // le x remplacé par (3) décale la position de 2 caractères
                                                nPos = szEnteredEquation.indexOf('x', nPos + 1);
                                            }
                                            f_editText.setSelection(nPosition - 1, nPosition);
                                        }
                                    }
                                    return;
                                } catch (Exception e) {
                                    // Any other exception shows the generic invalid-equation text
                                    // plus the exception message when there is one, and keeps the
                                    // dialog open.
                                    String szText = m_context.getString(R.string.equation_invalid);
                                    String szPlus = e.getMessage();
                                    if ((null != szPlus) && (0 < szPlus.length())) {
                                        szText += "\n" + szPlus;
                                    }
                                    Toast.makeText(m_context, szText, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                f_alertDialog.dismiss();

                                // The raw editor text is stored, not the test expression; single
                                // percent signs are doubled unless the text already contains "%%".
                                m_szFormula = f_editText.getText().toString();
                                if ((!m_szFormula.contains("%%")) && (m_szFormula.contains("%"))) {
                                    m_szFormula = m_szFormula.replace("%", "%%");
                                }
                                if (null != m_sharedPreferences) {
                                    SharedPreferences.Editor editor = m_sharedPreferences.edit();
                                    editor.putString("pref_" + m_szControl + "_formula", m_szFormula);
                                    editor.commit();
                                }
                                // Shows the formula instead of the entry label.
                                setSummary(m_szFormula);
                            }
                        }
                    });
                } else {
                    // Choosing any other entry clears the formula in memory, so the next
                    // setSummary shows the summary it is given; the stored preference is not
                    // touched.
                    if ((null != m_szFormula) && (0 < m_szFormula.length())) {
                        m_szFormula = "";
                    }
                }
                return true;
            }

        };
        setOnPreferenceChangeListener(mListener);
    }

    @Override
    public void setSummary(CharSequence summary) {
        // A non-empty formula always replaces the summary that was passed in; ListPreference
        // passes its summary through String.format, so a lone % must be doubled to appear
        // literally.
        if ((null != m_szFormula) && (0 < m_szFormula.length())) {
            if ((!m_szFormula.contains("%%")) && (m_szFormula.contains("%"))) {
                m_szFormula = m_szFormula.replace("%", "%%");
            }
            super.setSummary(m_szFormula);
        } else {
            super.setSummary(summary);
        }
    }

}
