/*
 * Full source view that adds a notice for when a scan completes.
 */
package com.gallavio.client.ui.view;

public interface SelectiveUploadView extends FullSourceView {

    void scanCompleted();
}
