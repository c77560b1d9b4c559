// Stand-in for the support library's MediaRouteDialogFactory (mediarouter-v7 is not served by any registry).
package android.support.v7.app;

/** Makes the route dialogs; an app subclasses it to show its own controller dialog. */
public class MediaRouteDialogFactory {

    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        return new MediaRouteControllerDialogFragment();
    }
}
