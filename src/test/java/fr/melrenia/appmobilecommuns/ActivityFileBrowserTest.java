/*
 * Robolectric tests of ActivityFileBrowser, started the way a caller starts it, with the extras
 * Type, Path and Name. Each test makes folders and files under the external storage directory,
 * then drives the browser through its menu items, list clicks, dialogs and select button. The
 * helpers path and names read the path view and the list rows only after UHost.idle. The save test
 * checks sorting, the hidden-file toggle, moving between folders, making a folder, and the
 * confirmation asked before an existing file is chosen; the folder test checks that only folders
 * are listed and that the current folder is returned.
 */
package fr.melrenia.appmobilecommuns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UHost;

@RunWith(RobolectricTestRunner.class)
public class ActivityFileBrowserTest
{
	@Test
	public void saveModeBrowsesMakesFoldersAndAsksBeforeOverwriting() throws Exception
	{
		// Canonical, so that the string comparisons with the path view hold even when the storage
		// path holds a link or relative part.
		File home = Environment.getExternalStorageDirectory().getCanonicalFile();
		File dir = new File(home, "docs");
		// mkdirs on b also makes docs itself; the chain with && fails the assert as soon as one
		// folder cannot be made.
		assertTrue(new File(dir, "b").mkdirs() && new File(dir, "A").mkdir() && new File(dir, ".hidden").mkdir());
		assertTrue(new File(dir, "z.txt").createNewFile() && new File(dir, "c.txt").createNewFile());
		Activity browser = start(ActivityFileBrowser.FILESAVE, dir, "notes.txt");
		ListView list = (ListView) browser.findViewById(R.id.listView);
		EditText name = (EditText) browser.findViewById(R.id.editText);
		// The dot-named folder is absent until hidden files are shown.
		assertEquals(Arrays.asList("A", "b", "c.txt", "z.txt"), names(list));
		// The Name extra fills the file-name field.
		assertEquals("notes.txt", name.getText().toString());

		shadowOf(browser).clickMenuItem(R.id.menu_show_hidden_files);
		assertEquals(Arrays.asList(".hidden", "A", "b", "c.txt", "z.txt"), names(list));
		name.setText("report.txt");
		// With .hidden now at index 0, index 2 is the folder b.
		list.performItemClick(null, 2, 2);
		assertEquals(dir + "/b", path(browser));
		// The typed name survives a change of folder.
		assertEquals("report.txt", name.getText().toString());
		shadowOf(browser).clickMenuItem(R.id.menu_parent_folder);
		assertEquals(dir.getPath(), path(browser));
		shadowOf(browser).clickMenuItem(R.id.menu_home_folder);
		assertEquals(home.getPath(), path(browser));
		// Goes back into docs by clicking its row in the home listing.
		list.performItemClick(null, names(list).indexOf("docs"), 0);
		assertEquals(dir.getPath(), path(browser));

		// new folder: says when it exists, else makes it and goes in
		shadowOf(browser).clickMenuItem(R.id.menu_new_folder);
		// Kept before any click, so the isShowing checks below are on this dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The focused view of the dialog is its text field.
		EditText folder = (EditText) ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findFocus();
		folder.setText("b");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Checked with contains on the trimmed resource text, so the toast may hold more words
		// around it.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(browser.getString(R.string.dialog_file_new_folder_failure_already_exists).trim()));
		// An existing name leaves the dialog open for another try.
		assertTrue(dialog.isShowing());
		folder.setText("new");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// Making the folder also enters it.
		assertEquals(dir + "/new", path(browser));
		assertTrue(new File(dir, "new").isDirectory());
		shadowOf(browser).clickMenuItem(R.id.menu_parent_folder);

		// save under a typed name that exists: asks, then returns "Path" and "Type"
		name.setText("c.txt");
		browser.findViewById(R.id.selectbutton).performClick();
		// An existing name does not finish the browser; a confirmation dialog comes first.
		assertFalse(browser.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		UHost.idle();
		assertTrue(browser.isFinishing());
		Intent result = shadowOf(browser).getResultIntent();
		// The returned path is the current folder joined with the typed name.
		assertEquals(dir + "/c.txt", result.getStringExtra("Path"));
		assertEquals(ActivityFileBrowser.FILESAVE, result.getIntExtra("Type", -1));
	}

	@Test
	public void folderModeListsOnlyFoldersAndReturnsTheFolder() throws Exception
	{
		File dir = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "docs");
		assertTrue(new File(dir, "b").mkdirs() && new File(dir, "c.txt").createNewFile());
		// A null Name, as the folder chooser needs no file name.
		Activity browser = start(ActivityFileBrowser.FOLDERCHOOSE, dir, null);
		assertEquals(Arrays.asList("b"), names((ListView) browser.findViewById(R.id.listView)));
		// The file-name field is hidden in folder mode.
		assertEquals(View.GONE, browser.findViewById(R.id.editText).getVisibility());
		// No confirmation here: the current folder is returned at once.
		browser.findViewById(R.id.selectbutton).performClick();
		assertEquals(dir.getPath(), shadowOf(browser).getResultIntent().getStringExtra("Path"));
		assertEquals(ActivityFileBrowser.FOLDERCHOOSE, shadowOf(browser).getResultIntent().getIntExtra("Type", -1));
	}

	/** Starts the browser as a caller does, with the extras Type, Path and Name; waits for its list. */
	private static Activity start(int nType, File dir, String szName)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityFileBrowser.class)
				.putExtra("Type", nType).putExtra("Path", dir.getPath()).putExtra("Name", szName);
		Activity browser = UHost.start(intent).get();
		// The list view may appear only later, so this waits for it up to ten seconds.
		assertTrue(UHost.waitFor(() -> browser.findViewById(R.id.listView) != null, 10000));
		return browser;
	}

	private static String path(Activity browser)
	{
		UHost.idle();
		return ((TextView) browser.findViewById(R.id.pathView)).getText().toString();
	}

	/** The names the list shows, in order. */
	private static List<String> names(ListView list)
	{
		UHost.idle();
		List<String> names = new ArrayList<String>();
		// Each row view is built anew through getView and its R.id.text read.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text)).getText().toString());
		return names;
	}
}
