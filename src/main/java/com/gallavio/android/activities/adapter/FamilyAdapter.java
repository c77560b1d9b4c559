/*
 * Lets one grid mix media types. For each row it reads the media type column and asks the
 * providers for the matching factory and binder, so each cell is built and filled according to its
 * type. View types are numbered in the order types are first met, so recycled cells go to rows of
 * the same type. Taps go to the binder provider when it is also a grid controller.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewBinderProvider;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.client.ui.view.ThumbnailViewFactoryProvider;
import com.gallavio.storage.Tuple;

import java.util.ArrayList;
import java.util.List;

/**
 * The family hub grid: every row is drawn by the thumbnail factory and binder of its media type
 * (column "media_type").
 */
public class FamilyAdapter extends MetadataAdapter {

    private static final String MEDIA_TYPE = "media_type";

    private final ThumbnailViewFactoryProvider factoryProvider;
    private final ThumbnailViewBinderProvider binderProvider;
    private final List<String> mediaTypes = new ArrayList<String>();

    public FamilyAdapter(Context context, ThumbnailViewFactoryProvider factoryProvider,
            ThumbnailViewBinderProvider binderProvider, MetadataSectionFactory sectionFactory,
            boolean useAsyncLoader) {
        // Passes no fixed factory or binder; the overrides below choose them row by row.
        super(context, null, null, sectionFactory);
        this.factoryProvider = factoryProvider;
        this.binderProvider = binderProvider;
    }

    @Override
    public int getViewTypeCount() {
        // Room for eight distinct view types; later types share the last number.
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = (Cursor) getItem(position);
        // A position without a cursor counts as a null type, which gets its own number like any
        // other.
        String type = c != null ? c.getString(c.getColumnIndexOrThrow(MEDIA_TYPE)) : null;
        int index = mediaTypes.indexOf(type);
        // A type seen for the first time takes the next number; for example photo, then video,
        // then photo again gives 0, 1 and 0.
        if (index < 0) {
            mediaTypes.add(type);
            index = mediaTypes.size() - 1;
        }
        // Clamped to seven so the value stays below getViewTypeCount, as the grid requires; the
        // eighth and any later types share that number.
        return Math.min(index, getViewTypeCount() - 1);
    }

    @Override
    protected ThumbnailsGridViewController getClickListener() {
        return binderProvider instanceof ThumbnailsGridViewController ? (ThumbnailsGridViewController) binderProvider : null;
    }

    @Override
    protected ThumbnailViewFactory getFactory(Cursor cursor) {
        return factoryProvider.getThumbnailViewFactoryForType(cursor.getString(cursor.getColumnIndexOrThrow(MEDIA_TYPE)));
    }

    @Override
    protected ThumbnailViewBinder getBinder(Tuple tuple) {
        return binderProvider.getThumbnailViewBinderForType(tuple.getStringField(tuple.getColIndexOrThrow(MEDIA_TYPE)));
    }
}
