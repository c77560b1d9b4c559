/*
 * Builds an editable text field for each profile property and serves as the view for an
 * EditPersonalInfoController. The constructor creates the controller with first and last name.
 * onViewCreated asks the controller for its property list and each property's hint and stored
 * value. It then inflates one TextInputLayout per property into the container and records it by
 * property. The controller reads typed values back through getUserProvidedValueFor and reports
 * validation through showPropertyValidationResult, and both rely on that map being filled.
 */
package com.gallavio.android.fragments;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.android.activities.BasicFragment;
import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.controller.EditPersonalInfoController.ProfileProperty;
import com.gallavio.client.controller.EditPersonalInfoController.Property;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.view.EditPersonalInfoView;
import com.telus.cloudapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditPersonalInfoFragment extends BasicFragment implements EditPersonalInfoView  {

    private static final String TAG_LOG = EditPersonalInfoFragment.class.getSimpleName();

    private EditPersonalInfoController editPersonalInfoController;

    private ViewGroup propertyContainer;

    /**
     * Filled in onViewCreated. Before that, every lookup returns null.
     */
    private Map<Property, TextInputLayout> propertyViewMap = new HashMap<>();
    private Map<Property, ProfileProperty> propertyProfilePropertyMap = new HashMap<>();

    /**
     * Lazily cached copy of the controller's property list.
     */
    private List<Property> theProperties = null;

    public EditPersonalInfoFragment() {

        List<Property>properties = new ArrayList<>();
        properties.add(Property.FIRSTNAME);
        properties.add(Property.LASTNAME);

        // withProperties is chained, and its return value becomes the stored controller.
        editPersonalInfoController = new EditPersonalInfoController(this).withProperties(properties);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraeditpersonalinfo, container, false);
        propertyContainer = (ViewGroup) view.findViewById(R.id.edit_personal_info_property_container);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_edit_account_details_screen, menu);
    }

    private List<Property> getPropertyList(){
        if(null==theProperties){
            // Fetched on the first call only. Later view creations reuse the cached list.
            theProperties = editPersonalInfoController.getPropertyList();
        }
        return theProperties;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        List<Property>properties = getPropertyList();

        // Replaced on every view creation with fresh ProfileProperty objects from the controller.
        this.propertyProfilePropertyMap = getInfoList(properties);

        for(int i = 0; i < properties.size(); ++i){
            // Fields are inflated and added in list order. Recreating the view overwrites each
            // property's entry, so the map always points at the newest views.
            TextInputLayout propertyView = createPropertyView(propertyContainer);
            propertyViewMap.put(properties.get(i), propertyView);
            boundView(propertyView, propertyProfilePropertyMap.get(properties.get(i)));
            propertyContainer.addView(propertyView);
        }
    }

    private void boundView(TextInputLayout propertyView, ProfileProperty profileProperty){
        // profileProperty must be non-null. That holds as long as the controller returns a
        // ProfileProperty for every listed property.
        propertyView.setHint(profileProperty.getTextHint());
        propertyView.getEditText().setText(profileProperty.getStoredValue());
    }

    private TextInputLayout createPropertyView(ViewGroup parent){
        // Inflated without attaching to the parent, so the layout parameters come from the parent.
        // The caller adds the view afterwards.
        return (TextInputLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_editable_property, parent, false);
    }

    private TextInputLayout getView(Property property){
        return this.propertyViewMap.get(property);
    }

    private Map<Property, ProfileProperty> getInfoList(List<Property> propertyList){
        Map<Property, ProfileProperty> list = new HashMap<>();

        for(Property property : propertyList){
            list.put(property, editPersonalInfoController.getProfileProperty(property));
        }

        return list;
    }

    @Override
    public String getUserProvidedValueFor(Property property) {
        TextInputLayout propertyView = getView(property);
        // Returns null for a property that has no field, for example before onViewCreated.
        return propertyView != null ? propertyView.getEditText().getText().toString() : null;
    }

    @Override
    public void showPropertyValidationResult(Property property, boolean success, String messageOnFailure) {
        // Needs the property's field to exist. On success the error is disabled, and the message
        // is only set on failure.
        getView(property).setErrorEnabled(!success);
        if(!success){
            getView(property).setError(messageOnFailure);
        }
    }

    @Override
    public Screen getScreen() {
        // The host activity must implement Screen.
        return (Screen)getActivity();
    }

    public EditPersonalInfoController getController(){
        return editPersonalInfoController;
    }
}
