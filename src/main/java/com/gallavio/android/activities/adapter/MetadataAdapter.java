/*
 * Turns each row of a metadata cursor into a thumbnail cell. newView asks the factory for a
 * ThumbnailView and stores it in the view's tag; bindView takes it back, resets it and has the
 * binder fill it from the row as a Tuple. Subclasses can choose the factory, binder and click
 * controller per row through three hooks. Section titles come from the section factory, looked up
 * from the full item when the binder can supply it.
 */
package com.gallavio.android.activities.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;

/** Thumbnail grid over a metadata cursor, with sections given by a factory. */
public class MetadataAdapter extends CursorAdapter implements SectionedAdapter {

    public interface MetadataSectionFactory {
        SectionedAdapter.Section createSectionForItem(Tuple item);
    }

    private final ThumbnailViewFactory factory;
    private final ThumbnailViewBinder binder;
    private final MetadataSectionFactory sectionFactory;

    public MetadataAdapter(Context context, ThumbnailViewFactory factory, ThumbnailViewBinder binder,
            MetadataSectionFactory sectionFactory) {
        // Starts with no cursor and no flags, so there is no automatic requery and no content
        // observer.
        super(context, null, 0);
        this.factory = factory;
        this.binder = binder;
        this.sectionFactory = sectionFactory;
    }

    /** The factory that makes the cell for the row under the cursor. */
    protected ThumbnailViewFactory getFactory(Cursor cursor) {
        return factory;
    }

    /** The binder that fills the cell for the row. */
    protected ThumbnailViewBinder getBinder(Tuple tuple) {
        return binder;
    }

    /** The grid controller told of taps and long presses on the cells, or null. */
    protected ThumbnailsGridViewController getClickListener() {
        return binder instanceof ThumbnailsGridViewController ? (ThumbnailsGridViewController) binder : null;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final ThumbnailView thumbnail = getFactory(cursor).createThumbnailView();
        View view = (View) thumbnail.getThumbnailView();
        // The ThumbnailView is kept as the tag so bindView can find it again on a recycled view.
        view.setTag(thumbnail);
        final ThumbnailsGridViewController listener = getClickListener();
        // Without a grid controller the cells get no click handlers at all.
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    listener.onThumbnailClicked(thumbnail);
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    listener.onThumbnailLongClicked(thumbnail);
                    // Returning true consumes the long press, so no normal click follows it.
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ThumbnailView thumbnail = (ThumbnailView) view.getTag();
        Tuple tuple = CursorQueryResult.toTuple(cursor);
        // Reset first so a recycled cell drops its previous row's content before the new row is
        // bound.
        thumbnail.reset();
        // The row key must be a Long, or this cast throws.
        ThumbnailView.BindToken token = new ThumbnailView.BindToken((Long) tuple.getKey());
        getBinder(tuple).bindMetadataAndLocalThumbnail(thumbnail, tuple, token);
    }

    /** The section of the item's full row, the grid's cursor holding only the id. */
    public Section getSectionForPosition(int position) {
        Cursor c = getCursor();
        // Returns null with no section factory, with a missing or closed cursor, or for a position
        // past the end, where moveToPosition fails.
        if (sectionFactory == null || c == null || c.isClosed() || !c.moveToPosition(position)) {
            return null;
        }
        Tuple tuple = CursorQueryResult.toTuple(c);
        // When the binder can look up items, its full row replaces the cursor's; if the lookup
        // finds nothing, the cursor's row is kept.
        if (binder instanceof FullSourceViewController) {
            Tuple full = ((FullSourceViewController) binder).getTupleForItemId((Long) tuple.getKey());
            if (full != null) {
                tuple = full;
            }
        }
        return sectionFactory.createSectionForItem(tuple);
    }
}
