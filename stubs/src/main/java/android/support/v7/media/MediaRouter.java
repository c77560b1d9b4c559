// Stand-in for the support library's MediaRouter (mediarouter-v7 is not served by any registry).
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes media to the device itself (the default route) or to the one stand-in cast device it
 * finds. Selecting a route tells each callback whose selector matches the routes involved.
 */
public final class MediaRouter {

    public static final int CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1;

    /** The stand-in cast route serves every cast control category (they start with this). */
    private static final String CAST_CATEGORY = "com.google.android.gms.cast.CATEGORY_CAST";

    private static MediaRouter instance;

    private final List<RouteInfo> routes = new ArrayList<RouteInfo>();
    private final Map<Callback, MediaRouteSelector> callbacks = new LinkedHashMap<Callback, MediaRouteSelector>();
    private RouteInfo selectedRoute;

    private MediaRouter() {
        Bundle device = new Bundle();
        device.putString("castDeviceId", "standin-cast-1");
        device.putString("castDeviceName", "Living room TV");
        routes.add(new RouteInfo("Phone", null, new Bundle()));
        routes.add(new RouteInfo("Living room TV", CAST_CATEGORY, device));
        selectedRoute = routes.get(0);
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) {
            instance = new MediaRouter();
        }
        return instance;
    }

    /**
     * The flags are ignored, and a repeated callback's selector is replaced, not merged with the
     * old one as in the library.
     */
    public synchronized void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        callbacks.put(callback, selector);
    }

    public synchronized void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** The routes found: the default route first, then the stand-in cast device. */
    public List<RouteInfo> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    public RouteInfo getDefaultRoute() {
        return routes.get(0);
    }

    public synchronized RouteInfo getSelectedRoute() {
        return selectedRoute;
    }

    public void selectRoute(RouteInfo route) {
        RouteInfo previous;
        List<Map.Entry<Callback, MediaRouteSelector>> targets;
        synchronized (this) {
            if (route == selectedRoute) {
                return;
            }
            previous = selectedRoute;
            selectedRoute = route;
            targets = new ArrayList<Map.Entry<Callback, MediaRouteSelector>>(callbacks.entrySet());
        }
        for (Map.Entry<Callback, MediaRouteSelector> target : targets) {
            if (previous.matchesSelector(target.getValue())) {
                target.getKey().onRouteUnselected(this, previous);
            }
            if (route.matchesSelector(target.getValue())) {
                target.getKey().onRouteSelected(this, route);
            }
        }
    }

    public static final class RouteInfo {
        private final String name;
        private final String controlCategory;
        private final Bundle extras;

        RouteInfo(String name, String controlCategory, Bundle extras) {
            this.name = name;
            this.controlCategory = controlCategory;
            this.extras = extras;
        }

        public String getName() {
            return name;
        }

        public Bundle getExtras() {
            return extras;
        }

        /**
         * A route matches when a selector category starts with its own, unlike the library's exact
         * category match; the default route matches no selector.
         */
        public boolean matchesSelector(MediaRouteSelector selector) {
            if (controlCategory != null) {
                for (String category : selector.controlCategories) {
                    if (category.startsWith(controlCategory)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Told when a matching route is selected or unselected; both do nothing unless overridden. */
    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }
}
