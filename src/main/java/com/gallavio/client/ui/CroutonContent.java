/*
 * Mutable description of one crouton. The text and category are fixed at construction; colors,
 * alpha, image, click action and the permanent and show-on-items flags are set afterwards through
 * setters, and each starts from a default.
 */
package com.gallavio.client.ui;

/**
 * Content of a crouton (a bar shown on top of the visible screen).
 */
public class CroutonContent {

    public enum CroutonCategory {
        CHROMECAST_CASTING,
        CONNECTIVITY_WARNING
    }

    /**
     * Default image of every crouton: one shared Box whose content is null.
     */
    public static final Box NO_IMAGE = new Box(null);
    /**
     * Default click action of every crouton. It does nothing, so getOnClick returns null only
     * after setOnClick(null).
     */
    public static final Runnable NO_SPECIAL_ACTION = new Runnable() {
        public void run() {
        }
    };

    private final String text;
    private final CroutonCategory category;
    /**
     * Both colors start at 0 until set.
     */
    private int backgroundColor;
    private int foregroundColor;
    /**
     * Starts at 255 until setAlphaOnBackground changes it.
     */
    private int alphaOnBackground = 255;
    private Box image = NO_IMAGE;
    private Runnable onClick = NO_SPECIAL_ACTION;
    /**
     * Both flags start false.
     */
    private boolean permanent;
    private boolean showOnItems;

    public CroutonContent(String text, CroutonCategory category) {
        this.text = text;
        this.category = category;
    }

    public String getText() {
        return text;
    }

    public CroutonCategory getCategory() {
        return category;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public int getAlphaOnBackground() {
        return alphaOnBackground;
    }

    public void setAlphaOnBackground(int alphaOnBackground) {
        this.alphaOnBackground = alphaOnBackground;
    }

    public Box getImage() {
        return image;
    }

    public void setImage(Box image) {
        this.image = image;
    }

    public Runnable getOnClick() {
        return onClick;
    }

    public void setOnClick(Runnable onClick) {
        this.onClick = onClick;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    public boolean isShowOnItems() {
        return showOnItems;
    }

    public void setShowOnItems(boolean showOnItems) {
        this.showOnItems = showOnItems;
    }
}
