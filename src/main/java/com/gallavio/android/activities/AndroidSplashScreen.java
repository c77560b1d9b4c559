/*
 * Shows the splash screen. Once runtime permissions are granted, it runs a background
 * initialization and a minimum-display timer side by side, then moves on to the next screen of the
 * app flow. When a first-run-and-login URL is configured and a credentials check is pending, it
 * loads that URL in an embedded WebView instead. A JavaScript bridge on the callback page hands
 * back credentials, logs in and advances the flow. InitializationThread sets
 * initializationCompleted, SplashScreenTimer waits for it and calls continueNavigation, and
 * WebView callbacks report intro readiness. The three flags guarded by introNavigationReadyLock
 * let whichever event arrives last show the web view or leave.
 */
package com.gallavio.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.TweakedWebViewClient;
import com.gallavio.android.runtime.permissions.PermissionHandler;
import com.gallavio.android.runtime.permissions.PermissionUtil;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.source.media.MediaStorageHandler;
import com.gallavio.client.controller.AuthenticationController;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ProfileHelper;
import com.gallavio.client.controller.ServerCapsHandler;
import com.gallavio.client.controller.TermsAndConditionsHandler;
import com.gallavio.client.engine.ClientActionFactory;
import com.gallavio.client.engine.ClientActionHandlerFactory;
import com.gallavio.client.engine.ClientActionUrlManager;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.services.ExternalServices;
import com.gallavio.client.source.Devices;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.AppFlowNavigator;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.SplashScreen;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.sapisync.SapiSyncHandler;
import com.gallavio.sync.BasicCredentials;
import com.gallavio.sync.BasicCredentialsProvider;
import com.gallavio.sync.CredentialsProvider;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;
import com.telus.cloudapp.R;

import java.net.URI;
import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the splash step of the app flow; getScreenId reports SPLASH_SCREEN_ID so the flow
 * navigator can pick the screen that follows it.
 */
public class AndroidSplashScreen extends AppCompatActivity implements SplashScreen {
    private AndroidDisplayManager androidDisplayManager;
    private AndroidLocalization androidLocalization;
    /**
     * Assigned on the UI thread only in the SD card failure branch of InitializationThread, where
     * it shows the OK dialog.
     */
    private DisplayManager displayManager;

    private static final String TAG_LOG = com.gallavio.android.activities.AndroidSplashScreen.class.getSimpleName();
    private ClientActionUrlManager clientActionUrlManager;
    private Controller controller;
    private WebView introWebView;

    private View splashLogo;
    private View loadingView;

    // forces dismiss
    private boolean forceDismiss = false;
    /**
     * Set in onDestroy and read by continueNavigation on the timer thread, so a timer that
     * finishes after the activity is gone does not navigate; volatile makes the write visible
     * across threads.
     */
    private volatile boolean screenClosed = false;
    /**
     * Set only at the end of the normal branch of InitializationThread; SplashScreenTimer polls it
     * every 100 ms and calls continueNavigation only after it turns true or the timer is
     * interrupted.
     */
    private volatile boolean initializationCompleted = false;

    /**
     * Guards the three flags below, which the timer thread and the WebView callbacks both read and
     * write, so exactly one side sees the other already done and performs the transition.
     */
    private final Object introNavigationReadyLock = new Object();
    /**
     * Set when the timer thread reaches continueNavigation with the first-run-and-login flow
     * active.
     */
    private boolean splashScreenReady = false;
    /**
     * Set each time a page in the intro web view finishes loading without an error.
     */
    private boolean introScreenReady = false;
    /**
     * Set when the login started from the callback page fails with an unexpected exception.
     */
    private boolean introScreenFailed = false;
    /**
     * True only from the moment the callback page finishes loading until the first returnValues
     * call; every page start clears it, so the bridge acts at most once per callback load.
     */
    private volatile boolean callbackPageLoaded = false;
    private PermissionHandler permissionHandler;
    /**
     * Numbered request codes kept as constants of the activity.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
    private final int REQUEST_APP_SETTINGS = 123;

    @Override
    public void onCreate(Bundle icicle) {
        // The layout is inflated here because SplashScreenTasks later looks up its views by id.
        super.onCreate(icicle);
        Log.info(TAG_LOG, "onCreate");

        setContentView(R.layout.actsplashscreen);

        androidDisplayManager = new AndroidDisplayManager(getApplicationContext());
        androidLocalization = new AndroidLocalization(getApplicationContext());
        SplashScreenInit();
    }

    private void SplashScreenInit(){
        // Bound to this activity; onRequestPermissionsResult uses the same instance to judge the
        // answer.
        permissionHandler = new PermissionHandler( AndroidSplashScreen.this);
        // check the permission and then init
        List<String> permissionsNotGranted = PermissionUtil.getPermissionsNotGranted(getApplicationContext());
        // When any permission is missing, SplashScreenTasks is deferred until
        // onRequestPermissionsResult reports all required ones granted; otherwise it runs at once.
        if(permissionsNotGranted.size()>0){
            // show reason dialog and then show other screen
            permissionHandler.showDisclaimer(permissionsNotGranted.toArray(new String[permissionsNotGranted.size()]));
        }else{
            SplashScreenTasks();
        }
    }
    /**
     * Skips the superclass call, so no view or fragment state is written into the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        // the instance state is not saved
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults) {
        // This is the only path to initialization after the disclaimer; if a required permission
        // is denied, the denial dialog is shown and neither thread is started.
        if(permissionHandler.isWholeRequiredPermissionsGranted(requestCode, grantResults))
            SplashScreenTasks();
        else
            permissionHandler.ShowDeniedPermissionsDialog();
    }

    private void SplashScreenTasks() {
        Log.info(TAG_LOG, "SplashScreen tasks");

        // Obtained first because every later step, both threads and the JavaScript bridge go
        // through this controller.
        controller = AppInitializer.i(this).getController();

        clientActionUrlManager = new ClientActionUrlManager(new ClientActionFactory(), new ClientActionHandlerFactory());

        // Check that the activity is still the top+root of the stack.
        // If not, i.e. if the application icon is clicked when it's already opened in background,
        // we close the current activity to avoid to duplicate the activity stack.
        // If the activity is launched because of a sharing operation, we don't by pass this check
        Intent intent = getIntent();
        String intentAction = intent.getAction();
        // Because && binds tighter than ||, the launcher category is required only for
        // ACTION_MAIN. Example: tapping the icon while the app is already in the background gives
        // a non-root activity with MAIN plus LAUNCHER, so it finishes; a share intent also
        // finishes it when it is not the root.
        if (!isTaskRoot() && intentAction != null
                && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction.equals(Intent.ACTION_MAIN) ||
                        intentAction.equals(Intent.ACTION_SEND) ||
                        intentAction.equals(Intent.ACTION_SEND_MULTIPLE))) {
            Log.info(TAG_LOG, "Main Activity (splash screen) is not the root. Finishing Main Activity instead of launching.");
            finish();
            return;
        }
        // Shared items are stored for later, and the splash screen continues normally.
        if (Intent.ACTION_SEND.equals(intentAction) || Intent.ACTION_SEND_MULTIPLE.equals(intentAction)) {
            // the shared items wait for the main screen, that is for the user to be signed in
            AndroidReceiveShare.keep(intent);
        }

        if (getIntent() != null) {
            Log.info(TAG_LOG, "splash screen got intent with flag: " + getIntent().getFlags());
        } else {
            Log.info(TAG_LOG, "Splash screen launched with no intent");
        }

        // Views are looked up here rather than in onCreate, so they stay null until permissions
        // are granted; the UI runnables below depend on them.
        splashLogo = findViewById(R.id.splashscreen_logo);
        loadingView = findViewById(R.id.splashscreen_loadingview);
        introWebView = (WebView) findViewById(R.id.splashscreen_webview);

        // Show the intro web view if the flag is set in the extras
        boolean hideSplashScreen = intent.getBooleanExtra("hideSplashScreen", false);
        // The web view starts visible only when the hideSplashScreen extra is true; otherwise it
        // stays GONE until showIntroWebView reveals it.
        introWebView.setVisibility(hideSplashScreen ? View.VISIBLE : View.GONE);

        // Both threads start together. The timer keeps the splash up for at least 2000 ms unless a
        // touch shortens it, then waits for initialization.
        new InitializationThread().start();
        new SplashScreenTimer(2000L).start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clearing the field also makes onBackPressed fall back to the default behaviour.
        destroyIntroWebView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        screenClosed = true;
    }

    /**
     * The null check makes this idempotent; a second call after the web view is destroyed does
     * nothing.
     */
    private void destroyIntroWebView() {
        if (introWebView != null) {
            introWebView.destroy();
            introWebView = null;
        }
    }

    /**
     * Controls the back press if we previously opened a page
     */
    @Override
    public void onBackPressed() {
        // While the intro web view is shown, back moves through its history and finishes the
        // activity on the first page.
        if ((introWebView != null) && (introWebView.getVisibility() == View.VISIBLE)) {
            if (introWebView.canGoBack()) {
                introWebView.goBack();
            } else {
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog creation is delegated to the application's display manager; the superclass is
        // used when there is no manager or it returns null for the id.
        AndroidDisplayManager dm = AppInitializer.i(this).getDisplayManager();
        Dialog result = null;
        if (dm != null) {
            result = dm.createDialog(id);
        }
        if (result == null) {
            result = super.onCreateDialog(id);
        }
        return result;
    }

    /**
     * Paths beginning with "/app" count as legacy and are ignored here. Example: a path of
     * "/app/login" does nothing, while "/share" goes to the ClientActionUrlManager.
     */
    private void handleClientAction(URI actionUri) {
        if (!isLegacyClientAction(actionUri)) {
            // Execute the client action
            clientActionUrlManager.handleNewUri(actionUri);
        }
    }

    private boolean isLegacyClientAction(URI actionUri) {
        String clientAction = actionUri.getPath();
        return clientAction.startsWith("/app");
    }

    /**
     * Posts to the UI thread because callers include InitializationThread, the JavaScript bridge
     * thread and onActivityResult.
     */
    private void showFirstRunAndLoginView(final String url) {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "opening first run and login view at " + url);
        }

        runOnUiThread(new Runnable() {
            public void run() {
                // Each finished page is compared against this callback URL to detect the end of
                // the login flow.
                String introCallback = controller.getCustomization().getFirstRunAndLoginCallbackUrl();
                FirstRunAndLoginWebClient customWebViewClient = new FirstRunAndLoginWebClient(introCallback);
                introWebView.getSettings().setJavaScriptEnabled(true);
                // Registered as "Android", which matches the window.Android.returnValues call
                // injected in onPageFinished.
                introWebView.addJavascriptInterface(new CredentialsJavascriptInterface(), "Android");
                introWebView.setWebViewClient(customWebViewClient);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Forces software rendering for this web view on API level 11 and above.
                    introWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }

                introWebView.loadUrl(url);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch-down sets forceDismiss, which ends the timer's minimum-delay loop at its next
        // 100 ms check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            forceDismiss = true;
        }
        return super.onTouchEvent(event);
    }

    // -------- Provides a custom WebViewClient, to check if/when we're back to the auto login page and properly open the app
    private class FirstRunAndLoginWebClient extends TweakedWebViewClient {
        private final String TAG_LOG = com.gallavio.android.activities.AndroidSplashScreen.FirstRunAndLoginWebClient.class.getSimpleName();
        /**
         * Set by onReceivedError and consumed, then cleared, by the next onPageFinished.
         */
        private boolean failed = false;
        private String callback;

        public FirstRunAndLoginWebClient(String callback) {
            this.callback = callback;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failed = true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Cleared on every navigation so returnValues cannot act once the web view has left
            // the callback page.
            callbackPageLoaded = false;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (Log.isLoggable(Log.TRACE)) {
                Log.trace(TAG_LOG, "finished loading page " + url);
            }
            // After an error, the error screen opens and the splash views return; clearing failed
            // lets the next load start clean.
            if (failed) {
                callbackPageLoaded = false;
                openErrorPage();
                hideIntroWebView();
                failed = false;
            } else {
                // Called on every successful load; if the timer is already done, this reveals the
                // web view.
                introNavigationReady();
                // On the callback page, injected JavaScript reads the page title and the content
                // of the first element named bws, or '-1' when there is none, and passes both to
                // returnValues.
                if (isCallbackPage(url) && !failed) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "landed in callback page, parsing it to get parameters");
                    }
                    callbackPageLoaded = true;
                    String title = "document.getElementsByTagName('title')[0].innerHTML";
                    String bws = "document.getElementsByName('bws')[0] == null ? '-1' : document.getElementsByName('bws')[0].getAttribute('content')";
                    view.loadUrl("javascript:window.Android.returnValues(" + title + ", " + bws + ");");
                } else {
                    callbackPageLoaded = false;
                }
            }
        }

        private boolean isCallbackPage(String url) {
            String clean = StringUtil.removeParameters(url);
            // The loaded URL matches only after StringUtil.removeParameters strips its parameters,
            // so query values do not prevent the match.
            return clean.equals(callback);
        }

        @Override
        public void onFormResubmission(WebView view, android.os.Message dontResend, android.os.Message resend) {
            // Resends form data automatically, so reloading a posted page never asks the user.
            resend.sendToTarget();
        }
    }

    // ----- InitializationThread: Updates the application configuration based on server capabilities and then marks the initialization as completed
    private class InitializationThread extends Thread {
        public void run() {

            //If we need first run & login URL, open it
            String firstRunAndLoginUrl = controller.getCustomization().getFirstRunAndLoginUrl();
            // Uses the same condition as continueNavigation, so the timer waits for the intro
            // exactly when this thread loads it.
            if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl) && controller.getConfiguration().getCredentialsCheckPending()) {
                // we need this info to forward to the first start empty page we should point at
                boolean firstRun = !controller.getConfiguration().isIntroAlreadyShown();
                try {
                    String newIntroUrl = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(firstRunAndLoginUrl, firstRun);
                    showFirstRunAndLoginView(newIntroUrl);
                } catch (Exception e) {
                }
            }
            // The SD card is checked only below Android M. On failure, an OK dialog finishes the
            // activity when confirmed, and initializationCompleted is not set on this branch.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && PlatformFactory.createFileSystemInfo().isSDCardAvailable() == false) {
                Log.error(TAG_LOG, "SD Card is not mounted. The application cannot work properly.");
                Localization localization = controller.getLocalization();
                final String message = localization.getLanguage("message_sd_card_unmounted");
                final String okLabel = localization.getLanguage("dialog_ok");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayManager = controller.getDisplayManager();
                        // Show the error and close the activity once confirmed
                        displayManager.showOkDialog(AndroidSplashScreen.this, message, okLabel, new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        },false);
                    }
                });
            } else {
                // Storage monitors start on their own thread so the steps below do not wait for
                // them.
                new Thread(new Runnable() {
                    public void run() {
                        // Start the storage monitor
                        // To get all the sources taken from the source manager
                        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getEnabledAndWorkingSources();
                        // Each media source has its own storage handler
                        while (sources.hasMoreElements()) {
                            SourcePlugin source = sources.nextElement();
                            if (source.isMedia()) {
                                // The cast relies on isMedia() being true only for
                                // MediaSourcePlugin instances.
                                MediaSourcePlugin mediaSource = (MediaSourcePlugin)source;
                                MediaStorageHandler mediaStorageHandler = mediaSource.getMediaStorageHandler();
                                if (mediaStorageHandler != null) {
                                    // Start the file storage monitor
                                    mediaStorageHandler.startFileStorageMonitor();
                                }
                            }
                        }
                    }
                }).start();

                ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
                serverCapsHandler.startServerCapsCheck(true, true);

                // External services and devices are refreshed only when the stored credentials no
                // longer need checking.
                if (!controller.getConfiguration().getCredentialsCheckPending()) {
                    if (Log.isLoggable(Log.TRACE)) {
                        Log.trace(TAG_LOG, "refresh external services");
                    }
                    ExternalServices externalServices = controller.getExternalServices();
                    if (externalServices != null) {
                        externalServices.refreshAllServices(null);
                    }
                    Devices devices = controller.getDevices();
                    if (devices != null) {
                        devices.refreshDevices();
                    }
                }

                // If the splash screen has been launched with some data we may need to perform some actions
                if (getIntent() != null) {
                    // Deep-link data from the launching intent is handed to handleClientAction
                    // before the completion flag is set.
                    Uri data = getIntent().getData();
                    if (data != null) {
                        handleClientAction(URI.create(data.toString()));
                    }
                }

                // Updated initializationCompleted flag
                initializationCompleted = true;
            }
        }
    }

    /**
     * SplashScreenTimer: once the splash screen timeout expires we dismiss it (if it
     * isn't already dismiss by a user interaction
     */
    private class SplashScreenTimer extends Thread {

        /**
         * Minimum time in milliseconds the splash stays up unless forceDismiss is set.
         */
        private final long delayMillis;

        public SplashScreenTimer(long delayMillis) {
            this.delayMillis = delayMillis;
        }

        public void run() {
            try {
                // Wait until the delay expires or a touch forces the dismissal
                long startTimeMillis = System.currentTimeMillis();
                long elapsedTimeMillis;
                do {
                    // Polls in 100 ms steps. Example: with 2000 ms and no touch, about 20 sleeps
                    // pass before the loop ends.
                    sleep(100);
                    elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis;
                } while (!forceDismiss && (elapsedTimeMillis < delayMillis));

                // Show the loading view while the initialization is still running
                if (!initializationCompleted) {
                    // The loading indicator appears only when initialization is still running once
                    // the minimum delay has passed.
                    showLoadingView();
                }

                // Wait until the initialization finished
                while (!initializationCompleted) {
                    sleep(100);
                }

            } catch (InterruptedException e) {
                // ignore
            } finally {
                // Runs even when the thread is interrupted, so navigation always proceeds from
                // here.
                continueNavigation();
            }
        }
    }

    /**
     * Returns the activity itself as the UI object of this screen.
     */
    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return AppFlowNavigator.SPLASH_SCREEN_ID;
    }

    /**
     * Navigates to the next view in the application flow (for instance,
     * the login screen if we're not logged in) once the timeout expires.
     */
    private void continueNavigation() {
        // Nothing happens once onDestroy has run.
        if (!screenClosed) {
            if ((StringUtil.isNotNullNorEmpty(controller.getCustomization().getFirstRunAndLoginUrl())) &&
                    (controller.getConfiguration().getCredentialsCheckPending()))
            {   //If firstRunAndLogin is enabled we must have this activity stacked
                // There are three outcomes: if the intro page is loaded, show it; if the login
                // failed, leave; otherwise show the loading view and let introNavigationReady or
                // introNavigationFailed finish the job.
                synchronized (introNavigationReadyLock) {
                    splashScreenReady = true;
                    if (introScreenReady) {
                        showIntroWebView();
                    } else if (introScreenFailed) {
                        closeAndOpenNextScreen();
                    } else {
                        showLoadingView();
                    }
                }
            } else {
                closeAndOpenNextScreen();
            }
        }
    }

    private void closeAndOpenNextScreen() {
        // The navigator picks the next screen based on this screen and the current state.
        int nextScreen = controller.getAppFlowNavigator().getNextScreenInFlow(this);
        closeAndOpenNextScreen(nextScreen);
    }

    private void closeAndOpenNextScreen(int nextScreen) {
        // The next screen is shown before this one is hidden.
        controller.getDisplayManager().showScreen(nextScreen);
        controller.getDisplayManager().hideScreen(this);
    }

    private void introNavigationReady() {
        // Called from WebView callbacks; if the timer has not finished yet, only the flag is set
        // and continueNavigation shows the web view later.
        synchronized (introNavigationReadyLock) {
            introScreenReady = true;
            if (splashScreenReady) {
                // the timeout has expired, so we can show the intro web view now
                showIntroWebView();
            }
        }
    }

    private void introNavigationFailed() {
         // If the timer has not finished yet, continueNavigation sees introScreenFailed and leaves
         // instead.
         synchronized (introNavigationReadyLock) {
             introScreenFailed = true;
             if (splashScreenReady) {
                closeAndOpenNextScreen();
             }
        }
    }

    private void showLoadingView() {
        runOnUiThread(new Runnable() {
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showIntroWebView() {
        // Hide the splash screen
        runOnUiThread(new Runnable() {
            public void run() {
                splashLogo.setVisibility(View.GONE);
                loadingView.setVisibility(View.GONE);
                introWebView.setVisibility(View.VISIBLE);
                introWebView.requestFocus();
            }
        });
        // Configuration is saved on the calling thread, not in the UI runnable.
        controller.getConfiguration().save();
    }

    private void hideIntroWebView() {
        // Show the splash screen again
        runOnUiThread(new Runnable() {
            public void run() {
                splashLogo.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                introWebView.setVisibility(View.GONE);
            }
        });
        controller.getConfiguration().save();
    }

    private void introNavigationCompleted() {
        // The intro is marked as shown, so later first-run URLs are built with firstRun set to
        // false.
        controller.getConfiguration().setIntroAlreadyShown(true);
        controller.getConfiguration().save();
        closeAndOpenNextScreen();
    }

    protected AuthenticationController getAuthenticationController() {
        // The controller is created lazily on first use and reused for the rest of the activity's
        // life.
        if (authController == null) {
            authController = PlatformFactory.createAuthenticationController(this, controller);
        }
        return authController;
    }

    protected AuthenticationController authController;

    /**
     * Called from the callback page with the credentials and the bandwidth saver status.
     * Logs in with the given credentials and moves on to the next screen.
     */
    class CredentialsJavascriptInterface {
        @JavascriptInterface
        public void returnValues(String title, String bwsString) {
            // Rejects calls made while the web view is not on a freshly loaded callback page;
            // clearing the flag makes any repeat call a no-op.
            if (!callbackPageLoaded) {
                Log.error(TAG_LOG, "returnValues invoked outside of the callback page, ignoring it");
                return;
            }
            callbackPageLoaded = false;
            int bws = Integer.valueOf(bwsString);
            // Only 0, 1 and 2 are kept. Example: "-1" (no bws element) or "5" both become -1,
            // which leaves the stored bandwidth saver status untouched.
            if (bws > 2 || bws < 0) {
                bws = -1;
            }
            // -1 means no progress dialog is open, so the finally block skips dismissal.
            int dialog = -1;
            try {
                // Store the bandwidth saver status and mark setup and intro as shown
                if (bws != -1) {
                    controller.getConfiguration().setBandwidthSaverStatus(bws);
                }
                // These flags are saved before the login attempt, so they persist even if the
                // login fails.
                controller.getConfiguration().setSetupAlreadyShown(true);
                controller.getConfiguration().setIntroAlreadyShown(true);
                controller.getConfiguration().save();
                try {
                    // The page title carries the credentials; an InvalidParameterException raised
                    // in this block leads to the fallback screen choice below.
                    BasicCredentials newCred = BasicCredentials.from(title);
                    CredentialsProvider credentialsProvider = new BasicCredentialsProvider(newCred);
                    String msg = controller.getLocalization().getLanguage("logging_in_message");
                    dialog = controller.getDisplayManager().showProgressDialog(AndroidSplashScreen.this, msg);
                    try {
                        String baseUrl = controller.getConfiguration().getSyncUrl();

                        // Force a login with these credentials.
                        new SapiSyncHandler(baseUrl, credentialsProvider, controller.getConfiguration()).login();
                        // Compared before updateBasicCredentials replaces the stored credentials;
                        // if the order were reversed, this would always be false.
                        boolean isNewUser = !newCred.equals(controller.getConfiguration().getCredentialsProvider().getBasicCredentials());
                        controller.getConfiguration().setAuthType(0);
                        controller.getConfiguration().setCredentialsCheckPending(false);
                        controller.getConfiguration().getCredentialsProvider().updateBasicCredentials(newCred);

                        new TermsAndConditionsHandler(controller).checkAcceptanceStatus(false);
                        new ProfileHelper(controller, controller.getConfiguration()).getUserProfile();

                        AuthenticationController c = getAuthenticationController();
                        // For a different user, local data is reset, the profile is fetched again
                        // and the first-sync configuration is updated.
                        if (isNewUser) {
                            c.resetUserData();

                            ProfileHelper profileHelper = new ProfileHelper(controller, controller.getConfiguration());
                            profileHelper.getUserProfile();

                            profileHelper.updateVeryFirstSyncConfiguration();
                        }
                        // Start the server caps handler
                        ServerCapsHandler serverCapsHandler = new ServerCapsHandler(controller);
                        serverCapsHandler.startServerCapsCheck(false, false);
                        c.performPostLoginTasks(newCred.getUsername());
                    } catch (Exception e) {
                        // When login fails, the intro page is reloaded and a generic error is
                        // shown; the return skips introNavigationCompleted, while finally still
                        // closes the dialog.
                        String url = controller.getCustomization().getFirstRunAndLoginUrl();
                        String newIntroUrl = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(url, !controller.getConfiguration().isIntroAlreadyShown());
                        showFirstRunAndLoginView(newIntroUrl);
                        String m = controller.getLocalization().getLanguage("webview_error_message_generic");
                        controller.getDisplayManager().showMessage(AndroidSplashScreen.this, m);
                        return;
                    }
                } catch (InvalidParameterException ipe) {
                    // Fallback screens: OAuth2 when that is the default sign-in, welcome when mobile
                    // signup is enabled and no forced logout warning is pending, and login otherwise.
                    int nextScreen = AppFlowNavigator.LOGIN_SCREEN_ID;
                    if (controller.getCustomization().getAuthTypeDefault() == AppFlowNavigator.AUTH_TYPE_OAUTH2) {
                        nextScreen = AppFlowNavigator.OAUTH2_SCREEN_ID;
                    } else if (controller.getCustomization().getMobileSignupEnabled() && !controller.getConfiguration().getForceLogoutWarning()) {
                        nextScreen = AppFlowNavigator.WELCOME_SCREEN_ID;
                    }
                    // The default auth type is stored before the fallback screen opens.
                    int defaultAuthType = controller.getCustomization().getAuthTypeDefault();
                    controller.getConfiguration().setAuthType(defaultAuthType);
                    closeAndOpenNextScreen(nextScreen);
                    return;
                }
                // Reached only after a successful login; it records the intro as shown and leaves
                // for the next screen.
                introNavigationCompleted();
            } catch (Exception e) {
                // Any other failure shows a generic message and hands control to
                // introNavigationFailed.
                String m = controller.getLocalization().getLanguage("webview_error_message_generic");
                controller.getDisplayManager().showMessage(AndroidSplashScreen.this, m);
                introNavigationFailed();
            } finally {
                // Dismissal runs on every exit path, including both early returns.
                if (dialog != -1) {
                    controller.getDisplayManager().dismissProgressDialog(AndroidSplashScreen.this, dialog);
                }
            }
        }
    }

    private void openErrorPage() {
        // The first argument, 32, is the same value onActivityResult matches to reload the intro
        // page.
        controller.getDisplayManager().showScreenFromParent(32, this, new HashMap<>());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the value 32 are handled; the intro page is reloaded whatever the
        // result code, and the pending-credentials check is not repeated here.
        switch (requestCode) {
            case 32: {
                String firstRunAndLoginUrl = controller.getCustomization().getFirstRunAndLoginUrl();
                if (StringUtil.isNotNullNorEmpty(firstRunAndLoginUrl)) {
                    // we need this info to forward to the first start empty page we should point at
                    boolean firstRun = !controller.getConfiguration().isIntroAlreadyShown();
                    try {
                        String newIntroUrl = StringUtil.getFirstRunAndLoginWebviewUrlWithParameters(firstRunAndLoginUrl, firstRun);
                        showFirstRunAndLoginView(newIntroUrl);
                    } catch (Exception e) {
                    }
                }
                break;
            }
        }
    }
}
