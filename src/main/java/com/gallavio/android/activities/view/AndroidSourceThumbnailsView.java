/*
 * Shows one source on the home screen as a header bar (title, item counter, sync indicator) above
 * a horizontal strip of thumbnails, and swaps the strip for a placeholder when the source has no
 * items. The constructor builds the whole view tree and wires a SourceBarRecyclerViewAdapter with
 * a thumbnail factory, binder and metadata table taken from an
 * AndroidSourceThumbnailsViewController. Later updates arrive through setMetadata,
 * refreshMetadata, setSyncInProgress and the counter, and each one is posted to the activity's UI
 * thread so it may be called from any thread. Thumbnail size and padding are computed once,
 * cached, and applied to every thumbnail view and to the strip's height.
 */
package com.gallavio.android.activities.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavio.android.AndroidUtils;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.DisplayUtil;
import com.gallavio.android.activities.adapter.SourceBarRecyclerViewAdapter;
import com.gallavio.android.controller.AndroidSourceThumbnailsViewController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.client.ui.view.ThumbnailViewBinder;
import com.gallavio.client.ui.view.ThumbnailViewFactory;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.telus.cloudapp.R;

/**
 * This class represents the view of a source in the homescreen.
 * It's composed by a title representing the source, the count of the items and
 * a horizontal scolling container with thumbnails of the items
 * in that source
 */
public class AndroidSourceThumbnailsView extends LinearLayout implements SourceThumbnailsView {

    private static final String TAG_LOG = AndroidSourceThumbnailsView.class.getSimpleName();

    private Controller controller;
    private Activity activity;
    private Localization localization;
    private Customization customization;
    private SourcePlugin sourcePlugin;

    private AndroidSourceThumbnailsViewController sourceThumbnailsViewController;

    private TextView counterView;
    private View syncProgressView;
    private RecyclerView thumbnailsRecyclerView;
    private SourceBarRecyclerViewAdapter thumbnailsRecyclerViewAdapter;

    private View emptyView;

    /**
     * Inflated header holding the title, counter, sync indicator and the clickable title
     * container; it is added first so it sits above the thumbnail strip.
     */
    private final View bucketSeparatorView;

    //cache thumbnails layoutparams and padding to avoid recalculating these values
    //used by each thumbnail view
    private LinearLayout.LayoutParams thumbnailsLayoutParamsReference = null;
    /**
     * -1 marks the padding as not yet read from the customization; any other value is reused as
     * is.
     */
    private int thumbnailsPaddingReference = -1;

    /**
     * The widget's container screen must be an Activity, because it is cast to both Context and
     * Activity. The order matters: the header is added before the strip container is inflated into
     * this layout, and the strip's height is taken from the cached thumbnail size, so the first
     * call here also fills that cache.
     */
    public AndroidSourceThumbnailsView(Widget widget, SourcePlugin source) {
        super((Context)widget.getContainerUiScreen());

        sourcePlugin = source;
        activity = (Activity)widget.getContainerUiScreen();

        AppInitializer appInitializer = AppInitializer.i(activity.getApplicationContext());
        controller = appInitializer.getController();
        localization = appInitializer.getLocalization();
        customization = appInitializer.getCustomization();

        sourceThumbnailsViewController = new AndroidSourceThumbnailsViewController(sourcePlugin, controller);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        //load and set title
        bucketSeparatorView = inflate(getContext(), R.layout.vwbucketseparator, null);

        TextView titleView = (TextView)bucketSeparatorView.findViewById(R.id.bucketseparator_lbltitle);
        titleView.setText(sourceThumbnailsViewController.getTitle());

        //load counter and sync bars
        counterView = (TextView)bucketSeparatorView.findViewById(R.id.bucketseparator_lblcounter);
        syncProgressView = bucketSeparatorView.findViewById(R.id.bucketseparator_syncprogress);

        View titleContainer = bucketSeparatorView.findViewById(R.id.bucketseparator_title_container);
        // The title container is optional in the layout; without it the header simply isn't
        // clickable.
        if(titleContainer != null) {
            titleContainer.setClickable(true);
            titleContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    sourceThumbnailsViewController.openSource(sourcePlugin);
                }
            });
        }

        addView(bucketSeparatorView);

        //inflate recycler view
        View thumbnailsContainer = inflate(getContext(), R.layout.vwallsourcesthumbnailscontainer, this);
        // inflate with this as root attaches the layout to this view and returns this view, so the
        // lookup searches the whole view tree.
        thumbnailsRecyclerView = (RecyclerView) thumbnailsContainer.findViewById(R.id.thumbnailscontainer_recyclerview);
        thumbnailsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailsRecyclerView.setLayoutManager(llm);
        // The strip is exactly one thumbnail tall, using the same cached layout params that every
        // thumbnail gets.
        thumbnailsRecyclerView.setLayoutParams(new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getThumbnailsLayoutParamsReference().height));

        // The controller's factory is wrapped so that each thumbnail it creates is padded and
        // sized before the adapter uses it.
        ThumbnailViewFactoryAdapter thumbnailViewFactory = new ThumbnailViewFactoryAdapter(
                sourceThumbnailsViewController.getThumbnailViewFactory((Screen) widget.getContainerUiScreen()));
        ThumbnailViewBinder thumbnailViewBinder = sourceThumbnailsViewController.createThumbnailViewBinder();
        Table metadata = sourceThumbnailsViewController.getMetadataTable();
        boolean async = sourceThumbnailsViewController.getUseAsyncLoader();

        thumbnailsRecyclerViewAdapter = new SourceBarRecyclerViewAdapter(thumbnailViewFactory, thumbnailViewBinder, metadata, async);
        thumbnailsRecyclerView.setAdapter(thumbnailsRecyclerViewAdapter);

    }

    /**
     * Runs on the UI thread. A null counter leaves the text unchanged but still makes the counter
     * visible; a blank or whitespace-only counter hides it (GONE); any other text is set and
     * shown.
     */
    private void setCounter(final String counter) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                boolean hide = (counter == null ? false : ("".equals(counter.trim()) ? true : false));

                if (!hide && counter != null) {
                    counterView.setText(counter);
                }
                counterView.setVisibility((hide ? View.GONE : View.VISIBLE));
            }
        });
    }

    /**
     * Shows the sync indicator when status is true and removes it from the layout (GONE)
     * otherwise; it can be called from any thread.
     */
    public void setSyncInProgress(final boolean status) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                syncProgressView.setVisibility((status ? View.VISIBLE : View.GONE));
            }
        });
    }

    /**
     * Only cursor-backed results are handled; any other QueryResult type is ignored. On the UI
     * thread a non-null cursor is handed to the adapter, then the empty placeholder and the
     * counter are updated from the new item count; a null cursor leaves everything unchanged.
     */
    public void setMetadata(final QueryResult metadata) {
        if (metadata instanceof CursorQueryResult) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Cursor newCursor = ((CursorQueryResult)metadata).getCursor();
                    if (newCursor != null) {
                        //set the cursor and notify
                        thumbnailsRecyclerViewAdapter.changeCursor(newCursor);
                        updateEmptyViewForMetadata(metadata);
                        // This call is already on the UI thread, so runOnUiThread inside
                        // setCounter runs the update at once instead of queueing it.
                        setCounter(sourceThumbnailsViewController.computeSourceCounter(newCursor.getCount()));
                    }
                }
            });
        }

    }

    /**
     * Asks the adapter to rebind its current data without replacing the cursor.
     */
    public void refreshMetadata() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                thumbnailsRecyclerViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The strip's visibility doubles as the state flag, so the placeholder is created and added
     * only when the view switches between empty and non-empty; repeated empty results don't stack
     * placeholders.
     */
    private void updateEmptyViewForMetadata(QueryResult metadata) {
        if(metadata.getCount() == 0) {
            if(thumbnailsRecyclerView.getVisibility() == View.VISIBLE) {
                thumbnailsRecyclerView.setVisibility(View.GONE);
                emptyView = createEmptyView();
                // addView appends the placeholder at the end, below the header and the hidden
                // strip.
                addView(emptyView);
            }
        } else {
            if(thumbnailsRecyclerView.getVisibility() == View.GONE) {
                if(emptyView != null) {
                    removeView(emptyView);
                    emptyView = null;
                }
                thumbnailsRecyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void destroy() {
        if(thumbnailsRecyclerViewAdapter != null) {
            thumbnailsRecyclerViewAdapter.onDestroy();
        }
    }

    public void resume() {
    }

    public void pause() {

    }

    public Object getContainerUiScreen() {
        return activity;
    }

    public SourceThumbnailsViewController getController() {
        return sourceThumbnailsViewController;
    }

    /**
     * Each side gets half of the configured padding converted from dp to px, so two neighbouring
     * thumbnails end up one full padding apart; the view also receives the cached layout params
     * instance.
     */
    private void adjustThumbnailViewProperties(View view) {
        view.setPadding(
                AndroidUtils.dipToPx(getThumbnailsPaddingReference(), getContext()) / 2,
                AndroidUtils.dipToPx(getThumbnailsPaddingReference(), getContext()) / 2,
                AndroidUtils.dipToPx(getThumbnailsPaddingReference(), getContext()) / 2,
                AndroidUtils.dipToPx(getThumbnailsPaddingReference(), getContext()) / 2);
        view.setLayoutParams(getThumbnailsLayoutParamsReference());
    }

    private int getThumbnailsPaddingReference() {        
        if(thumbnailsPaddingReference == -1) {
            thumbnailsPaddingReference = customization.getMinSummaryThumbnailPadding();
        }
        return thumbnailsPaddingReference;
    }

    /**
     * Builds the placeholder from its own layout, with text from the controller and an icon chosen
     * by the source id.
     */
    private LinearLayout createEmptyView() {
        LinearLayout placeHolder = new LinearLayout(getContext());
        inflate(getContext(), R.layout.vwsourceviewplaceholder, placeHolder);
        TextView textView = (TextView)placeHolder.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
        ImageView imageView = (ImageView)placeHolder.findViewById(R.id.sourceviewplaceholder_imgPlaceholder);

        String emptyViewText = sourceThumbnailsViewController.getEmptyViewText();
        textView.setText(emptyViewText);
        // The customization content is cast to Integer and used as a drawable resource id, so it
        // must hold one.
        int resId = ((Integer)customization.getSourcePlaceHolderIcon(sourcePlugin.getId()).getContent());
        imageView.setImageResource(resId);
        return placeHolder;
    }

    /**
     * Computed once from the screen width and the max thumbnail dimensions. When several
     * thumbnails would nearly fill the screen, both sides shrink a little so a partial thumbnail
     * shows. Example: width 1000 and max width 330 give 3.03 per screen, a fractional part 0.03 ≤
     * 0.15, factor 1 − 0.15/3 = 0.95, so width 313. With 300 instead the ratio is 3.33, above the
     * margin, and the size stays unchanged.
     */
    private LayoutParams getThumbnailsLayoutParamsReference() {
        if(thumbnailsLayoutParamsReference == null) {
            
            //fit the original width as much as we can
            int thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_width);
            int containerWidth = getContainerWidth();
            int thumbnailHeight = getResources().getDimensionPixelSize(R.dimen.common_thumbnail_max_height);
            
            if(containerWidth > thumbnailWidth) {
                float imgPerContainer = (float) containerWidth / thumbnailWidth;
                float modulo = imgPerContainer % 1f;
                float denominatorMargin = 0.15f;

                //but don't resize the original width if we are up to resize it a lot
                //(this would cause low-resolution images)
                if(modulo <= denominatorMargin) {
                    // Scaling height by the same factor keeps the aspect ratio of the max
                    // thumbnail size.
                    double widthFactor = 1f - (denominatorMargin / Math.floor(imgPerContainer));
                    thumbnailWidth = (int) (thumbnailWidth * widthFactor);
                    thumbnailHeight = (int) (thumbnailHeight * widthFactor);
                }
            }
            
            //initialize the cached reference
            thumbnailsLayoutParamsReference = new LayoutParams(thumbnailWidth, thumbnailHeight);
        }
        return thumbnailsLayoutParamsReference;
    }
    

    /**
     * Uses the full screen width as the container width, not the measured width of this view, so
     * it already gives a value during construction.
     */
    private int getContainerWidth() {
        return DisplayUtil.getScreenSize(getContext().getApplicationContext()).x;
    }

    /**
     * Decorator that keeps the wrapped factory's views but applies the shared size and padding;
     * every created ThumbnailView must also be an Android View for the cast below.
     */
    private class ThumbnailViewFactoryAdapter implements ThumbnailViewFactory {

        private final ThumbnailViewFactory thumbnailViewFactory;

        private ThumbnailViewFactoryAdapter(ThumbnailViewFactory thumbnailViewFactory) {
            this.thumbnailViewFactory = thumbnailViewFactory;
        }

        public ThumbnailView createThumbnailView() {
            final ThumbnailView thumbnailView = thumbnailViewFactory.createThumbnailView();
            adjustThumbnailViewProperties((View) thumbnailView);
            return thumbnailView;
        }
    }
}
