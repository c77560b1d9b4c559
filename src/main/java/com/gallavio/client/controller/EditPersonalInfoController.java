/*
 * Drives a profile edit form for a chosen subset of four profile properties. Each property's hint
 * text comes from localization and its shown value from the stored configuration. saveChanges
 * starts from the stored values of all properties and overwrites only the chosen ones with the
 * trimmed typed text. It validates each of those and reports every result to the view. Only if all
 * pass does it save all four values on a background thread. After a save it posts a
 * profile-updated message on the bus, then runs the caller's callback; a failure instead shows an
 * error message on the view's screen.
 */
package com.gallavio.client.controller;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.gallavio.util.bus.Bus;

import java.util.ArrayList;
import java.util.List;

/**
 * A form over some properties of the user's profile: each shows its stored value; the values the
 * user typed are checked and then saved on the server.
 */
public class EditPersonalInfoController {

    private static final String TAG_LOG = EditPersonalInfoController.class.getSimpleName();

    /** The editable properties of the profile. */
    public enum Property {
        /**
         * saveChanges uses each constant's ordinal as an index into its values array, so the order
         * and count here decide that array's layout.
         */
        FIRSTNAME, LASTNAME, EMAIL, PHONENUMBER
    }

    /** How one property shows in the form. */
    public static class ProfileProperty {
        private final String textHint;
        private final String storedValue;

        public ProfileProperty(String textHint, String storedValue) {
            this.textHint = textHint;
            this.storedValue = storedValue;
        }

        public String getTextHint() {
            return textHint;
        }

        public String getStoredValue() {
            return storedValue;
        }
    }

    private final EditPersonalInfoView view;
    /**
     * Only the properties in this list are read from the view and validated. The others are saved
     * with their stored values.
     */
    private final List<Property> properties = new ArrayList<Property>();

    public EditPersonalInfoController(EditPersonalInfoView view) {
        this.view = view;
    }

    /**
     * Replaces any earlier list rather than adding to it, and returns this so it can be chained
     * after the constructor.
     */
    public EditPersonalInfoController withProperties(List<Property> properties) {
        this.properties.clear();
        this.properties.addAll(properties);
        return this;
    }

    public List<Property> getPropertyList() {
        return properties;
    }

    /**
     * Built anew on each call, so it reflects the configuration and language at that moment.
     */
    public ProfileProperty getProfileProperty(Property property) {
        Localization localization = Controller.getInstance().getLocalization();
        return new ProfileProperty(localization.getLanguage(hintKey(property)), storedValue(property));
    }

    /**
     * Checks the typed values (each result is shown on the view) and, when all are valid, saves
     * them on the server in the background.
     *
     * @param onSaved run once saved (may be null)
     * @return whether the values were valid
     */
    public boolean saveChanges(final Runnable onSaved) {
        Localization localization = Controller.getInstance().getLocalization();
        boolean valid = true;
        // Seeded with every property's stored value, so properties not shown in the form are sent
        // back unchanged.
        final String[] values = new String[Property.values().length];
        for (Property p : Property.values()) {
            values[p.ordinal()] = storedValue(p);
        }
        // Every listed property is checked even after one fails, so the view can mark all wrong
        // fields at once. A null from the view counts as empty, and the text is trimmed before
        // checking.
        for (Property p : properties) {
            String value = view.getUserProvidedValueFor(p);
            value = value == null ? "" : value.trim();
            String error = validate(p, value);
            view.showPropertyValidationResult(p, error == null, error == null ? null : localization.getLanguage(error));
            // One invalid property makes valid false for good, however many later ones pass.
            valid &= error == null;
            values[p.ordinal()] = value;
        }
        if (!valid) {
            return false;
        }
        // The save makes a network call, so it runs off the caller's thread. The method returns
        // true before the save finishes, so a later failure reaches the user only through the
        // error message.
        new Thread() {
            public void run() {
                Controller controller = Controller.getInstance();
                try {
                    new ProfileHelper(controller, controller.getConfiguration()).saveUserProfile(
                            values[Property.FIRSTNAME.ordinal()], values[Property.LASTNAME.ordinal()],
                            values[Property.EMAIL.ordinal()], values[Property.PHONENUMBER.ordinal()]);
                    // The bus message and onSaved come only after saveUserProfile returned without
                    // throwing; on failure onSaved is not run.
                    Bus.getInstance().sendMessage(new AccountSettingsScreenController.ProfileUpdatedMessage());
                    if (onSaved != null) {
                        onSaved.run();
                    }
                } catch (Exception e) {
                    Log.error(TAG_LOG, "Cannot save the profile", e);
                    controller.getDisplayManager().showMessage(view.getScreen(),
                            controller.getLocalization().getLanguage("accountsettings_update_profile_failed"));
                }
            }
        }.start();
        return true;
    }

    /** @return the localization key of the problem, or null when the value is valid */
    private static String validate(Property property, String value) {
        // Email and phone may be left empty, but a non-empty value must match its format; first
        // and last name fall to the default branch and are required.
        switch (property) {
            case EMAIL:
                return value.length() == 0 || StringUtil.isValidEmail(value) ? null : "edit_profile_invalid_email";
            case PHONENUMBER:
                // The phone pattern allows an optional leading plus, then at least three digits,
                // spaces, parentheses, dots, slashes or hyphens: "+1 (555) 010" passes, "12"
                // fails, and so does "abc".
                return value.length() == 0 || value.matches("\\+?[0-9 ()./-]{3,}") ? null : "edit_profile_invalid_phone";
            default:
                return value.length() > 0 ? null : "edit_profile_required_field";
        }
    }

    /**
     * PHONENUMBER is served by the default branch.
     */
    private static String hintKey(Property property) {
        switch (property) {
            case FIRSTNAME:
                return "account_lbl_firstname";
            case LASTNAME:
                return "account_lbl_lastname";
            case EMAIL:
                return "account_lbl_email";
            default:
                return "account_lbl_phone";
        }
    }

    /**
     * A missing value becomes "", so the form and the validator never see null.
     */
    private static String storedValue(Property property) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        String value;
        switch (property) {
            case FIRSTNAME:
                value = configuration.getFirstName();
                break;
            case LASTNAME:
                value = configuration.getLastName();
                break;
            case EMAIL:
                value = configuration.getEmail();
                break;
            default:
                value = configuration.getPhoneNumber();
                break;
        }
        return value == null ? "" : value;
    }
}
