/*
 * List of labels filled from a QueryResult, with title, empty text, picker and name queries,
 * refresh, analytics and host screen.
 */
package com.gallavio.client.ui.view;

import com.gallavio.storage.QueryResult;

import java.util.HashMap;

public interface LabelsView {

    void setTitle(String title);

    void setEmptyText(String text);

    void setLabels(QueryResult labels);

    boolean isLabelPicker();

    boolean isLabelNameThere(String labelName);

    boolean isLabelListBeingDisplayed();

    void refreshLabelList();

    void reportAnalytics(String tag, HashMap<String, String> params);

    Object getContainerUiScreen();
}
