/*
 * Per-property exchange with EditPersonalInfoController. The view supplies the value the user
 * entered and shows a pass or fail result, with a message on failure.
 */
package com.gallavio.client.ui.view;

import com.gallavio.client.controller.EditPersonalInfoController;
import com.gallavio.client.ui.Screen;

public interface EditPersonalInfoView {

    String getUserProvidedValueFor(EditPersonalInfoController.Property property);

    void showPropertyValidationResult(EditPersonalInfoController.Property property, boolean success,
            String messageOnFailure);

    Screen getScreen();
}
