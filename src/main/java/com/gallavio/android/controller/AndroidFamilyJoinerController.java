/*
 * Drives the family-invite joining widget on Android, pushing inherited state (progress,
 * messageType, visible, text) into views found by id under the supplied layout through the
 * overridden update hooks. The widget starts with a single OK button that hides it and drops the
 * pending invite token. askQuestion swaps that for a no/confirm pair that run caller-supplied
 * tasks. getAcceptTask returns a Runnable that checks connectivity, starts a background join with
 * the invite token and reports a monitoring event. When the join finishes, the button row goes
 * back to the single OK button and a success or error icon and message are shown.
 */
package com.gallavio.android.controller;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gallavio.android.monitor.MonitorReporter;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FamilyHelper;
import com.gallavio.client.controller.FamilyJoinerController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.Screen;
import com.gallavio.sapisync.SapiException;
import com.telus.cloudapp.R;

/**
 * Android specific controller for family joiner widget
 */
public class AndroidFamilyJoinerController extends FamilyJoinerController {

    /**
     * Root of the widget layout; every view used here is looked up by id beneath it, and only the
     * visibility and text lookups tolerate a missing view.
     */
    private final View view;
    protected Screen screen;

    /**
     * Static factory; the constructor is private, so instances are created only through this
     * method.
     */
    public static AndroidFamilyJoinerController from(View v, Screen screen) {
        return new AndroidFamilyJoinerController(v, screen);
    }

    private AndroidFamilyJoinerController(View view, Screen screen) {
        this.screen = screen;
        this.view = view;
        // Adding the dismiss button here means a freshly built widget already shows one OK button
        // before any question is asked.
        addDismissButton();
    }

    private void addDismissButton() {
        ViewGroup buttons = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        String ok = Controller.getInstance().getLocalization().getLanguage("dialog_ok");
        Button okButton = addButtonToView(buttons, ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisible(false);
                // Removing the pending token on dismiss discards the stored invite even when it
                // was never accepted.
                Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
            }
        });
    }

    /**
     * Each call appends to the end of the container, so buttons appear in the order they are
     * added.
     */
    private Button addButtonToView(ViewGroup buttons, String label) {
        AppCompatButton button = new AppCompatButton(buttons.getContext());
        button.setText(label);
        buttons.addView(button);
        return button;
    }

    @Override
    protected void updateProgress() {
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.familyjoinerwidget_progress);
        // INVISIBLE rather than GONE keeps the space of the buttons and the image/text area
        // reserved, so the layout does not jump while progress is shown.
        if (progress) {
            bar.setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.INVISIBLE);
        } else {
            bar.setVisibility(View.INVISIBLE);
            view.findViewById(R.id.familyjoinerwidget_button_container).setVisibility(View.VISIBLE);
            view.findViewById(R.id.familyjoinerwidget_imageandtextlayout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void updateMessageType() {
        ImageView familyjoinerwidget_icon = (ImageView) view.findViewById(R.id.familyjoinerwidget_icon);
        // SUCCESS and ERROR show the matching icon; GENERIC and any other value remove the icon
        // from the layout with GONE.
        switch (messageType) {
            case SUCCESS:
                familyjoinerwidget_icon.setImageResource(R.drawable.ic_success);
                familyjoinerwidget_icon.setVisibility(View.VISIBLE);
                break;
            case ERROR:
                familyjoinerwidget_icon.setImageResource(R.drawable.ic_error);
                familyjoinerwidget_icon.setVisibility(View.VISIBLE);
                break;
            case GENERIC:
            default:
                familyjoinerwidget_icon.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void updateVisibility() {
        View familyjoinerwidget = view.findViewById(R.id.familyjoinerwidget);
        // If the layout has no such view, the visibility change is silently skipped.
        if (familyjoinerwidget != null) {
            if (visible) {
                familyjoinerwidget.setVisibility(View.VISIBLE);
            } else {
                familyjoinerwidget.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void updateText() {
        TextView txt_familyJoiner = (TextView) view.findViewById(R.id.txt_familyjoiner);
        if (txt_familyJoiner != null) {
            txt_familyJoiner.setText(text);
        }
    }

    @Override
    protected void askQuestion(String question,
                               String confirnmButtonText, String noButtonText, final Runnable yesTask, final Runnable noTask) {

        ViewGroup buttons = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);

        // Clearing first replaces the OK button or buttons from an earlier question instead of
        // adding to them.
        removeAllButtons();

        setText(question);
        setMessageType(MessageType.GENERIC);

        // The no button is added before the confirm button, so it appears first; both listeners
        // only run the supplied tasks and leave widget changes to those tasks.
        Button no = addButtonToView(buttons, noButtonText);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noTask.run();
            }
        });

        Button accept = addButtonToView(buttons, confirnmButtonText);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yesTask.run();
            }
        });

        setVisible(true);
    }

    @Override
    protected Runnable getAcceptTask(String familyInviteToken) {
        // Raw AsyncTask: onPreExecute shows progress on the UI thread, doInBackground joins off
        // it, onPostExecute shows the outcome. An AsyncTask instance can execute only once, so a
        // second run of the returned Runnable throws IllegalStateException instead of joining
        // again.
        final AsyncTask acceptTask = new AsyncTask() {

            // Carries the outcome from the background thread to onPostExecute.
            class Result {
                public final boolean success;
                public final String message;

                public Result(boolean success, String message) {
                    this.success = success;
                    this.message = message;
                }
            }

            @Override
            protected void onPreExecute() {
                setProgress(true);
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // The token arrives as params[0]; it is removed from the global properties only
                // after a successful join. A SapiException yields a helper-built message and any
                // other exception a generic localized one, so a non-null Result is always
                // returned.
                try {
                    FamilyHelper.getInstance().joinFamilyAndTriggerRefresh((String) params[0]);
                    Controller.getGlobalProperties().remove(Controller.GlobalProperty.PENDING_FAMILY_INVITE_TOKEN);
                } catch (SapiException e) {
                    return new Result(false, FamilyHelper.getInstance().getJoinigFamilyUserMessageFromException(e));
                } catch (Exception e) {
                    return new Result(false, Controller.getInstance().getLocalization().getLanguage("user_message_for_error__generic__joiningfamily"));
                }
                return new Result(true, Controller.getInstance().getLocalization().getLanguage("family_joined_family_message"));
            }

            @Override
            protected void onPostExecute(Object result) {
                setProgress(false);
                Result outcome = (Result) result;
                // The question buttons are replaced by the single OK button whatever the outcome.
                removeAllButtons();
                addDismissButton();
                setMessageType(outcome.success ? MessageType.SUCCESS : MessageType.ERROR);
                setText(outcome.message);
                // The importing message is shown only after a successful join.
                if (outcome.success) {
                    Controller.getInstance().getDisplayManager().showMessage(getScreen(), Controller.getInstance().getLocalization().getLanguage("family_wall_importing_toast"));
                }
            }
        };


        final Runnable task = new Runnable() {

            @Override
            public void run() {

                // The connectivity check runs only when the view's context is an Activity, and
                // that context is then used as the Screen for the no-connection message. Without a
                // connection, the message is shown and run returns before starting the join or
                // reporting.
                Object activity = view.getContext();
                if (activity instanceof Activity) {
                    Localization localization = Controller.getInstance().getLocalization();
                    String message = localization.getLanguage("no_connection_toast");
                    Screen screen = (Screen) view.getContext();
                    if (!Controller.getInstance().getDisplayManager().isConnectionAvailableOrDisplayMessage(screen, message)) {
                        return;
                    }
                }

                // The event is reported as soon as the join starts, before its result is known.
                acceptTask.execute(familyInviteToken);
                reportAcceptInviteToMonitor();
            }

            private void reportAcceptInviteToMonitor() {
                Localization localization = Controller.getInstance().getLocalization();
                String eventTag = localization.getLanguage("monitor_tag_family_hub");
                MonitorReporter.reportEvent(view.getContext(), eventTag, createReportInviteToMonitorBundle());
            }

            private Bundle createReportInviteToMonitorBundle() {
                Localization localization = Controller.getInstance().getLocalization();
                Bundle b = new Bundle();
                // The bundle holds a single entry mapping the localized action key to the
                // localized accept tag.
                b.putString(localization.getLanguage("monitor_tag_action"), localization.getLanguage("monitor_tag_family_accept"));
                return b;
            }
        };

        return task;

    }

    private void removeAllButtons() {
        ViewGroup buttons = (ViewGroup) view.findViewById(R.id.familyjoinerwidget_button_container);
        buttons.removeAllViews();
    }

    /**
     * Screen used when showing the importing message after a successful join.
     */
    public Screen getScreen() {
        return screen;
    }
}
