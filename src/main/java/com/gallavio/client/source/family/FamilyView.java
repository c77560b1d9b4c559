/*
 * A thumbnails grid view that can hand back its family plugin.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.ui.ThumbnailsGridView;

public interface FamilyView extends ThumbnailsGridView {

    FamilyPlugin getFamilyPlugin();
}
