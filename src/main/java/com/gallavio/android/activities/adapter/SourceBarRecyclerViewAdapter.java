/*
 * Feeds a RecyclerView from a cursor of metadata rows. Each holder wraps one ThumbnailView from
 * the factory, and binding moves the cursor to the position, resets the cell and lets the binder
 * fill it. The adapter owns its cursor: changeCursor closes the old one and onDestroy closes the
 * current one, so a caller must not use a cursor after handing it over.
 */
package com.gallavio.android.activities.adapter;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

/** The horizontal thumbnail bar of a source on the home screen, over a metadata cursor. */
public class SourceBarRecyclerViewAdapter extends RecyclerView.Adapter<SourceBarRecyclerViewAdapter.Holder> {

    static class Holder extends RecyclerView.ViewHolder {
        final ThumbnailView thumbnail;

        Holder(ThumbnailView thumbnail) {
            super((View) thumbnail.getThumbnailView());
            this.thumbnail = thumbnail;
        }
    }

    private final ThumbnailViewFactory factory;
    private final ThumbnailViewBinder binder;
    private Cursor cursor;

    public SourceBarRecyclerViewAdapter(ThumbnailViewFactory factory, ThumbnailViewBinder binder, Table metadata,
            boolean async) {
        this.factory = factory;
        this.binder = binder;
    }

    public void changeCursor(Cursor newCursor) {
        // Handing over the current cursor again does nothing, so it is not closed while still in
        // use.
        if (newCursor == cursor) {
            return;
        }
        Cursor old = cursor;
        cursor = newCursor;
        // A cursor already closed elsewhere is not closed again.
        if (old != null && !old.isClosed()) {
            old.close();
        }
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(factory.createThumbnailView());
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // A missing, closed or too short cursor leaves the cell untouched instead of throwing.
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return;
        }
        Tuple tuple = CursorQueryResult.toTuple(cursor);
        holder.thumbnail.reset();
        // The row key must be a Long, or this cast throws.
        binder.bindMetadataAndLocalThumbnail(holder.thumbnail, tuple, new ThumbnailView.BindToken((Long) tuple.getKey()));
    }

    @Override
    public int getItemCount() {
        // Reports zero rows whenever there is no open cursor.
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    public void onDestroy() {
        // Closes the current cursor and empties the bar.
        changeCursor(null);
    }
}
