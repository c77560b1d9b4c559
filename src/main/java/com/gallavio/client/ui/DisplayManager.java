/*
 * Platform contract for showing and hiding screens, messages, dialogs and croutons, and for
 * reporting tags to the monitor. Screens are addressed by int ids, and the user's choices come
 * back as Runnable callbacks.
 */
package com.gallavio.client.ui;

import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.source.RefreshablePlugin;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows screens, dialogs, messages and croutons on the platform.
 */
public interface DisplayManager {

    void showScreen(int screenId);

    void showScreen(int screenId, RefreshablePlugin plugin);

    void showScreen(int screenId, Map<String, ?> params);

    void showScreen(int screenId, String action, Object extra);

    /**
     * Opens a screen whose result goes back to the parent (request code = screenId).
     */
    void showScreenFromParent(int screenId, Screen parent, Map<String, Object> params);

    void hideScreen(Screen screen);

    /** Offers the text to the platform's own share chooser, under the title. */
    void shareText(Screen screen, String title, String text);

    /**
     * Also called from worker threads, for example by SyncSettingsScreenController.sendLog().
     */
    void showMessage(Screen screen, String message);

    /**
     * Returns an id that is passed to dismissProgressDialog to close this dialog.
     */
    int showProgressDialog(Screen screen, String message);

    int showProgressDialog(Screen screen, String message, Runnable onCancel);

    void dismissProgressDialog(Screen screen, int id);

    void showOkDialog(Screen screen, String message, String okLabel);

    void showOkDialog(Screen screen, String message, String okLabel, Runnable onOk, boolean cancelable);

    /**
     * Each label is paired with the Runnable given just before it, which runs when the user picks
     * that answer.
     */
    void askGeneralTwoAnswersQuestion(Screen screen, String message, Runnable action1, String label1,
            Runnable action2, String label2, long timeout);

    void askGeneralThreeAnswersQuestion(Screen screen, String message, Runnable action1, String label1,
            Runnable action2, String label2, Runnable action3, String label3, long timeout);

    void askYesNoQuestion(Screen screen, String message, Runnable yes, Runnable no, String extraText, long timeout);

    void askOkCancelQuestion(Screen screen, String message, Runnable ok, Runnable cancel, long timeout);

    void promptSelection(Screen screen, String question, DialogOption[] options, int defaultIndex);

    boolean isConnectionAvailableOrDisplayMessage(Screen screen, String noConnectionMessage);

    void showCrouton(CroutonContent content);

    void hideAllCroutons(CroutonContent.CroutonCategory category);

    void reportToMonitor(String tag);

    void reportToMonitor(String tag, HashMap<String, String> extras);
}
