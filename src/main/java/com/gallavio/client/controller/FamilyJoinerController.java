/*
 * Holds the widget state for a family invite (visibility, progress, text and message type) and
 * leaves drawing and joining to subclasses. Each setter stores its value first and then calls the
 * matching update hook, so a hook reads the new protected field. handleInvite poses the question
 * through the subclass, with the yes task from getAcceptTask. The no task drops the pending invite
 * token and hides the widget.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;

/**
 * The widget offering to join a family the user was invited to. Subclasses draw the state and
 * perform the join.
 */
public abstract class FamilyJoinerController {

    /** How the widget's message is presented. */
    public enum MessageType {
        SUCCESS, ERROR, GENERIC
    }

    protected boolean progress;
    protected boolean visible;
    protected String text;
    /**
     * GENERIC until setMessageType changes it.
     */
    protected MessageType messageType = MessageType.GENERIC;

    /** Asks the user whether to join the family of the invite; declining forgets the invite. */
    public void handleInvite(String token) {
        Localization localization = Controller.getInstance().getLocalization();
        askQuestion(localization.getLanguage("family_join_question"),
                localization.getLanguage("family_join_accept"),
                localization.getLanguage("family_join_decline"),
                getAcceptTask(token), new Runnable() {
                    public void run() {
                        // Only declining removes the token here; accepting leaves that to the task
                        // from getAcceptTask.
                        Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                        setVisible(false);
                    }
                });
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        updateVisibility();
    }

    public void setProgress(boolean progress) {
        this.progress = progress;
        updateProgress();
    }

    public void setText(String text) {
        this.text = text;
        updateText();
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
        updateMessageType();
    }

    protected abstract void updateProgress();

    protected abstract void updateMessageType();

    protected abstract void updateVisibility();

    protected abstract void updateText();

    protected abstract void askQuestion(String question, String confirmText, String noText, Runnable yes, Runnable no);

    protected abstract Runnable getAcceptTask(String familyInviteToken);
}
