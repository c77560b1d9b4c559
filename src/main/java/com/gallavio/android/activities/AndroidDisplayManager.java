/*
 * Maps the client's screen ids to activity classes and starts them. It also shows toasts,
 * snackbars, progress and alert dialogs, and a bottom banner ("crouton") on the activity that was
 * last reported as visible. Every UI change goes through runOnUi, so callers may use the manager
 * from any thread. Activities must call addVisibleActivityOnStack when they come to the front,
 * because getVisibleActivity is the fallback host for new screens, dialogs and croutons. Without a
 * visible activity, screens start in a new task from the application context and dialogs are
 * dropped. Progress dialogs are tracked by integer ids in a table shared between the caller's
 * thread and the UI thread.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.fragments.AndroidEditPictureAccountScreen;
import com.gallavio.android.monitor.MonitorHelper;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.source.RefreshablePlugin;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.CroutonContent;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Android display manager: screen ids become activities, dialogs, messages and croutons are shown
 * on the visible activity.
 */
public class AndroidDisplayManager implements DisplayManager {

    private static final String TAG_LOG = AndroidDisplayManager.class.getSimpleName();

    /**
     * Extras key that carries a source plugin id. startScreen reads it to choose between the track
     * screen and the item screen, and AndroidOpenItemScreen reads it back to find its plugin.
     */
    public static final String SOURCE_PLUGIN_ID_PARAM = "SOURCE_PLUGIN_ID_PARAM";

    /**
     * Uses the application context when there is one, so this long-lived manager does not hold an
     * activity. It serves toasts, connectivity checks and new-task starts.
     */
    private final Context context;
    /**
     * Bound to the main looper. runOnUi posts here from other threads, and crouton timeouts run
     * here too.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Progress dialogs by the id showProgressDialog returned. They are added on the UI thread and
     * removed by dismissProgressDialog. Hashtable is synchronized, so callers on other threads can
     * read it.
     */
    private final Hashtable<Integer, Dialog> dialogs = new Hashtable<Integer, Dialog>();
    /**
     * The counter is pre-incremented, so the first id handed out is 1001.
     */
    private int lastDialogId = 1000;
    /**
     * Weak, so a destroyed activity can still be collected while the manager lives on.
     */
    private WeakReference<Activity> visibleActivity;
    /**
     * The crouton last requested, kept so that showLastCrouton can put a permanent one back on a
     * newly visible activity.
     */
    private CroutonContent lastCrouton;
    /**
     * The banner view currently attached to an activity's content; there is at most one at a time.
     */
    private View croutonView;

    public AndroidDisplayManager(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static AndroidDisplayManager from(Context context) {
        return AppInitializer.i(context).getDisplayManager();
    }

    /** The activity class that shows a screen id, null if none. */
    public static Class<?> getScreenClass(int id) {
        // Ids are either AppFlowNavigator constants or literals. An id with no case returns null,
        // which startScreen logs before returning without starting anything.
        switch (id) {
            case AppFlowNavigator.SPLASH_SCREEN_ID: return AndroidSplashScreen.class;
            case AppFlowNavigator.LOGIN_SCREEN_ID: return AndroidLoginScreen.class;
            case AppFlowNavigator.MAIN_SCREEN_ID: return AndroidMainScreen.class;
            case 5: return AndroidSyncSettingsScreen.class;
            case 7: return AndroidOpenTrackScreen.class;
            case 8: return AndroidSendItemScreen.class;
            case 11: return AndroidSelectiveUploadScreen.class;
            case AppFlowNavigator.INTRO_SCREEN_ID: return AndroidIntroScreen.class;
            case AppFlowNavigator.WELCOME_SCREEN_ID: return AndroidWelcomeScreen.class;
            case 17: return AndroidAccountSettingsScreen.class;
            case 18: return AndroidChooseSubscriptionScreen.class;
            case 20: return AndroidLabelPickerScreen.class;
            case 21: return AndroidSaveToScreen.class;
            case AppFlowNavigator.OAUTH2_SCREEN_ID: return AndroidOAuth2Screen.class;
            case 24: return TrackPlaybackQuestion.class;
            case AppFlowNavigator.TERMS_SCREEN_ID: return AndroidTermsOfServiceScreen.class;
            case 26: return AndroidDebugToolScreen.class;
            case 27: return AndroidEditPictureAccountScreen.class;
            case 28: return AndroidWebViewScreen.class;
            case 29: return AndroidServiceSettingsScreen.class;
            case 31: return AndroidThisDeviceScreen.class;
            case 32: return AndroidErrorPageScreen.class;
            case 34: return AndroidFamilyMembersScreen.class;
            case 35: return AndroidFamilyInviteScreen.class;
            case 36: return IntroduceYourselfEditProfileActivity.class;
            case 37: return SimpleEditProfileActivity.class;
            case 38: return AndroidPickItemsFromSource.class;
            case 24851: return ResetActivity.class;
            default: return null;
        }
    }


    public void showScreen(int screenId) {
        // A request code of -1 means a plain startActivity with no result expected.
        startScreen(screenId, null, null, null, -1);
    }

    public void showScreen(int screenId, RefreshablePlugin plugin) {
        // The plugin id goes under two keys, one read by startScreen and the item screen, the
        // other under ResetActivity's key. With a null plugin the bundle stays empty, so for
        // screen 7 getInt returns its default 512 and the track screen is kept.
        Bundle extras = new Bundle();
        if (plugin != null) {
            extras.putInt(SOURCE_PLUGIN_ID_PARAM, plugin.getId());
            extras.putInt(ResetActivity.SOURCE_EXTRA, plugin.getId());
        }
        startScreen(screenId, extras, null, null, -1);
    }

    public void showScreen(int screenId, Map<String, ?> params) {
        startScreen(screenId, toBundle(params), null, null, -1);
    }

    public void showScreen(int screenId, String action, Object extra) {
        // Only a Map extra becomes intent extras; an extra of any other type is dropped.
        Bundle extras = extra instanceof Map ? toBundle((Map<String, ?>) extra) : null;
        startScreen(screenId, extras, action, null, -1);
    }

    public void showScreenFromParent(int screenId, Screen parent, Map<String, Object> params) {
        // The screen id doubles as the request code, so the parent's onActivityResult sees it
        // again, for example 20 for the label picker in AndroidOpenItemScreen.
        startScreen(screenId, toBundle(params), null, getActivity(parent), screenId);
    }

    public void hideScreen(Screen screen) {
        // Only an activity can be finished; any other kind of UI object is ignored.
        final Object a = screen != null ? screen.getUiScreen() : null;
        if (a instanceof Activity) {
            runOnUi(new Runnable() {
                public void run() {
                    ((Activity) a).finish();
                }
            });
        }
    }

    public void shareText(Screen screen, final String title, final String text) {
        // Resolved on the caller's thread. It falls back to the visible activity and may be null.
        final Activity from = getActivity(screen);
        runOnUi(new Runnable() {
            public void run() {
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, text);
                Intent chooser = Intent.createChooser(send, title);
                if (from != null) {
                    from.startActivity(chooser);
                } else {
                    // A chooser started from a non-activity context needs NEW_TASK.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(chooser);
                }
            }
        });
    }

    private void startScreen(int screenId, Bundle extras, String action, Activity parent, int requestCode) {
        Class<?> cls = getScreenClass(screenId);
        // Trace: extras holding the plugin id 128 give 128 != 512, so the item screen is used. The
        // id 512, or no key at all (which yields the default 512), keeps the track screen.
        if (screenId == 7 && extras != null && extras.getInt(SOURCE_PLUGIN_ID_PARAM, 512) != 512) {
            // only music plays in the track screen: the other sources' items open in the pages
            cls = AndroidOpenItemScreen.class;
        }
        if (cls == null) {
            Log.error(TAG_LOG, "Unknown screen id " + screenId);
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing screen " + screenId + " " + cls.getSimpleName());
        }
        // The host is the parent first, then the visible activity, else nothing, in which case the
        // application context is used below.
        Activity from = parent != null ? parent : getVisibleActivity();
        Intent intent = new Intent(from != null ? from : context, cls);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (action != null) {
            intent.setAction(action);
        }
        if (screenId == AppFlowNavigator.MAIN_SCREEN_ID) {
            // With CLEAR_TOP and SINGLE_TOP, an existing main screen instance is reused: the
            // activities above it are finished and the intent is delivered to it rather than
            // creating a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        if (from == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (requestCode >= 0) {
            from.startActivityForResult(intent, requestCode);
        } else {
            from.startActivity(intent);
        }
        if (screenId == AppFlowNavigator.MAIN_SCREEN_ID) {
            // the user is signed in: items shared meanwhile are received now
            AndroidReceiveShare.startKept(context);
        }
    }

    private static Bundle toBundle(Map<String, ?> params) {
        // Integer, Long and Boolean values keep their type, and any other non-null value is stored
        // as its toString string. Null values are skipped, and a null map gives an empty bundle.
        // For example, {SOURCE_PLUGIN_ID_PARAM: Integer 128} becomes putInt, so a later getInt
        // reads back 128.
        Bundle b = new Bundle();
        if (params != null) {
            for (Map.Entry<String, ?> e : params.entrySet()) {
                Object v = e.getValue();
                if (v instanceof Integer) {
                    b.putInt(e.getKey(), (Integer) v);
                } else if (v instanceof Long) {
                    b.putLong(e.getKey(), (Long) v);
                } else if (v instanceof Boolean) {
                    b.putBoolean(e.getKey(), (Boolean) v);
                } else if (v != null) {
                    b.putString(e.getKey(), v.toString());
                }
            }
        }
        return b;
    }


    public void addVisibleActivityOnStack(Activity activity) {
        // Replaces the previous activity. The crouton view is removed because it lived in the
        // previous activity's view tree.
        visibleActivity = new WeakReference<Activity>(activity);
        removeCroutonView();
    }

    /** The activity on screen now, null if none. */
    public Activity getVisibleActivity() {
        Activity a = visibleActivity != null ? visibleActivity.get() : null;
        // An activity that is finishing counts as no visible activity.
        return a != null && !a.isFinishing() ? a : null;
    }

    private Activity getActivity(Object screen) {
        // Accepts either a Screen, which is unwrapped to its UI object, or the UI object itself.
        Object ui = screen instanceof Screen ? ((Screen) screen).getUiScreen() : screen;
        return ui instanceof Activity ? (Activity) ui : getVisibleActivity();
    }

    private void runOnUi(Runnable r) {
        // Runs at once on the main thread so that callers there see the effect immediately; from
        // other threads it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }


    public void showMessage(Screen screen, final String message) {
        runOnUi(new Runnable() {
            public void run() {
                // The toast uses the application context, so it shows even with no activity; the
                // screen argument is not used.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showSnackBar(final View root, final String message, final String actionLabel, final Runnable action) {
        runOnUi(new Runnable() {
            public void run() {
                // Snackbar.make searches upward from root for a suitable parent, so any view in
                // the hierarchy will do.
                Snackbar bar = Snackbar.make(root, message, Snackbar.LENGTH_LONG);
                if (action != null) {
                    bar.setAction(actionLabel, new View.OnClickListener() {
                        public void onClick(View v) {
                            action.run();
                        }
                    });
                }
                bar.show();
            }
        });
    }

    public Dialog createDialog(int id) {
        // Returns the registered dialog or null. The dialog is registered from a posted task, so a
        // call made right after showProgressDialog from another thread can return null.
        return dialogs.get(id);
    }

    public int showProgressDialog(Screen screen, String message) {
        return showProgressDialog(screen, message, null);
    }

    public int showProgressDialog(Screen screen, final String message, final Runnable onCancel) {
        final Activity a = getActivity(screen);
        final int id;
        // Locks the dialogs table to guard the id counter across threads.
        synchronized (dialogs) {
            id = ++lastDialogId;
        }
        // With no activity an id is still returned, so the caller's later dismiss finds nothing
        // and does nothing.
        if (a == null) {
            return id;
        }
        runOnUi(new Runnable() {
            public void run() {
                ProgressDialog d = new ProgressDialog(a);
                d.setMessage(message);
                d.setIndeterminate(true);
                // The user can cancel only when a cancel callback was given.
                d.setCancelable(onCancel != null);
                if (onCancel != null) {
                    d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            onCancel.run();
                        }
                    });
                }
                // Registered before show, and also when the activity is finishing, so
                // dismissProgressDialog can always remove it.
                dialogs.put(id, d);
                if (!a.isFinishing()) {
                    d.show();
                }
            }
        });
        return id;
    }

    public void dismissProgressDialog(Screen screen, final int id) {
        runOnUi(new Runnable() {
            public void run() {
                // The dialog is removed from the table whether or not it is showing. dismiss can
                // throw when the dialog's window is gone, so the exception is logged instead.
                Dialog d = dialogs.remove(id);
                if (d != null && d.isShowing()) {
                    try {
                        d.dismiss();
                    } catch (Exception e) {
                        Log.error(TAG_LOG, "Cannot dismiss dialog " + id, e);
                    }
                }
            }
        });
    }

    public void showOkDialog(Screen screen, String message, String okLabel) {
        showOkDialog(screen, message, okLabel, null, true);
    }

    public void showOkDialog(Screen screen, String message, String okLabel, Runnable onOk, boolean cancelable) {
        showDialog(screen, null, message, null, cancelable, okLabel, onOk, null, null, null, null);
    }

    public void askGeneralTwoAnswersQuestion(Screen screen, String message, Runnable action1, String label1,
            Runnable action2, String label2, long timeout) {
        // Not cancelable. label1 is the positive button and label2 the negative one.
        showDialog(screen, null, message, null, false, label1, action1, label2, action2, null, null);
    }

    public void askGeneralThreeAnswersQuestion(Screen screen, String message, Runnable action1, String label1,
            Runnable action2, String label2, Runnable action3, String label3, long timeout) {
        showDialog(screen, null, message, null, false, label1, action1, label2, action2, label3, action3);
    }

    public void askYesNoQuestion(Screen screen, String message, Runnable yes, Runnable no, String extraText,
            long timeout) {
        // A non-empty extraText is appended on its own line below the message.
        String text = extraText != null && extraText.length() > 0 ? message + "\n" + extraText : message;
        showDialog(screen, null, text, null, false, label("dialog_yes"), yes, label("dialog_no"), no, null, null);
    }

    public void askOkCancelQuestion(Screen screen, String message, Runnable ok, Runnable cancel, long timeout) {
        showDialog(screen, null, message, null, false, label("dialog_ok"), ok, label("dialog_cancel"), cancel,
                null, null);
    }

    public void showDialogWithEditText(Activity screen, String okLabel, String cancelLabel, Runnable okAction,
            Runnable cancelAction, String title, View input) {
        // Cancelable; the given input view forms the body in place of a message.
        showDialog(screen, title, null, input, true, okLabel, okAction, cancelLabel, cancelAction, null, null);
    }

    public void promptSelection(Screen screen, final String question, final DialogOption[] options,
            final int defaultIndex) {
        final Activity a = getActivity(screen);
        // Without a host activity or options, nothing is shown.
        if (a == null || options == null) {
            return;
        }
        runOnUi(new Runnable() {
            public void run() {
                String[] labels = new String[options.length];
                for (int i = 0; i < options.length; i++) {
                    labels[i] = options[i].getDescription();
                }
                new AlertDialog.Builder(a).setTitle(question)
                        .setSingleChoiceItems(labels, defaultIndex, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                options[which].onClick();
                            }
                        }).show();
            }
        });
    }

    private String label(String key) {
        Controller c = Controller.getInstance();
        // Falls back to the key itself when there is no controller or no localization.
        return c != null && c.getLocalization() != null ? c.getLocalization().getLanguage(key) : key;
    }

    private void showDialog(Object screen, final String title, final String message, final View view,
            final boolean cancelable, final String l1, final Runnable a1, final String l2, final Runnable a2,
            final String l3, final Runnable a3) {
        // Resolved on the caller's thread; without an activity the dialog is only logged.
        final Activity a = getActivity(screen);
        if (a == null) {
            Log.error(TAG_LOG, "No activity to show dialog: " + message);
            return;
        }
        runOnUi(new Runnable() {
            public void run() {
                // Checked again on the UI thread, because the activity may finish between the post
                // and the run.
                if (a.isFinishing()) {
                    return;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(a).setCancelable(cancelable);
                if (title != null) {
                    b.setTitle(title);
                }
                if (message != null) {
                    b.setMessage(message);
                }
                if (view != null) {
                    b.setView(view);
                }
                // Buttons map in order: l1 is positive, l2 negative and l3 neutral. l2 and l3 are
                // added only when their label is non-null.
                b.setPositiveButton(l1, clickRunning(a1));
                if (l2 != null) {
                    b.setNegativeButton(l2, clickRunning(a2));
                }
                if (l3 != null) {
                    b.setNeutralButton(l3, clickRunning(a3));
                }
                b.show();
            }
        });
    }

    /**
     * A null runnable still gives a button, which just closes the dialog.
     */
    private static DialogInterface.OnClickListener clickRunning(final Runnable r) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (r != null) {
                    r.run();
                }
            }
        };
    }


    public boolean isConnectionAvailableOrDisplayMessage(Screen screen, String noConnectionMessage) {
        return isConnectionAvailableOrDisplayMessage((Object) screen, noConnectionMessage);
    }

    /** Same check for a plain activity or a screen. */
    public boolean isConnectionAvailableOrDisplayMessage(Object screen, String noConnectionMessage) {
        // The screen argument is not used. The result comes from the active network, and the toast
        // appears only when a message is given.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        boolean connected = info != null && info.isConnected();
        if (!connected && noConnectionMessage != null) {
            showMessage(null, noConnectionMessage);
        }
        return connected;
    }


    public void showCrouton(final CroutonContent content) {
        // Recorded on the caller's thread before the post, so hideAllCroutons and showLastCrouton
        // see it at once.
        lastCrouton = content;
        runOnUi(new Runnable() {
            public void run() {
                // Clears any previous banner so that only one shows.
                removeCroutonView();
                Activity a = getVisibleActivity();
                ViewGroup root = a != null ? (ViewGroup) a.findViewById(android.R.id.content) : null;
                // The content root must be a FrameLayout, so that bottom gravity in the layout
                // params pins the banner to the bottom.
                if (root == null || !(root instanceof FrameLayout)) {
                    return;
                }
                TextView v = new TextView(a);
                v.setText(content.getText());
                v.setTextColor(content.getForegroundColor());
                v.setBackgroundColor(content.getBackgroundColor());
                v.getBackground().setAlpha(content.getAlphaOnBackground());
                v.setGravity(Gravity.CENTER);
                // Converts 8dp to pixels; for example, a density of 2.0 gives 16px of padding on
                // each side.
                int pad = (int) (8 * a.getResources().getDisplayMetrics().density);
                v.setPadding(pad, pad, pad, pad);
                Object img = content.getImage() != null ? content.getImage().getContent() : null;
                // Only Integer image content is used, as a drawable resource placed left of the
                // text.
                if (img instanceof Integer) {
                    v.setCompoundDrawablesWithIntrinsicBounds((Integer) img, 0, 0, 0);
                }
                final Runnable onClick = content.getOnClick();
                v.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (onClick != null) {
                            onClick.run();
                        }
                    }
                });
                // The category tag lets hideAllCroutons match this view later.
                v.setTag(content.getCategory());
                root.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                croutonView = v;
                if (!content.isPermanent()) {
                    final View shown = v;
                    // After 4000ms a non-permanent banner is removed. The identity check keeps an
                    // older timer from removing a newer banner.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (croutonView == shown) {
                                removeCroutonView();
                                lastCrouton = null;
                            }
                        }
                    }, 4000);
                }
            }
        });
    }

    public void showLastCrouton() {
        // Only permanent croutons come back, typically after addVisibleActivityOnStack removed the
        // view from the previous activity.
        if (lastCrouton != null && lastCrouton.isPermanent()) {
            showCrouton(lastCrouton);
        }
    }

    public void hideAllCroutons(final CroutonContent.CroutonCategory category) {
        // Categories are compared by identity. The pending crouton is forgotten here, and the view
        // is removed on the UI thread.
        if (lastCrouton != null && lastCrouton.getCategory() == category) {
            lastCrouton = null;
        }
        runOnUi(new Runnable() {
            public void run() {
                if (croutonView != null && croutonView.getTag() == category) {
                    removeCroutonView();
                }
            }
        });
    }

    private void removeCroutonView() {
        // Detaches the view only while it still has a ViewGroup parent; the field is cleared in
        // either case.
        if (croutonView != null && croutonView.getParent() instanceof ViewGroup) {
            ((ViewGroup) croutonView.getParent()).removeView(croutonView);
        }
        croutonView = null;
    }


    public void reportToMonitor(String tag) {
        reportToMonitor(tag, null);
    }

    public void reportToMonitor(String tag, HashMap<String, String> extras) {
        Controller controller = Controller.getInstance();
        // Nothing is sent unless the monitor framework is enabled and the user allowed sending.
        if (controller == null || !controller.isMonitorFrameworkEnabledAndAllowedByUserToSentInformation()) {
            return;
        }
        Bundle b = null;
        // The extras are copied into a Bundle of strings; null extras send a null bundle.
        if (extras != null) {
            b = new Bundle();
            for (Map.Entry<String, String> e : extras.entrySet()) {
                b.putString(e.getKey(), e.getValue());
            }
        }
        new MonitorHelper(controller.getCustomization()).getMonitor().sendEvent(context, tag, b);
    }
}
