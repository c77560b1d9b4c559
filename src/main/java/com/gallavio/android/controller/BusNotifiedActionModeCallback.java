/*
 * Posts a bus message when an action mode starts and another when it ends, each carrying the mode,
 * so bus listeners can follow the contextual bar. Subclasses still implement onPrepareActionMode
 * and onActionItemClicked.
 */
package com.gallavio.android.controller;

import android.support.v7.view.ActionMode;
import android.view.Menu;

import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/** An action mode callback that tells the bus when its mode is created and destroyed. */
public abstract class BusNotifiedActionModeCallback implements ActionMode.Callback {

    public static class ActionModeCreatedBusMessage extends BusMessage {
        private final ActionMode actionMode;

        public ActionModeCreatedBusMessage(ActionMode actionMode) {
            this.actionMode = actionMode;
        }

        public ActionMode getActionMode() {
            return actionMode;
        }
    }

    public static class ActionModeDestroyedBusMessage extends BusMessage {
        private final ActionMode actionMode;

        public ActionModeDestroyedBusMessage(ActionMode actionMode) {
            this.actionMode = actionMode;
        }

        public ActionMode getActionMode() {
            return actionMode;
        }
    }

    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The message goes out before returning true, and the menu is left empty here; an override
        // that inflates a menu keeps the message only by calling super.
        Bus.getInstance().sendMessage(new ActionModeCreatedBusMessage(mode));
        // Returning true lets the action mode be created; false would abort it.
        return true;
    }

    public void onDestroyActionMode(ActionMode mode) {
        // An override that does its own cleanup keeps this message only by calling super.
        Bus.getInstance().sendMessage(new ActionModeDestroyedBusMessage(mode));
    }
}
