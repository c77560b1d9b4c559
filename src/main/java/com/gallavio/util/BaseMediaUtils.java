/*
 * Records which item ids had the face hint shown, in one static set shared by all instances and
 * kept only in memory. Both methods lock that set, so threads see each other's additions.
 */
package com.gallavio.util;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/** Platform-independent part of MediaUtils: remembers the items the "faces detected" hint was shown for. */
public abstract class BaseMediaUtils implements MediaUtils {

    private static final Set<Long> faceHintShownIds = new HashSet<Long>();

    public boolean isFaceHintHasBeenDisplayedForAnyOf(Vector<Long> itemIds) {
        // A null list counts as no hint shown.
        if (itemIds == null) {
            return false;
        }
        synchronized (faceHintShownIds) {
            for (Long id : itemIds) {
                if (faceHintShownIds.contains(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setFaceHintHasBeenDisplayed(Long itemId) {
        synchronized (faceHintShownIds) {
            faceHintShownIds.add(itemId);
        }
    }
}
