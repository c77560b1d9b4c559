package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

/**
 * Receives the outcome of the label picker screen.
 */
public interface LabelPickerResultReceiver {

    void labelPickerResultLabelSelected(Label label, Screen fromScreen);

    /**
     * Reports a name to create as a new label, instead of an existing label.
     */
    void labelPickerResultCreateNewLabel(String labelName, Screen fromScreen);

    void labelPickerResultCancelled();
}
