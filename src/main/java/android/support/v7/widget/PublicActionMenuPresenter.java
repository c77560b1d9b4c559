package android.support.v7.widget;

import android.content.Context;

/**
 * The support library's action menu presenter, which is package-private there, made reachable so
 * a standalone ActionMenuView can be given one.
 */
public class PublicActionMenuPresenter extends ActionMenuPresenter {

    /**
     * Only widens access; everything the presenter does is the support library's own code.
     */
    public PublicActionMenuPresenter(Context context) {
        super(context);
    }
}
