package com.gallavio.android;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.telus.cloudapp.R;

/*
 * Various filters to treat bitmaps. Please not that treating bitmap is
 * performance intensive, and the objects should be cached.
 */
public class ColorFilters {

    private static ColorFilters instance;
    private Context context;
    private ColorFilter accentColorFilter ;
    private final static ColorMatrix desaturateMatrix = new ColorMatrix();
    private final static ColorMatrixColorFilter desaturateFilter;
    static {
        // A saturation of 0 maps every color to gray, and the one filter built here is shared by
        // all callers.
        desaturateMatrix.setSaturation(0);
        desaturateFilter = new ColorMatrixColorFilter(desaturateMatrix) ;
    }

    /**
     * The lazy creation is not synchronized, so this is meant to be called from one thread, such
     * as the UI thread.
     */
    public static ColorFilters getInstance(Context context) {
        if (instance == null) {
            instance = new ColorFilters();
            // Only the application context is kept, so the singleton does not hold on to an
            // activity that passed it in. A context given on later calls is ignored.
            instance.setContext(context.getApplicationContext()) ;
        }
        return instance;
    }

    private ColorFilters() {}

    private void setContext(Context context) {
        this.context = context;
    }


    /**
     * Build a Porterff ColorFilter on given color with a SRC ATOP effect.
     */
    public static ColorFilter getColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) ;
    }


    /**
     * Build a Porterff ColorFilter on the accent color, with a SRC ATOP effect.
     */
    public ColorFilter getAccentColorFilter() {
         // The accent filter is built on first use and then reused, because the color resource
         // does not change while the process lives.
         if(accentColorFilter == null) {
             int orange = context.getResources().getColor(R.color.accent) ;
             accentColorFilter = new PorterDuffColorFilter(orange,
                                                          PorterDuff.Mode.SRC_ATOP) ;
         }
         return accentColorFilter ;
    }
    
    /**
     * Low level method returning a Filter to desaturate the bitmap in case it 
     * is needed
     */
    public static ColorFilter getDesaturateColorFilter(){
        return desaturateFilter;
    }

    /**
     * Tint the given drawable with the color.
     * !!! The given drawable is modified in place !!!
     */
    public static Drawable tintDrawable(Drawable drawableIn, int color) {

        ColorFilter colorFilter = getColorFilter(color);
        drawableIn.setColorFilter(colorFilter) ;
        return drawableIn ;
    }
    
    /**
     * Tint the given drawable with the given color, and applies it as the 
     * background of the view, using the older setter below api 16. 
     */
    public static View getViewWithDrawableAndTint(View view, Drawable drawable , int color) {

        // setBackground only exists from API 16, so older devices must use the deprecated setter.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(ColorFilters.tintDrawable(drawable , color));
        } else {
            view.setBackground(ColorFilters.tintDrawable(drawable , color));
        }
        return view ;
        
    }

    /*
     * Set the Porterduff ColorFilter with SRC ATOP to the background of the view
     */
    public static View setViewBackgroundTint(View view, int color) {

        ColorFilter colorFilter = new PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_ATOP);
        // This throws a NullPointerException if the view has no background. The filter is set on
        // the drawable itself, so other views sharing that drawable are tinted too.
        view.getBackground().setColorFilter(colorFilter);
        return view;
    }

}
