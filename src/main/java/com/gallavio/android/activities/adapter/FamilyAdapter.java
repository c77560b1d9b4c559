package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.view.ThumbnailView;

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
        super(context, null, null, sectionFactory);
        this.factoryProvider = factoryProvider;
        this.binderProvider = binderProvider;
    }

    /** The cell, its taps and long presses passed to the grid controller when it binds the cells. */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        final ThumbnailView thumbnail = (ThumbnailView) view.getTag();
        if (binderProvider instanceof ThumbnailsGridViewController) {
            final ThumbnailsGridViewController grid = (ThumbnailsGridViewController) binderProvider;
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    grid.onThumbnailClicked(thumbnail);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    grid.onThumbnailLongClicked(thumbnail);
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return 8;
    }

    @Override
    public int getItemViewType(int position) {
        Cursor c = (Cursor) getItem(position);
        String type = c != null ? c.getString(c.getColumnIndexOrThrow(MEDIA_TYPE)) : null;
        int index = mediaTypes.indexOf(type);
        if (index < 0) {
            mediaTypes.add(type);
            index = mediaTypes.size() - 1;
        }
        return Math.min(index, getViewTypeCount() - 1);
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
