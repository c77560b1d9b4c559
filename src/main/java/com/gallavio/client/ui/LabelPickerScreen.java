/*
 * Marker type for the label picker screen; it adds no methods.
 */
package com.gallavio.client.ui;

public interface LabelPickerScreen extends Screen {
}
