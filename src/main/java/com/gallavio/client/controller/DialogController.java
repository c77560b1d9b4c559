/*
 * Holds RunnableDialogOption, a dialog option whose click runs a caller-supplied action.
 */
package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/** Dialog helpers. */
public class DialogController {

    /**
     * No instances; the class only groups its nested type.
     */
    private DialogController() {
    }

    /** An option that runs an action when picked. */
    public static class RunnableDialogOption extends DialogOption {
        private final Runnable action;

        public RunnableDialogOption(DisplayManager displayManager, Screen screen, String label, int index,
                                    Runnable action) {
            super(displayManager, screen, label, index);
            this.action = action;
        }

        /**
         * Runs the action given at construction; with a null action a click does nothing beyond
         * the base behaviour.
         */
        @Override
        public void onClick() {
            if (action != null) {
                action.run();
            }
        }
    }
}
