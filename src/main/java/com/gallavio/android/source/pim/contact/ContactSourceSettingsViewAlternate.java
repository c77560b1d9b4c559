/*
 * Settings view for the contacts source. It supplies the contact data manager and, when the
 * customization enables contact import, shows an import button. Clicking that button runs
 * ContactsImporter on the hosting activity. The common buttons are added afterwards by the base
 * class.
 */
package com.gallavio.android.source.pim.contact;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ContactsImporter;
import com.gallavio.android.activities.settings.AndroidSourceSettingsViewAlternate;
import com.gallavio.android.source.AbstractDataManager;
import com.gallavio.client.ui.Screen;
import com.telus.cloudapp.R;

/**
 * Implementation of the source settings view for contacts
 */
public class ContactSourceSettingsViewAlternate extends AndroidSourceSettingsViewAlternate {

    public ContactSourceSettingsViewAlternate(Activity act) {
        super (act, 1);
    }

    @Override
    protected AbstractDataManager<Contact> getDataManager(Activity act) {
        return ContactManagerFactory.getInstance(act.getApplicationContext());
    }

    protected void addButtons() {

        // When import is disabled the button is left as the layout defines it. Otherwise its label
        // comes from the localization key "import_button_title".
        if(customization.getContactsImportEnabled()) {
            Button buttonImport = (Button) findViewById(R.id.sourcebasicsettings_importbtn);
            buttonImport.setText(AppInitializer.i(getContext()).getLocalization().getLanguage("import_button_title"));
            buttonImport.setOnClickListener(new ImportButtonClickListener(activity));
            buttonImport.setVisibility(View.VISIBLE);
        }

        // Finally add the common buttons
        super.addButtons();
    }

    private class ImportButtonClickListener implements View.OnClickListener {

        Activity act;

        public ImportButtonClickListener(Activity activity) {
            act = activity;
        }

        public void onClick(View v) {
            ContactsImporter contactImporter = new ContactsImporter(act);
            // The cast requires the activity to be a Screen; any other activity would throw
            // ClassCastException when the button is clicked.
            contactImporter.importContacts((Screen)act);
        }
    }
}
