/*
 * Dialog button handler that dismisses the dialog, then hands its stored XML string to the given
 * ActivitySubTab through setXML.
 */
package fr.melrenia.appmobilecommuns;

import android.content.DialogInterface;

class USetXMLOnClickListener implements DialogInterface.OnClickListener {
    final ActivitySubTab subTab;
    final String xml;

    USetXMLOnClickListener(ActivitySubTab tab, String xml) {
        this.subTab = tab;
        this.xml = xml;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        this.subTab.setXML(this.xml);
    }
}
