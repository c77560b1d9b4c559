// Stand-in for the support library's MediaRouteSelector (mediarouter-v7 is not served by any registry).
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

/** The control categories of the routes a MediaRouter callback wants to hear about. */
public final class MediaRouteSelector {

    final List<String> controlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        this.controlCategories = controlCategories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<String>();

        /**
         * A null category is accepted, unlike the library, which throws.
         */
        public Builder addControlCategory(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<String>(categories));
        }
    }
}
