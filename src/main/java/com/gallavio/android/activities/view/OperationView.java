/*
 * Shows a horizontal row of two text views, the direction text first and the item count after it.
 * The whole row hides itself while both texts are empty. Each setter changes one text and then
 * checks visibility again, so the row appears as soon as either text is set and disappears once
 * both are cleared.
 */
package com.gallavio.android.activities.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The drawer line that tells how many items are still to sync and in which direction. */
public class OperationView extends LinearLayout {

    private final TextView directionView;
    private final TextView itemsMissingView;

    public OperationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        directionView = new TextView(context);
        itemsMissingView = new TextView(context);
        // The 8 is in raw pixels, not scaled by density, and only spaces the count away from the
        // direction text.
        itemsMissingView.setPadding(8, 0, 0, 0);
        addView(directionView);
        addView(itemsMissingView);
        // Both new text views start empty, so this first check hides the row until a setter
        // supplies text.
        update();
    }

    public void setOperationsItemsMissing(String itemsMissing) {
        itemsMissingView.setText(itemsMissing);
        update();
    }

    public void setOperationsDirection(String direction) {
        directionView.setText(direction);
        update();
    }

    private void update() {
        // One non-empty text is enough to show the row; for example, a direction with a null or
        // empty count still shows.
        boolean empty = TextUtils.isEmpty(itemsMissingView.getText()) && TextUtils.isEmpty(directionView.getText());
        setVisibility(empty ? GONE : VISIBLE);
    }
}
