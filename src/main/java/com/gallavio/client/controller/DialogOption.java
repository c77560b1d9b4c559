package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * One choice of a selection dialog (DisplayManager.promptSelection). Subclasses say what a
 * click does.
 */
public class DialogOption {

    protected final DisplayManager displayManager;
    protected final Screen screen;
    private final String description;
    /**
     * RunnableDialogOption passes its index here.
     */
    private final int value;
    /**
     * false until setDark is called, so options are drawn as primary choices by default.
     */
    private boolean dark;

    public DialogOption(DisplayManager displayManager, Screen screen, String description, int value) {
        this.displayManager = displayManager;
        this.screen = screen;
        this.description = description;
        this.value = value;
    }

    /** Runs when the user picks this option; the base option only closes the dialog. */
    public void onClick() {
    }

    public String getDescription() {
        return description;
    }

    public int getValue() {
        return value;
    }

    /** A dark option is drawn as a secondary (dismissing) choice. */
    public void setDark(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }

    public Screen getScreen() {
        return screen;
    }
}
