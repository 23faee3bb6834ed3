package fr.melrenia.appmobilecommuns;

import android.content.DialogInterface;

class ActivitySubTab$2 implements DialogInterface.OnClickListener {
    final ActivitySubTab subTab;
    final String xml;

    ActivitySubTab$2(ActivitySubTab tab, String xml) {
        this.subTab = tab;
        this.xml = xml;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // Dismisses the dialog, then hands the captured XML string to the tab.
        dialog.dismiss();
        this.subTab.setXML(this.xml);
    }
}
