// Stand-in for the support library's MediaRouteActionProvider (mediarouter-v7 is not served by any registry).
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast button of a menu item. Tapping it lists the routes that match the selector and selects
 * the one picked; while such a route is selected it shows the factory's controller dialog instead.
 */
public class MediaRouteActionProvider extends ActionProvider {

    private final Context context;
    private MediaRouteSelector selector;
    private MediaRouteDialogFactory dialogFactory = new MediaRouteDialogFactory();

    public MediaRouteActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        // A null selector is stored here without complaint, unlike the support library, which
        // throws IllegalArgumentException; onPerformDefaultAction then returns false.
        this.selector = selector;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        this.dialogFactory = factory;
    }

    @Override
    public View onCreateActionView() {
        ImageButton button = new ImageButton(context);
        button.setImageResource(android.R.drawable.ic_menu_share);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformDefaultAction();
            }
        });
        return button;
    }

    @Override
    public boolean onPerformDefaultAction() {
        if (selector == null) {
            return false;
        }
        final MediaRouter router = MediaRouter.getInstance(context);
        if (router.getSelectedRoute().matchesSelector(selector)) {
            dialogFactory.onCreateControllerDialogFragment()
                    .show(activity().getSupportFragmentManager(), "MediaRouteControllerDialogFragment");
            return true;
        }
        final List<MediaRouter.RouteInfo> found = new ArrayList<MediaRouter.RouteInfo>();
        for (MediaRouter.RouteInfo route : router.getRoutes()) {
            if (route.matchesSelector(selector)) {
                found.add(route);
            }
        }
        String[] names = new String[found.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = found.get(i).getName();
        }
        // The route list is a plain dialog built here, unlike the support library, whose
        // MediaRouteButton asks the dialog factory for a chooser fragment.
        new AlertDialog.Builder(activity()).setTitle("Cast to").setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                router.selectRoute(found.get(which));
            }
        }).show();
        return true;
    }

    private FragmentActivity activity() {
        Context c = context;
        while (!(c instanceof FragmentActivity) && c instanceof ContextWrapper) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (FragmentActivity) c;
    }
}
