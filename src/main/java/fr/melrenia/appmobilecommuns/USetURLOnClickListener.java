/*
 * Dialog button handler that dismisses the dialog, then hands its stored URL to the given
 * ActivitySubTab through setURL.
 */
package fr.melrenia.appmobilecommuns;

import android.content.DialogInterface;

class USetURLOnClickListener implements DialogInterface.OnClickListener {
    final ActivitySubTab subTab;
    final String url;

    USetURLOnClickListener(ActivitySubTab tab, String url) {
        this.subTab = tab;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.subTab.setURL(this.url);
    }
}
